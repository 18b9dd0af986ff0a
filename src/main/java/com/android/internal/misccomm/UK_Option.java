/*
 * Carries three int options through Parcel and XML under a KEY_BCR_UKOPTION wrapper. writeToParcel
 * and readFromParcel share one fixed field order, whereas XML pairs each value with its field
 * name, so readInt can assign children in any order. readXml drives the XML path and hands every
 * child start tag to readInt, which consumes the element up to its end tag.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UK_Option implements Parcelable {
//For UK_Option
    public int UK_CD_transmission;
    public int UK_Space_Insertion;
    public int UK_X_Conversion;

    public UK_Option() {
        UK_CD_transmission = 0;
        UK_Space_Insertion = 0;
        UK_X_Conversion = 0;
    }

    public UK_Option(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Order must match writeToParcel exactly: CD transmission, then space insertion, then X
     * conversion; swapping two reads silently swaps their values.
     */
    private void readFromParcel(Parcel parcel) {
        UK_CD_transmission = parcel.readInt();
        UK_Space_Insertion = parcel.readInt();
        UK_X_Conversion = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(UK_CD_transmission);
        parcel.writeInt(UK_Space_Insertion);
        parcel.writeInt(UK_X_Conversion);
    }

    public static final Parcelable.Creator<UK_Option> CREATOR = new Parcelable.Creator<UK_Option>() {
        public UK_Option createFromParcel(Parcel in) {
            return new UK_Option(in);
        }

        public UK_Option[] newArray(int size) {
            return new UK_Option[size];
        }
    };
   
    public String toString() {
        // With values 1, 0 and 2 this yields " UK_CD_transmission: 1 UK_Space_Insertion: 0
        // UK_X_Conversion: 2" and a newline.
        StringBuilder sb = new StringBuilder(" UK_CD_transmission: ").append(UK_CD_transmission).append(" UK_Space_Insertion: ").append(UK_Space_Insertion).append(" UK_X_Conversion: ").append(UK_X_Conversion).append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer serializer) throws XmlPullParserException, IOException {
        serializer.startTag(null, "KEY_BCR_UKOPTION");
        // The order of these three calls is free, since readInt matches by name attribute, not by
        // position.
        XmlUtils.writeValueXml(UK_CD_transmission, "UK_CD_transmission", serializer);
        XmlUtils.writeValueXml(UK_Space_Insertion, "UK_Space_Insertion", serializer);
        XmlUtils.writeValueXml(UK_X_Conversion, "UK_X_Conversion", serializer);
        serializer.endTag(null, "KEY_BCR_UKOPTION");
        
    }

    public void readXml(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // The parser must already be past the KEY_BCR_UKOPTION start tag; the loop ignores text,
        // reads each child, and stops at the wrapper's end tag.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                readInt(parser);
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("KEY_BCR_UKOPTION")) {
                    break;
                } else {
                    throw new XmlPullParserException(
                            "Expected KEY_BCR_UKOPTION end tag at: " + parser.getName());
                }
            }
            eventType = parser.next();
        }
        // Only reachable when events ran out before the wrapper closed, because the break leaves
        // eventType on END_TAG.
        if (eventType == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Document ended before KEY_BCR_UKOPTION end tag");
        }
    }

    private void readInt(XmlPullParser parser) throws XmlPullParserException,
    IOException {
        String name = parser.getName();
        // Elements not named int assign nothing but must still be empty.
        if(name.equals("int")) {
            // Each name selects one field; a name matching none of the three throws, and a child
            // repeated twice keeps the later value.
            String str_name = parser.getAttributeValue(null, "name");     
            if ( str_name.equals("UK_CD_transmission")) {
                UK_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UK_Space_Insertion")) {
                UK_Space_Insertion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else if (str_name.equals("UK_X_Conversion")) {
                UK_X_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException(
                        "Map value without name attribute: " + parser.getName());
            }
        }    
       // Demands that the element closes with nothing inside, such as the empty int element
       // writeXml produces, leaving the parser on the end tag.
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
