/*
 * Carries three int settings between processes as a Parcelable. writeToParcel writes them in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order. Reordering one side without the other swaps the values.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

public class MsrMrbInfo implements Parcelable
{
	public int mode;
	public int readerStatus;
	public int buzzerStatus;
	
	public MsrMrbInfo()
	{
		
	}
	
	public static final Parcelable.Creator<MsrMrbInfo> CREATOR
    	= new Parcelable.Creator<MsrMrbInfo>()
	{
    	public MsrMrbInfo createFromParcel(Parcel in)
    	{
        	return new MsrMrbInfo(in);
    	}
    	
    	public MsrMrbInfo[] newArray(int size) 
    	{
        	return new MsrMrbInfo[size];
    	}
	};
	
	public int describeContents()
	{
    	return 0;
	}
    
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(mode);
		out.writeInt(readerStatus);
		out.writeInt(buzzerStatus);
	}
    
	private MsrMrbInfo(Parcel in)
	{
		this.mode = in.readInt();
		this.readerStatus = in.readInt();
		this.buzzerStatus = in.readInt();
	}
    
	/**
	 * Treats zero as disabled and any non-zero value as enabled, for both status fields.
	 */
	public String toString()
	{
    	return super.toString() + " Msr mode: " + mode + 
    	(readerStatus == 0? " reader disable " : " reader enable ") + 
    	(buzzerStatus == 0? " buzzer disable " : " buzzer enable ");
	}
}
