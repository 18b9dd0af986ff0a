// Parcelable declarations for IMiscComm.aidl (aidl --preprocess format): the project's own classes
// in com.android.internal.misccomm that the interface passes by value.
parcelable com.android.internal.misccomm.UPC_Option;
parcelable com.android.internal.misccomm.EAN_Option;
parcelable com.android.internal.misccomm.CODE39_Option;
parcelable com.android.internal.misccomm.CODABAR_Option;
parcelable com.android.internal.misccomm.CODE25S_Option;
parcelable com.android.internal.misccomm.CODE128_Option;
parcelable com.android.internal.misccomm.IATA_Option;
parcelable com.android.internal.misccomm.MSI_Option;
parcelable com.android.internal.misccomm.UK_Option;
parcelable com.android.internal.misccomm.TELEPEN_Option;
parcelable com.android.internal.misccomm.CODE11_Option;
parcelable com.android.internal.misccomm.KOREANPA_Option;
parcelable com.android.internal.misccomm.MsrOutputModeInfo;
parcelable com.android.internal.misccomm.MsrMrbInfo;
