/*
 * Bundles seven int options and moves them through Parcel in one fixed order and through XML under
 * a KEY_BCR_UPCOPTION wrapper. readXml scans the wrapper's children and lets readInt route each
 * one to a field by its name attribute, so XML order is free while Parcel order is not. Fields
 * that no child names keep whatever value they held before readXml, zero after the no-argument
 * constructor.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UPC_Option implements Parcelable {
//For UPC_Option
    public int UPC_A_CD_transmission;
    public int UPC_A_LeadingZero;
    public int UPC_A_Conversion;
    public int UPC_E_CD_transmission;
    public int UPC_E_LeadingZero;
    public int UPC_E_Conversion;
    public int UPC_E1_Conversion;

    public UPC_Option() {
        UPC_A_CD_transmission = 0;
        UPC_A_LeadingZero = 0;
        UPC_A_Conversion = 0;
        UPC_E_CD_transmission = 0;
        UPC_E_LeadingZero = 0;
        UPC_E_Conversion = 0;
        UPC_E1_Conversion = 0;
    }

    public UPC_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Seven reads in the same order as the seven writes in writeToParcel; adding a field means
     * adding it at the same position in both methods.
     */
    private void readFromParcel(Parcel parcel) {
        UPC_A_CD_transmission = parcel.readInt();
        UPC_A_LeadingZero = parcel.readInt();
        UPC_A_Conversion = parcel.readInt();
        UPC_E_CD_transmission = parcel.readInt();
        UPC_E_LeadingZero = parcel.readInt();
        UPC_E_Conversion = parcel.readInt();
        UPC_E1_Conversion = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(UPC_A_CD_transmission);
        parcel.writeInt(UPC_A_LeadingZero);
        parcel.writeInt(UPC_A_Conversion);
        parcel.writeInt(UPC_E_CD_transmission);
        parcel.writeInt(UPC_E_LeadingZero);
        parcel.writeInt(UPC_E_Conversion);
        parcel.writeInt(UPC_E1_Conversion);
    }

    public static final Parcelable.Creator<UPC_Option> CREATOR = new Parcelable.Creator<UPC_Option>() {
        public UPC_Option createFromParcel(Parcel in) {
            return new UPC_Option(in);
        }

        public UPC_Option[] newArray(int size) {
            return new UPC_Option[size];
        }
    };
   
    public String toString() {
        // With every field zero this yields the seven labels each followed by 0 on one line,
        // ending in a newline.
        StringBuilder sb = new StringBuilder(" UPC_A_CD_transmission: ").append(UPC_A_CD_transmission).append(" UPC_A_LeadingZero: ").append(UPC_A_LeadingZero).append(" UPC_A_Conversion: ").append(UPC_A_Conversion)
                   .append(" UPC_E_CD_transmission: ").append(UPC_E_CD_transmission).append(" UPC_E_LeadingZero: ").append(UPC_E_LeadingZero).append(" UPC_E_Conversion: ").append(UPC_E_Conversion)
                   .append(" UPC_E1_Conversion: ").append(UPC_E1_Conversion).append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer serializer) throws XmlPullParserException, IOException {
        serializer.startTag(null, "KEY_BCR_UPCOPTION");
        // Each call emits one int child tagged with its field name; readInt maps names back, so
        // this order need not match the Parcel order.
        XmlUtils.writeValueXml(UPC_A_CD_transmission, "UPC_A_CD_transmission", serializer);
        XmlUtils.writeValueXml(UPC_A_LeadingZero, "UPC_A_LeadingZero", serializer);
        XmlUtils.writeValueXml(UPC_A_Conversion, "UPC_A_Conversion", serializer);
        XmlUtils.writeValueXml(UPC_E_CD_transmission, "UPC_E_CD_transmission", serializer);
        XmlUtils.writeValueXml(UPC_E_LeadingZero, "UPC_E_LeadingZero", serializer);
        XmlUtils.writeValueXml(UPC_E_Conversion, "UPC_E_Conversion", serializer);
        XmlUtils.writeValueXml(UPC_E1_Conversion, "UPC_E1_Conversion", serializer);
        serializer.endTag(null, "KEY_BCR_UPCOPTION");
    }

    public void readXml(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // Expects the parser past the KEY_BCR_UPCOPTION start tag; whitespace text between
        // children passes through untouched, each child start tag goes to readInt, and the
        // wrapper's end tag ends the loop.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_UPCOPTION")) {
                    break;
                } else {
                    // An end tag other than the wrapper's cannot close a child here, since readInt
                    // already consumed each child's end tag.
                    throw new XmlPullParserException(
                            "Expected KEY_BCR_UPCOPTION end tag at: " + parser.getName());
                }
            }
            eventType = parser.next();
        }
        // The break exits with eventType on END_TAG, so this only fires when the document ended
        // first.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Document ended before KEY_BCR_UPCOPTION end tag");
        }
    }

    private void readInt(XmlPullParser parser) throws XmlPullParserException,
    IOException {
        String name = parser.getName();
        // Non-int elements skip assignment and fall through to the emptiness check below.
        if(name.equals("int")) {
            String str_name = parser.getAttributeValue(null, "name");     
            // Chain of exact, case-sensitive comparisons against the seven field names; for
            // example name UPC_E_Conversion with value 4 sets only UPC_E_Conversion to 4, while an
            // unknown name throws.
            if ( str_name.equals("UPC_A_CD_transmission")) {
                // parseInt rejects a missing or non-numeric value with NumberFormatException,
                // which propagates unchanged to the caller.
                UPC_A_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_A_LeadingZero")) {
                UPC_A_LeadingZero = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_A_Conversion")) {
                UPC_A_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_E_CD_transmission")) {
                UPC_E_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_E_LeadingZero")) {
                UPC_E_LeadingZero = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_E_Conversion")) {
                UPC_E_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UPC_E1_Conversion")) {
                UPC_E1_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException(
                        "Map value without name attribute: " + parser.getName());
            }
        }    
       // Reads to this element's matching end tag and throws on text, nested start tags, foreign
       // end tags or end of document, so each child must be empty; the parser stays on that end
       // tag for readXml to advance.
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
