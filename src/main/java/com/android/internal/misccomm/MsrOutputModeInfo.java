/*
 * Carries three per-track decode settings, a start and end byte for each track, and an order value
 * between processes as a Parcelable. writeToParcel widens each byte to an int, and the private
 * Parcel constructor narrows it back with a cast, so byte values survive the round trip. For
 * example, -5 is written as int -5 and read back as byte -5.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

public class MsrOutputModeInfo implements Parcelable
{
	public int track1Decode;
	public int track2Decode;
	public int track3Decode;
	public byte track1End;
	public byte track2End;
	public byte track3End;
	public byte track1Start;
	public byte track2Start;
	public byte track3Start;
	public int order;
	
	public MsrOutputModeInfo()
	{
		
	}
	
	public static final Parcelable.Creator<MsrOutputModeInfo> CREATOR
    	= new Parcelable.Creator<MsrOutputModeInfo>() 
	{
    	public MsrOutputModeInfo createFromParcel(Parcel in) {
        	return new MsrOutputModeInfo(in);
    	}
    	
    	public MsrOutputModeInfo[] newArray(int size) {
        	return new MsrOutputModeInfo[size];
    	}
	};
	
	public int describeContents() 
	{
    	return 0;
	}
    
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeInt(track1Decode);
		out.writeInt(track2Decode);
		out.writeInt(track3Decode);
		// Start and end values are written interleaved per track, which differs from the field
		// declaration order. The Parcel constructor mirrors this order exactly, and changing one
		// without the other mixes up the tracks.
		out.writeInt(track1Start);
		out.writeInt(track1End);
		out.writeInt(track2Start);
		out.writeInt(track2End);
		out.writeInt(track3Start);
		out.writeInt(track3End);
		out.writeInt(order);
	}
    
	private MsrOutputModeInfo(Parcel in) 
	{  	
		this.track1Decode = in.readInt();
		this.track2Decode = in.readInt();
		this.track3Decode = in.readInt();
		// The byte cast keeps only the low 8 bits, so an int that does not come from a byte field
		// is truncated rather than rejected.
		this.track1Start = (byte)in.readInt();
		this.track1End = (byte)in.readInt();
		this.track2Start = (byte)in.readInt();
		this.track2End = (byte)in.readInt();
		this.track3Start = (byte)in.readInt();
		this.track3End = (byte)in.readInt();
		this.order = in.readInt();
	}
    
	public String toString()
	{
    	return super.toString() + 
    	" track1Decode: " + track1Decode + 
    	" track2Decode: " + track2Decode +
    	" track3Decode: " + track3Decode +
    	" track1Start: " + track1Start +
    	" track1End: " + track1End +
    	" track2Start: " + track2Start +
    	" track2End: " + track2End +
    	" track3Start: " + track3Start +
    	" track3End: " + track3End +
    	" order: " + order;
	}
}
