/*
 * Carries the two CODE11 settings in two forms: as two ints in a Parcel, written by writeToParcel
 * and read back by the CREATOR's Parcel constructor, and as named int children written by
 * writeXml. readXml reads those children back, passing each child start tag to readInt, and
 * returns at the closing option tag. readInt sets the field given by the child's name attribute
 * and then insists the child be empty. A setting absent from the XML leaves that field unchanged.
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
 * <code>CODE11_Option</code> holds the CODE11 settings, in the order the daemon request sends them.
 * Like its siblings it travels as a Parcel and is saved as XML inside a KEY_BCR_CODE11OPTION element.
 */
public class CODE11_Option implements Parcelable {
    /**
     * Both fields are parcelled and written to XML in this order; the XML reader matches them by
     * name.
     */
    public int CODE11_CD_Check;
    public int CODE11_CD_Transmission;

    /**
     * Both settings default to 0.
     */
    public CODE11_Option() {
        CODE11_CD_Check = 0;
        CODE11_CD_Transmission = 0;
    }

    public CODE11_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Must read in exactly the order writeToParcel writes. Swapping the two reads would silently
     * exchange CODE11_CD_Check and CODE11_CD_Transmission.
     */
    private void readFromParcel(Parcel in) {
        CODE11_CD_Check = in.readInt();
        CODE11_CD_Transmission = in.readInt();
    }

    /**
     * Parcelable needs this factory to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<CODE11_Option> CREATOR
            = new Parcelable.Creator<CODE11_Option>() {
        public CODE11_Option createFromParcel(Parcel in) {
            return new CODE11_Option(in);
        }
        public CODE11_Option[] newArray(int size) {
            return new CODE11_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODE11_CD_Check);
        out.writeInt(CODE11_CD_Transmission);
    }

    /**
     * 0: only plain ints are written, no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Yields " CODE11_CD_Check: 0 CODE11_CD_Transmission: 1\n", with a leading space and a
     * trailing newline.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CODE11_CD_Check: ").append(CODE11_CD_Check);
        sb.append(" CODE11_CD_Transmission: ").append(CODE11_CD_Transmission);
        sb.append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
        out.startTag(null, MisccommConstants.KEY_BCR_CODE11OPTION);
        XmlUtils.writeValueXml(this.CODE11_CD_Check, "CODE11_CD_Check", out);
        XmlUtils.writeValueXml(this.CODE11_CD_Transmission, "CODE11_CD_Transmission", out);
        out.endTag(null, MisccommConstants.KEY_BCR_CODE11OPTION);
    }

    /**
     * Call with the parser already past the KEY_BCR_CODE11OPTION start tag; returns on its end tag.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        // Begins with the current event, so it works whether the parser rests on the first child
        // or on whitespace before it.
        int type = in.getEventType();
        do {
            if (type == XmlPullParser.START_TAG) {
                // readInt leaves the parser on the child's end tag, which the next in.next()
                // passes.
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                // Child end tags are consumed inside readInt, so any end tag reaching here must be
                // the option's own.
                if (!in.getName().equals(MisccommConstants.KEY_BCR_CODE11OPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_CODE11OPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
        } while (type != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODE11OPTION end tag");
    }

    private void readInt(XmlPullParser in) throws XmlPullParserException, IOException {
        // A start tag named other than int is not read into a field, but the loop below still
        // requires it to be empty.
        final String tagName = in.getName();
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            // An unknown name throws, and Integer.parseInt throws NumberFormatException for a
            // non-numeric value.
            if (name.equals("CODE11_CD_Check")) {
                CODE11_CD_Check = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODE11_CD_Transmission")) {
                CODE11_CD_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }

        int type;
        // Only the child's own end tag may follow its start tag. Text, nested start tags, foreign
        // end tags or the document's end all throw.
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
