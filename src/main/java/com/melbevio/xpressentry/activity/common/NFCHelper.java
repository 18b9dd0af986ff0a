/*
 * Reads an NFC tag delivered by an Android intent and turns it into a badge number for the current
 * screen. handleIntent stores the tag's hex UID in tag_id and hands the Tag to a new
 * NdefReaderTask. Its doInBackground picks one of three routes from shared preferences: a keyed
 * MIFARE Classic block read that extracts a bit field, an ISO-DEP command exchange whose TLV reply
 * is parsed as a FASC-N and formatted through a template, or the bare UID. The result travels as
 * an NFCTagScanResult to onPostExecute, which prefers secure data over the UID and calls
 * submitBadge on the activity chosen by XPressEntry.g_Mode. The public FASC-N fields and tag_id
 * are shared state that the background work overwrites.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.classes.AES256;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.TLV;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.decode.FascnParser;
import com.melbevio.xpressentry.decode.HexBinaryConverter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class NFCHelper {
	/**
	 * Filled from FascnParser after a successful PIV read. fascn_format ends up holding the
	 * formatted badge string, or null when the inner TLV tag is not "30".
	 */
	public String OrganizationCategoryNamed, PersonOrganizationAssociationNamed, AgencyCode, SystemCode, CredentialNumber, CredentialSeries, PersonIdentifier, OrganizationCategory, OrganizationIdentifier, PersonOrganizationAssociation, IndividualCredentialIssue, fascn_format;
	

	private boolean piv = false;

	/**
	 * Hex UID of the last tag passed to handleIntent. The PIV route later replaces it with the
	 * formatted FASC-N string.
	 */
	public String tag_id = null;


	/**
	 * Builds the intent filters that NFC dispatch matches against.
	 */
	public IntentFilter[] createFilter() {
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);

		try {
		 	// The wildcard type accepts any MIME type. A malformed-type exception is only written
		 	// to the crash report.
		 	filter.addDataType("*/*"); }
		catch (IntentFilter.MalformedMimeTypeException e) { CrashReport.writeToFile(CrashReport.getStackTrace(e)); }

		IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		filter2.addCategory(Intent.CATEGORY_DEFAULT);

		// The returned array holds only the TAG_DISCOVERED filter with the default category.
		return new IntentFilter[] {filter2};
	}

	/**
	 * Handles NDEF, tech and tag discovery intents by recording the UID and starting one
	 * NdefReaderTask for the given activity; other actions are ignored. The activity must be the
	 * type expected for XPressEntry.g_Mode, because onPostExecute casts it.
	 */
	public void handleIntent( Intent tmp_intent, Activity activity) {
		String action = tmp_intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

			String type = tmp_intent.getType();
			System.out.println("discovered");
			Tag tmp_tag = tmp_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			String tmp = tmp_tag.getTechList()[0];

			// Indexing [1] requires the tag to report at least two technologies, or this line
			// throws.
			System.out.println("FORMAT: " + tmp_tag.getTechList()[1]);
			System.out.println("TagID: " + Conversion.byteArrayToHexString(tmp_tag.getId()) + " Saturs: "+ tmp);

			tag_id = Conversion.byteArrayToHexString(tmp_tag.getId());

			System.out.println("toString" + tmp_tag.toString());
			// Both branches start the same task, so the MIME type does not change how the tag is
			// read.
			if ("text/plain".equals(type)) {
				new NdefReaderTask(activity).execute(tmp_tag);
			} else {
				new NdefReaderTask(activity).execute(tmp_tag);

			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			System.out.println("entering tech");

			Tag tmp_tag = tmp_intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

	 		tmp_tag.getTechList();

			
			tag_id = Conversion.byteArrayToHexString(tmp_tag.getId());

			System.out.println(tag_id);
			new NdefReaderTask(activity).execute(tmp_tag);

		}
	}

	/**
	 * Outcome of one scan: tag UID, decoded secure data and error text. Each defaults to an empty
	 * string so onPostExecute can test them with equals("").
	 */
	private class NFCTagScanResult {
		private String sTagUID;
		private String sError;
		private String sSecureData;

		protected NFCTagScanResult(){
			sTagUID = "";
			sError = "";
			sSecureData = "";
		}

		protected NFCTagScanResult(String sTagUID, String sSecureData, String sError){
			this.sTagUID = sTagUID;
			this.sSecureData = sSecureData;
			this.sError = sError;
		}

        protected void setTagUID(String sTagUID) { this.sTagUID = sTagUID; }
		protected String getTagUID() { return  this.sTagUID; }

		protected void setSecureData(String sSecureData) { this.sSecureData = sSecureData; }
		protected String getSecureData() { return  this.sSecureData; }

		protected void setErrorMsg(String sError) { this.sError = sError; }
		protected String getErrorMsg() { return  this.sError; }


        @Override
		public String toString() {
				return this.sTagUID + "," +this.sSecureData + "," + this.sError ;
		}

		/**
		 * Stores the values under "TagUID", "SecureData" and "Error", the keys onPostExecute reads
		 * back.
		 */
		protected Bundle toBundle()
		{
			Bundle arguments = new Bundle();
			arguments.putString("TagUID", this.sTagUID);
			arguments.putString("SecureData", this.sSecureData);
			arguments.putString("Error", this.sError);
			return arguments;
		}
	}

    /**
     * Reads one tag off the UI thread and delivers the badge on it. The string fields keep the
     * current scan's MIFARE settings and credentials so buildDebugInfo can report them after a
     * failure. An AsyncTask runs only once, so each scan needs a new instance.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, NFCTagScanResult> {
		/**
		 * Last exception caught in doInBackground, shown by buildDebugInfo.
		 */
		Exception m_Error;
		String sSector = "",
			   sBlock = "",
			   sStartByte = "",
               sByteLength = "",
			   sStartBit = "",
               sBitLength = "",
			   sNumberBits = "",
			   sSelectedKey = "",
			   sUseWiegand = "";
		boolean bUseWiegand = false;
		
		String sGuid = "";
		String sCred = "";
		String sEncrKeyA = "";
		String sEncrKeyB = "";
		String sSettings = "";
		
		Activity activity;
		
		public NdefReaderTask(Activity act) {
			activity = act;
		}
		
		@Override
        protected NFCTagScanResult doInBackground(Tag... params) {
            Tag tag;
        			
            tag = params[0];
       
            NFCTagScanResult scanResult = new NFCTagScanResult();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        	String smartcard_type = sharedPref.getString("smartcard_type","");

        	boolean isMifare = false;

			// Any technology name containing "MifareClassic" sends the tag down the MIFARE route.
			// Otherwise the first technology in the list names the format.
			for (int i = 0; i < tag.getTechList().length; i++) {
				System.out.println(tag.getTechList()[i]);
				if (tag.getTechList()[i].contains("MifareClassic"))
					isMifare = true;
			}

            // The UID is set first, so every route that returns scanResult carries the UID as a
            // fallback badge.
            scanResult.setTagUID(Conversion.byteArrayToHexString(tag.getId()));

            if (isMifare) {
				//******************MIFARE ***************************************/
				System.out.println("THIS IS A MIFARE");
				NFCActivity.format = "Mifare Classic";
				MifareClassic mfc = MifareClassic.get(tag);

				boolean use_smartcard = sharedPref.getBoolean("use_smartcard",false);
				// The keyed block read runs only when smartcard_type is "8" and use_smartcard is
				// on. Otherwise the UID alone is returned.
				if (smartcard_type.equals("8") && use_smartcard) {
                    byte[] blockToRead;
                    byte[] selectedKey;

                    try {
                        /*****************************
                         * Get authentication params
                         * (Using Helper class AES)
                         * ************************/

                        AES256 aes = new AES256();

                        sEncrKeyA = sharedPref.getString("mifare_key_a", "");
                        sEncrKeyB = sharedPref.getString("mifare_key_b", "");
                        sSettings = sharedPref.getString("mifare_settings", "");
                        sCred = sharedPref.getString("reader_credential", "");
                        sGuid = sharedPref.getString("GUID", "");

                        // mifare_settings is a semicolon list:
                        // sector;block;startByte;byteLength;startBit;bitLength;numberBits;key;useWiegand.
                        // Fewer than nine fields throw ArrayIndexOutOfBoundsException, which the
                        // last catch reports as "Failed to load params".
                        String[] tmp = sSettings.split(";");

                        sSector = tmp[0];
                        sBlock = tmp[1];
                        sStartByte = tmp[2];
                        sByteLength = tmp[3];
                        sStartBit = tmp[4];
                        sBitLength = tmp[5];
                        sNumberBits = tmp[6];
                        sSelectedKey = tmp[7];
                        sUseWiegand = tmp[8];

                        if (sUseWiegand.equalsIgnoreCase("True")) {
                            bUseWiegand = true;
                        }

                        // Without keys only the UID can be used, and only in Wiegand form
                        if (sEncrKeyA.equals("") && sEncrKeyB.equals("")) {
                            if (bUseWiegand) {
                                // Prefixes "0x" and the UID length in bits, written in hex.
                                // Example: UID "04A1B2C3" is 4 bytes, 4*8 = 32 = 0x20, giving
                                // "0x2004A1B2C3". With no keys and Wiegand off, nothing is read
                                // and the UID-only result is returned after the try.
                                scanResult.setTagUID("0x" + Integer.toHexString((scanResult.getTagUID().length()/2)*8) + scanResult.getTagUID());
                                return  scanResult;
                            }
                        }
                        else {
                            int iSector=0, iBlock=0, iStartByte = 0, iByteLength = 0, iStartBit = 0, iBitLength = 0, iNumberBits = 0;

                            // Sector, block and the later offsets are stored as hex text and
                            // converted through hex2dec, so "A" means 10. An empty field stays 0.
                            if (!sSector.equals(""))
                                iSector = Integer.parseInt(HexBinaryConverter.hex2dec(sSector));

                            if (!sBlock.equals(""))
                                iBlock = Integer.parseInt(HexBinaryConverter.hex2dec(sBlock));

							// The credential is encrypted with the GUID. Its Base64 output, turned
							// into hex, is the key that decrypts both stored MIFARE keys. Both
							// keys are decrypted even though only one is used, so a bad key B also
							// stops a key-A read.
							sCred = aes.encrypt(sCred, sGuid).trim();

							String sCredHex = HexBinaryConverter.bytesToHex(Base64.decode(sCred, 0));

							String sKeyA = aes.decrypt(sEncrKeyA, sCredHex);
							selectedKey = Conversion.getInstance().hexStringToByteArray(sKeyA);

							String sKeyB = aes.decrypt(sEncrKeyB, sCredHex);
							byte[] keyB = Conversion.getInstance().hexStringToByteArray(sKeyB);


                            boolean status = false;
                            // try-with-resources closes the tag connection on every exit,
                            // including the early Wiegand return.
                            try (MifareClassic closingMfc = mfc) {
                                mfc.connect();
                                // A sSelectedKey other than KeyA or KeyB leaves status false and
                                // ends in the authentication-failure branch.
                                if (sSelectedKey.equalsIgnoreCase("KeyA"))
									status = mfc.authenticateSectorWithKeyA(iSector,selectedKey);
                                else if (sSelectedKey.equalsIgnoreCase("KeyB"))
                                    status = mfc.authenticateSectorWithKeyB(iSector,keyB);

                                if (status) {

                                    blockToRead = mfc.readBlock(iBlock);
                                    String data = HexBinaryConverter.bytesToHex(blockToRead);

                                    if (bUseWiegand) {
                                        // In Wiegand mode the whole block is returned as hex
                                        // behind the fixed prefix "0x80", and the byte and bit
                                        // offsets are not used.
                                        scanResult.setSecureData("0x" + "80" + data);
                                        return scanResult;
                                    }

                                    if (!sStartByte.equals(""))
                                        iStartByte = Integer.parseInt(HexBinaryConverter.hex2dec(sStartByte));

                                    if (!sByteLength.equals(""))
                                        iByteLength = Integer.parseInt(HexBinaryConverter.hex2dec(sByteLength));

                                    if (!sStartBit.equals(""))
                                        iStartBit = Integer.parseInt(HexBinaryConverter.hex2dec(sStartBit));

                                    if (!sBitLength.equals(""))
                                        iBitLength = Integer.parseInt(HexBinaryConverter.hex2dec(sBitLength));

                                    if (!sNumberBits.equals(""))
                                        iNumberBits = Integer.parseInt(HexBinaryConverter.hex2dec(sNumberBits));

                                    // Each byte is two hex characters, so byte offsets are
                                    // doubled. Example: a 32-character block, start byte 2 and
                                    // length 4 give characters 4 to 12, eight hex digits.
                                    int start = (iStartByte*2);
                                    int end = start + (iByteLength*2);

                                    String raw = data.substring(start, end);

                                    String bits = HexBinaryConverter.hexToBin(raw);

                                    // Left-pads with zeros to four bits per hex digit, so eight
                                    // hex digits always give 32 bits and bit positions stay
                                    // aligned with the bytes.
                                    while(bits.length() < (raw.length() * 4)) {
                                        bits = "0" + bits;
                                    }

                                    // Keeps the rightmost iNumberBits bits, then takes iBitLength
                                    // bits from iStartBit within them. Example: 32 bits,
                                    // numberBits 26, startBit 1 and bitLength 24 keep bits 6 to
                                    // 31, then 24 bits from the second of those. Out-of-range
                                    // offsets throw and are reported as "Failed to load params".
                                    bits = bits.substring(bits.length() - iNumberBits);

                                    start = iStartBit;
                                    end = start + iBitLength;
                                    bits = bits.substring(start, end);

                                    // The extracted bits, as a decimal string, become the badge
                                    // number.
                                    String valueStr = HexBinaryConverter.bin2dec(bits);
                                    scanResult.setSecureData(valueStr);
                                }
                                else
                                {
                                    XPressEntry.appendToDebugLog("Card Failed to Auth with " + sSelectedKey, sharedPref);
                                    scanResult.setErrorMsg("Card Failed to Authenticate");
                                }
                            } catch (IOException e) {
                            	
                            	CrashReport.writeToFile(CrashReport.getStackTrace(e));
                            	m_Error = e;
                            	// status is still false if the IOException came during connect or
                            	// authentication, which separates an auth failure from a read
                            	// failure.
                            	if (!status) {
                            		//This is actually an auth failure
									XPressEntry.appendToDebugLog("Card removed from field on Auth\r\n" + CrashReport.getStackTrace(e) + "\r\n" + buildDebugInfo(), sharedPref);
                                    scanResult.setErrorMsg("Card Failed to Auth");
                            	}
                            	else {
									XPressEntry.appendToDebugLog("Card removed from field on Read Sector\r\n" + CrashReport.getStackTrace(e) + "\r\n" + buildDebugInfo(), sharedPref);
                                    scanResult.setErrorMsg("Card Failed to Read");
                            	}
                                                          
                                
                            }

                        }
                    } catch(InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | KeyException |IOException e) {
                    	// Failures outside the tag session, such as decrypting the keys, are
                    	// reported as failed key loading. Every handler still returns scanResult
                    	// with its UID, so the badge falls back to the UID along with an error.
                    	m_Error = e;

						XPressEntry.appendToDebugLog("Failed to decrypt keys" + "\r\n" + CrashReport.getStackTrace(e) + "\r\n" + buildDebugInfo(), sharedPref);
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        scanResult.setErrorMsg("Failed to load keys");
                    } catch (GeneralSecurityException e) {
                    	m_Error = e;

						XPressEntry.appendToDebugLog("Failed to decrypt keys" + "\r\n" + CrashReport.getStackTrace(e) + "\r\n" + buildDebugInfo(), sharedPref);
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        scanResult.setErrorMsg("Failed to load keys");
                    } catch (Exception e) {
                    	
                    	// Anything else, including non-numeric settings or bad offsets, is
                    	// reported as failed parameters.
                    	m_Error = e;

						XPressEntry.appendToDebugLog("Failed to parse all data" + "\r\n" + CrashReport.getStackTrace(e) + "\r\n" + buildDebugInfo(), sharedPref);
                        CrashReport.writeToFile(CrashReport.getStackTrace(e));
                        scanResult.setErrorMsg("Failed to load params");
                    }
                    return scanResult;
                }
				else { // Use Tag UID as default

					// Without the keyed read, the result holds only the UID set above.
					XPressEntry.appendToDebugLog("We are just using the Mifare tag UID:" + " tag ID: " + Conversion.byteArrayToHexString(tag.getId()), sharedPref);

					return scanResult;
				}
            }

            else  {
            	
            	//******************PIV / FELICA ********************************/  
            	
            	
            	String tech_string = tag.getTechList()[0];
            	System.out.println("TECH " + tech_string);
            	System.out.println("THIS IS NOT A MIFARE");

            	// Strips the package prefix and appends the standard name for the four basic
            	// types. Example: "android.nfc.tech.NfcA" becomes "NfcA/ISO 14443-3A"; other types
            	// keep the short name.
            	tech_string = tech_string.replace("android.nfc.tech.", "");
            	
            	if (tech_string.equals("NfcA")) {
            		tech_string += "/ISO 14443-3A";
            	} else if (tech_string.equals("NfcB")) {
            		tech_string += "/ISO 14443-3B";
            	} else if (tech_string.equals("NfcF")) {
            		tech_string += "/JIS 6319-4";
            	} else if (tech_string.equals("NfcV")) {
            		tech_string += "/ISO 15693";
            	}

            	NFCActivity.format = tech_string;

            	// The command exchange runs only when smartcard_type is "4". Any other type drops
            	// to the end and returns the UID.
            	if (smartcard_type.equals("4")) {
					// Sent first. The exchange continues only if the reply ends with status bytes
					// 90 00.
					byte[] COMMAND_SELECT = new byte[]{
							(byte) 0x00,
							(byte) 0xA4,
							(byte) 0x04,
							(byte) 0x00,
							(byte) 0x09,
							(byte) 0xA0,
							(byte) 0x00,
							(byte) 0x00,
							(byte) 0x03,
							(byte) 0x08,
							(byte) 0x00,
							(byte) 0x00,
							(byte) 0x10,
							(byte) 0x00,
							(byte) 0x00};

					// Sent after a successful select; its reply carries the TLV data followed by
					// two status bytes.
					byte[] COMMAND_DATA = new byte[]{
							(byte) 0x00,
							(byte) 0xCB,
							(byte) 0x3F,
							(byte) 0xFF,
							(byte) 0x05,
							(byte) 0x5C,
							(byte) 0x03,
							(byte) 0x5F,
							(byte) 0xC1,
							(byte) 0x02,
							(byte) 0x80};


					Ndef ndef = Ndef.get(tag);
					// An NDEF-capable tag skips this block and returns the UID at the end. A tag
					// whose first technology is not IsoDep returns null, so nothing is submitted.
					if (ndef == null) {

						System.out.println("NOT NDEF");
						if (tag.getTechList()[0].contains("IsoDep")) {
							IsoDep isoDep = IsoDep.get(tag);
							System.out.println("ISODEP " + isoDep);
							if (isoDep != null) {
								try (IsoDep closingIsoDep = isoDep) {
									isoDep.connect();
									System.out.println("BEFORE TRANSCEIVE");
									byte[] select_response = isoDep.transceive(COMMAND_SELECT);
									String select_ = HexBinaryConverter.bytesToHex(select_response);
									// The last four hex characters are the two status bytes, SW1
									// then SW2. A reply shorter than two bytes throws and is
									// reported as "Transceive Error".
									int len = select_.length();
									System.out.println(select_.substring(len - 4, len - 2));


									if ((select_.substring(len - 4, len - 2).equals("90")) && select_.substring(len - 2, len).equals("00")) {
										System.out.println("Select SW 1 and SW 2 correct");
										byte[] data_response = isoDep.transceive(COMMAND_DATA);
										String data_ = HexBinaryConverter.bytesToHex(data_response);
										len = data_.length();
										System.out.println("data_ = " + data_);
										// SW1 of 90 or 61 is accepted, always with SW2 00.
										if (((data_.substring(len - 4, len - 2).equals("90")) || (data_.substring(len - 4, len - 2).equals("61"))) && data_.substring(len - 2, len).equals("00")) {
											System.out.println("Data SW 1 and SW 2 correct");

											// Drops the status bytes, leaving only the TLV
											// payload.
											String DATA_STRING = data_.substring(0, len - 4);
											System.out.println();
											System.out.println(DATA_STRING);

											System.out.println("DATA_STRING LEN = " + DATA_STRING.length());

											TLV data1 = new TLV(DATA_STRING);
											// The outer TLV's value is parsed again as TLV. Only
											// an inner tag "30" is treated as a FASC-N.
											TLV data2 = new TLV(data1.Value);
											fascn_format = null;
											if (data2.Tag.equals("30")) {
												System.out.println("FASC-N String " + data2.Value);
												FascnParser fascn = new FascnParser(data2.Value);
												AgencyCode = fascn.AgencyCode;
												SystemCode = fascn.SystemCode;
												CredentialNumber = fascn.CredentialNumber;
												CredentialSeries = fascn.CredentialSeries;
												PersonIdentifier = fascn.PersonIdentifier;
												OrganizationCategory = fascn.OrganizationCategory;
												OrganizationIdentifier = fascn.OrganizationIdentifier;
												PersonOrganizationAssociation = fascn.PersonOrganizationAssociation;
												IndividualCredentialIssue = fascn.IndividualCredentialIssue;
												PersonOrganizationAssociation = fascn.PersonOrganizationAssociation;
												PersonOrganizationAssociationNamed = fascn.PersonOrganizationAssociationNamed;
												OrganizationCategoryNamed = fascn.OrganizationCategoryNamed;

												// Each placeholder in the fascn_format template is
												// swapped for its parsed field, then every "%" is
												// removed. Example:
												// "%AGENCY_CODE%%CREDENTIAL_NUMBER%" with "1234" and
												// "567890" becomes "1234567890". A missing
												// preference makes contains throw, which ends as
												// "Transceive Error".
												fascn_format = sharedPref.getString("fascn_format", null);

												System.out.println(fascn_format);

												if (fascn_format.contains("AGENCY_CODE"))
													fascn_format = fascn_format.replace("AGENCY_CODE", AgencyCode);
												if (fascn_format.contains("SYSTEM_CODE"))
													fascn_format = fascn_format.replace("SYSTEM_CODE", SystemCode);
												if (fascn_format.contains("PERSON_IDENTIFIER"))
													fascn_format = fascn_format.replace("PERSON_IDENTIFIER", PersonIdentifier);
												if (fascn_format.contains("ORGANIZATION_IDENTIFIER"))
													fascn_format = fascn_format.replace("ORGANIZATION_IDENTIFIER", OrganizationIdentifier);
												if (fascn_format.contains("CREDENTIAL_NUMBER"))
													fascn_format = fascn_format.replace("CREDENTIAL_NUMBER", CredentialNumber);
												if (fascn_format.contains("CREDENTIAL_SERIES"))
													fascn_format = fascn_format.replace("CREDENTIAL_SERIES", CredentialSeries);
												if (fascn_format.contains("INDIVIDUAL_CREDENTIAL_ISSUE"))
													fascn_format = fascn_format.replace("INDIVIDUAL_CREDENTIAL_ISSUE", IndividualCredentialIssue);
												if (fascn_format.contains("ORGANIZATION_CATEGORY"))
													fascn_format = fascn_format.replace("ORGANIZATION_CATEGORY", OrganizationCategory);
												if (fascn_format.contains("PERSON_ORGANIZATION_ASSOCIATION"))
													fascn_format = fascn_format.replace("PERSON_ORGANIZATION_ASSOCIATION", PersonOrganizationAssociation);
												fascn_format = fascn_format.replaceAll("%", "");
												System.out.println("New system code " + fascn_format);
											}

											piv = true;

											System.out.println("FINAL DATA ");

											// When the inner tag is not "30", tag_id and the
											// secure data become null. onPostExecute's
											// Bundle.getString default then falls back to the UID.
											tag_id = fascn_format;
											scanResult.setSecureData(fascn_format);
											return scanResult;
										}
									}
								}
								catch(Exception e) {
									// Any exception during the exchange returns the UID together
									// with "Transceive Error".
									CrashReport.writeToFile(CrashReport.getStackTrace(e));
									scanResult.setErrorMsg("Transceive Error");
									return scanResult;
								}
							}
							// Status bytes that do not match fall through to here. The null result
							// makes onPostExecute submit nothing.
							return null;
						}
						return null;
					}
				}

				// Reached for NDEF-capable tags and for smartcard types other than "4". Only the
				// UID is returned.
				XPressEntry.appendToDebugLog("We shouldn't reach here but the Mifare tag UID:" + " tag ID: " + Conversion.byteArrayToHexString(tag.getId()) + "\r\n" + buildDebugInfo(), sharedPref);
				return scanResult;
            }
        }

		/**
		 * Runs on the UI thread. It does nothing when no mode is set or the scan returned null.
		 */
		@Override
		protected void onPostExecute(NFCTagScanResult result) {
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

            if (XPressEntry.g_Mode == null || result == null)
                return;

			Bundle bundle = result.toBundle();
			String sTagUID = bundle.getString("TagUID", "");
			String sSecureData = bundle.getString("SecureData", "");

			String sError = bundle.getString("Error", "");

			bundle = new Bundle();
			bundle.putBoolean("search",false);

			// Decoded secure data wins over the UID as badge_no.
			if (!sSecureData.equals(""))
				bundle.putString("badge_no", sSecureData);
			else
				bundle.putString("badge_no", sTagUID);

			// The error travels under "ErrorMsg" beside badge_no, so the receiving activity gets
			// both.
			if (!sError.equals("")) {
				bundle.putString("ErrorMsg", sError);
				// With verbose logging on, a dialog also shows buildDebugInfo.
				if (sharedPref.getBoolean("enable_verbose_log_output", false)) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
							alertDialog.setTitle("NFC Error");
							alertDialog.setMessage(buildDebugInfo());
							alertDialog.setPositiveButton(" OK ", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alertDialog.show();
						}
					});
				}
			}

            // Each case casts activity to the screen for that mode, so a mismatched activity
            // throws ClassCastException. Entry, exit, verification, muster and events take the
            // whole bundle. Vehicle, multi-user and login take only badge_no. Modes not listed are
            // ignored.
            switch (XPressEntry.g_Mode) {
			case MODE_VERIFICATION:
            case MODE_ENTRY:
			case MODE_EXIT:
				((EntryExitVerifyActivity) activity).submitBadge(bundle);
				break;
			case MODE_VEHICLE_ENTRY:
			case MODE_VEHICLE_EXIT:
				((VehicleEntryActivity) activity).submitBadge(false, bundle.getString("badge_no"));
			    break;
            case MODE_MULTI_USER_ENTRY:
            case MODE_MULTI_USER_EXIT:
                ((MultiUserEntryActivity) activity).submitBadge(false, bundle.getString("badge_no"));
                break;
			case MODE_LOGIN:
					((LoginActivity) activity).submitBadge(bundle.getString("badge_no"));
				break;
            case MODE_MUSTER:
                    ((MusterActivity)activity).submitBadge(bundle);
                break;
            case MODE_ENROLLMENT:
				// Enrollment is reached by a local broadcast carrying badge_no and driver set to
				// false, not by a direct call.
				Intent intent = new Intent("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE");
				intent.putExtra("driver",false);

				intent.putExtra("badge_no", bundle.getString("badge_no"));
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

				break;

            case MODE_EVENTS:

                ((EventActivity) activity).submitBadge(bundle);
                break;
			default:
			    break;
			}
		}
		
		/**
		 * Builds a multi-line report of the last error and this scan's settings. The credential
		 * shows only as "****" or empty.
		 */
		private String buildDebugInfo()
		{
			String info = "Error - " + m_Error + "\r\n";
			info += "Settings - " + sSettings + "\r\n";
            info += "Guid - " + sGuid + "\r\n";
            info += "Credential - " + (sCred == null || sCred.isEmpty() ? "" : "****") + "\r\n";
            info += "Encrypted Key A - " + sEncrKeyA + "\r\n";
            info += "Encrypted Key B - " + sEncrKeyB + "\r\n";
			info += "Sector - " + sSector + "\r\n";
			info += "Block - " + sBlock + "\r\n";
			info += "Start Byte - " + sStartByte + "\r\n";
			info += "Byte Length - " + sByteLength + "\r\n";
			info += "Start Bit - " + sStartBit + "\r\n";
			info += "Bit Length - " + sBitLength + "\r\n";
			info += "Num Bits - " + sNumberBits + "\r\n";
			info += "Selected Key - " + sSelectedKey + "\r\n";
			info += "Use Wiegand - " + sUseWiegand + "\r\n";
			
			return info;
		}
	}
}
