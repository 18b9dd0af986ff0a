/*
 * Carries one int option across processes through Parcel and persists it as XML. The Parcel
 * constructor and CREATOR rebuild it from what writeToParcel wrote, while writeXml wraps the value
 * in a KEY_BCR_TELEPENOPTION element that readXml walks back, passing each child start tag to
 * readInt.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TELEPEN_Option implements Parcelable {
//For TELEPEN_Option
    public int TELEPEN_Conversion;

    public TELEPEN_Option() {
        TELEPEN_Conversion = 0;
    }

    public TELEPEN_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Reads a single int, mirroring the single writeInt in writeToParcel; both sides must change
     * together or the Parcel misaligns.
     */
    private void readFromParcel(Parcel parcel) {
        TELEPEN_Conversion = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(TELEPEN_Conversion);
    }

    public static final Parcelable.Creator<TELEPEN_Option> CREATOR = new Parcelable.Creator<TELEPEN_Option>() {
        public TELEPEN_Option createFromParcel(Parcel in) {
            return new TELEPEN_Option(in);
        }

        public TELEPEN_Option[] newArray(int size) {
            return new TELEPEN_Option[size];
        }
    };
   
    public String toString() {
        StringBuilder sb = new StringBuilder(" TELEPEN_Conversion: ").append(TELEPEN_Conversion).append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer serializer) throws XmlPullParserException, IOException {
        serializer.startTag(null, "KEY_BCR_TELEPENOPTION");
        // Writes an int element holding name and value attributes, the shape readInt parses.
        XmlUtils.writeValueXml(TELEPEN_Conversion, "TELEPEN_Conversion", serializer);
        serializer.endTag(null, "KEY_BCR_TELEPENOPTION");
    }

    public void readXml(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Begins at the current event without advancing, so the parser must already sit inside the
        // wrapper, on its first child or its end tag.
        int eventType = parser.getEventType();
        // Text between children is ignored; for example, an int start tag goes to readInt, then
        // the wrapper's end tag breaks the loop with eventType still END_TAG.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_TELEPENOPTION")) {
                    break;
                } else {
                    throw new XmlPullParserException(
                            "Expected KEY_BCR_TELEPENOPTION end tag at: " + parser.getName());
                }
            }
            eventType = parser.next();
        }
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Document ended before KEY_BCR_TELEPENOPTION end tag");
        }
    }

    /**
     * Only an int element named TELEPEN_Conversion assigns; an int with another name throws, a
     * non-numeric value throws NumberFormatException from parseInt, and any other element assigns
     * nothing.
     */
    private void readInt(XmlPullParser parser) throws XmlPullParserException,
    IOException {
        String name = parser.getName();
        if(name.equals("int")) {
            if ( parser.getAttributeValue(null, "name").equals("TELEPEN_Conversion")) {
                TELEPEN_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } 
            else {
                throw new XmlPullParserException(
                        "Map value without name attribute: " + parser.getName());
            }
        }    
       // Advances to this element's own end tag, rejecting text, nested tags, other end tags and
       // end of document, so readXml's next call moves past it.
       while (true) {
           int eventType = parser.next();
           if (eventType == XmlPullParser.END_DOCUMENT) {
               throw new XmlPullParserException(
                       "Unexpected end of document in <" + name + ">");
           }
   
           if (eventType == XmlPullParser.END_TAG) {
               if (parser.getName().equals(name)) {
                   return;
               }
               throw new XmlPullParserException(
                       "Unexpected end tag in <" + name + ">: " + parser.getName());
           } else if (eventType == XmlPullParser.TEXT) {
               throw new XmlPullParserException("Unexpected text in <" + name + ">: "
                       + parser.getName());
           } else if (eventType == XmlPullParser.START_TAG) {
               throw new XmlPullParserException(
                       "Unexpected start tag in <" + name + ">: " + parser.getName());
           }
       }
       
   }
    
}
