/*
 * Holds the four CODE25S integer settings and carries them two ways. writeToParcel writes four
 * ints in declaration order, which the CREATOR's Parcel constructor reads back in that same order.
 * writeXml nests one named int element per setting inside the option element. readXml steps
 * through parser events, delegates every child start tag to readInt and returns at the closing
 * option tag. readInt assigns the field the name attribute picks and then requires the child to be
 * empty. Settings missing from the XML retain their existing values.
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
 * <code>CODE25S_Option</code> holds the CODE25S settings, in the order the daemon request sends them.
 * Like its siblings it travels as a Parcel and is saved as XML inside a KEY_BCR_CODE25SOPTION element.
 */
public class CODE25S_Option implements Parcelable {
    /**
     * The order here is the parcel order and the XML write order; readXml matches by name instead.
     */
    public int CODE25S_CD_Transmission;
    public int CODE25S_CD_Check;
    public int CODE25S_Space_Check;
    public int CODE25S_SCODE_Conversion;

    /**
     * All four settings start at 0.
     */
    public CODE25S_Option() {
        CODE25S_CD_Transmission = 0;
        CODE25S_CD_Check = 0;
        CODE25S_Space_Check = 0;
        CODE25S_SCODE_Conversion = 0;
    }

    public CODE25S_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Has to read exactly as writeToParcel writes. Dropping or moving one read on this side only
     * shifts the rest, so CODE25S_CD_Check would receive the Space_Check int.
     */
    private void readFromParcel(Parcel in) {
        CODE25S_CD_Transmission = in.readInt();
        CODE25S_CD_Check = in.readInt();
        CODE25S_Space_Check = in.readInt();
        CODE25S_SCODE_Conversion = in.readInt();
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<CODE25S_Option> CREATOR
            = new Parcelable.Creator<CODE25S_Option>() {
        public CODE25S_Option createFromParcel(Parcel in) {
            return new CODE25S_Option(in);
        }
        public CODE25S_Option[] newArray(int size) {
            return new CODE25S_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODE25S_CD_Transmission);
        out.writeInt(CODE25S_CD_Check);
        out.writeInt(CODE25S_Space_Check);
        out.writeInt(CODE25S_SCODE_Conversion);
    }

    /**
     * 0: the parcel contains only ints, no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Output looks like " CODE25S_CD_Transmission: 0 CODE25S_CD_Check: 1 CODE25S_Space_Check: 0
     * CODE25S_SCODE_Conversion: 0\n".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CODE25S_CD_Transmission: ").append(CODE25S_CD_Transmission);
        sb.append(" CODE25S_CD_Check: ").append(CODE25S_CD_Check);
        sb.append(" CODE25S_Space_Check: ").append(CODE25S_Space_Check);
        sb.append(" CODE25S_SCODE_Conversion: ").append(CODE25S_SCODE_Conversion);
        sb.append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
        out.startTag(null, MisccommConstants.KEY_BCR_CODE25SOPTION);
        XmlUtils.writeValueXml(this.CODE25S_CD_Transmission, "CODE25S_CD_Transmission", out);
        XmlUtils.writeValueXml(this.CODE25S_CD_Check, "CODE25S_CD_Check", out);
        XmlUtils.writeValueXml(this.CODE25S_Space_Check, "CODE25S_Space_Check", out);
        XmlUtils.writeValueXml(this.CODE25S_SCODE_Conversion, "CODE25S_SCODE_Conversion", out);
        out.endTag(null, MisccommConstants.KEY_BCR_CODE25SOPTION);
    }

    /**
     * Call with the parser already past the KEY_BCR_CODE25SOPTION start tag; returns on its end tag.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        // Starts from the event the parser is on rather than advancing, so a first child start tag
        // it already sits on is still handled. Text between children is passed over.
        int type = in.getEventType();
        do {
            if (type == XmlPullParser.START_TAG) {
                // readInt stops on the child's end tag, and the in.next() below steps beyond it.
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                // Every child end tag is consumed in readInt, so this end tag should close the
                // option element itself.
                if (!in.getName().equals(MisccommConstants.KEY_BCR_CODE25SOPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_CODE25SOPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
        } while (type != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE25SOPTION end tag");
    }

    private void readInt(XmlPullParser in) throws XmlPullParserException, IOException {
        // Needed to recognise the matching end tag. A start tag not named int is skipped for
        // assignment but must still be empty.
        final String tagName = in.getName();
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            // A name outside the four fields throws, and Integer.parseInt throws
            // NumberFormatException when the value is not a number.
            if (name.equals("CODE25S_CD_Transmission")) {
                CODE25S_CD_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODE25S_CD_Check")) {
                CODE25S_CD_Check = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODE25S_Space_Check")) {
                CODE25S_Space_Check = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODE25S_SCODE_Conversion")) {
                CODE25S_SCODE_Conversion = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }

        int type;
        // After the child start tag only its own end tag may come. Text, a nested start tag, a
        // different end tag or the document end all throw.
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
