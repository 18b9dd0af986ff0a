/*
 * Moves the two CODE128 settings between a Parcel and XML. In the Parcel they are two ints in
 * declaration order, read back through CREATOR and the Parcel constructor. In XML they are int
 * children named after the fields, written by writeXml. readXml scans events, sends each child
 * start tag to readInt, which assigns the named field and requires an empty child, and stops at
 * the closing option tag. Fields not found in the XML keep their prior values.
 */
package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * <code>CODE128_Option</code> holds the CODE128 settings, in the order the daemon request sends them.
 * Like its siblings it travels as a Parcel and is saved as XML inside a KEY_BCR_CODE128OPTION element.
 */
public class CODE128_Option implements Parcelable {
    /**
     * Parcel and XML output both follow this order; readXml does not depend on it.
     */
    public int CODE128_Conversion;
    public int CODE128_Concatenation;

    /**
     * Both settings default to 0.
     */
    public CODE128_Option() {
        CODE128_Conversion = 0;
        CODE128_Concatenation = 0;
    }

    public CODE128_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Mirrors writeToParcel int for int. Changing the order on one side only would swap
     * CODE128_Conversion and CODE128_Concatenation on arrival.
     */
    private void readFromParcel(Parcel in) {
        CODE128_Conversion = in.readInt();
        CODE128_Concatenation = in.readInt();
    }

    /**
     * Parcelable uses this factory to recreate instances on the receiving side.
     */
    public static final Parcelable.Creator<CODE128_Option> CREATOR
            = new Parcelable.Creator<CODE128_Option>() {
        public CODE128_Option createFromParcel(Parcel in) {
            return new CODE128_Option(in);
        }
        public CODE128_Option[] newArray(int size) {
            return new CODE128_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODE128_Conversion);
        out.writeInt(CODE128_Concatenation);
    }

    /**
     * 0 since no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Produces " CODE128_Conversion: 0 CODE128_Concatenation: 0\n"; the leading space and trailing
     * newline are part of the format.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CODE128_Conversion: ").append(CODE128_Conversion);
        sb.append(" CODE128_Concatenation: ").append(CODE128_Concatenation);
        sb.append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
        out.startTag(null, MisccommConstants.KEY_BCR_CODE128OPTION);
        XmlUtils.writeValueXml(this.CODE128_Conversion, "CODE128_Conversion", out);
        XmlUtils.writeValueXml(this.CODE128_Concatenation, "CODE128_Concatenation", out);
        out.endTag(null, MisccommConstants.KEY_BCR_CODE128OPTION);
    }

    /**
     * Call with the parser already past the KEY_BCR_CODE128OPTION start tag; returns on its end tag.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        // Uses the current event without advancing first, so a child start tag the caller has
        // already reached is still read.
        int type = in.getEventType();
        do {
            if (type == XmlPullParser.START_TAG) {
                // Returns with the parser on this child's end tag; the following in.next() steps
                // past it.
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                // readInt has already taken every child end tag, so the end tag met here has to be
                // the option's own.
                if (!in.getName().equals(MisccommConstants.KEY_BCR_CODE128OPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_CODE128OPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
        } while (type != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE128OPTION end tag");
    }

    private void readInt(XmlPullParser in) throws XmlPullParserException, IOException {
        // Saved to find the matching end tag. A non-int start tag sets nothing but must still
        // close immediately.
        final String tagName = in.getName();
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            // Unknown names throw, and non-numeric values make Integer.parseInt throw
            // NumberFormatException.
            if (name.equals("CODE128_Conversion")) {
                CODE128_Conversion = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODE128_Concatenation")) {
                CODE128_Concatenation = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }

        int type;
        // Accepts only the child's own end tag next. Any text, nested element, other end tag or
        // document end throws.
        do {
            type = in.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + tagName + ">");
            }
            if (type == XmlPullParser.END_TAG) {
                if (in.getName().equals(tagName)) {
                    break;
                }
                throw new XmlPullParserException("Unexpected end tag in <" + tagName + ">: " + in.getName());
            } else if (type == XmlPullParser.TEXT) {
                throw new XmlPullParserException("Unexpected text in <" + tagName + ">: " + in.getName());
            } else if (type == XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Unexpected start tag in <" + tagName + ">: " + in.getName());
            }
        } while (true);
    }
}
