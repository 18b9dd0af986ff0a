/*
 * Carries five integer CODABAR settings over two round trips. writeToParcel and the CREATOR-driven
 * Parcel constructor move them as five ints in a fixed order. writeXml and readXml move them as
 * named int children of one element. readXml walks the parser's events and hands each child start
 * tag to readInt. readInt sets the field its name attribute names and then requires the child to
 * close with nothing inside. Settings missing from the XML keep the value the instance already
 * held.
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
 * <code>CODABAR_Option</code> holds the CODABAR settings, in the order the daemon request sends them.
 * Like its siblings it travels as a Parcel and is saved as XML inside a KEY_BCR_CODABAROPTION element.
 */
public class CODABAR_Option implements Parcelable {
    /**
     * writeToParcel, readFromParcel and writeXml all use this declaration order, while readXml
     * matches fields by name in any order.
     */
    public int CODABAR_ABCCX_Conversion;
    public int CODABAR_CD_Check;
    public int CODABAR_CD_Transmission;
    public int CODABAR_Space_Insertion;
    public int CODABAR_STSP_Transmission;

    /**
     * Every setting starts at 0. A fresh instance filled by readXml keeps 0 for any setting the
     * XML leaves out.
     */
    public CODABAR_Option() {
        CODABAR_ABCCX_Conversion = 0;
        CODABAR_CD_Check = 0;
        CODABAR_CD_Transmission = 0;
        CODABAR_Space_Insertion = 0;
        CODABAR_STSP_Transmission = 0;
    }

    public CODABAR_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The reads must mirror writeToParcel one for one. Adding or reordering a field on only one
     * side shifts every later value, so CODABAR_CD_Check would receive the CD_Transmission int.
     */
    private void readFromParcel(Parcel in) {
        CODABAR_ABCCX_Conversion = in.readInt();
        CODABAR_CD_Check = in.readInt();
        CODABAR_CD_Transmission = in.readInt();
        CODABAR_Space_Insertion = in.readInt();
        CODABAR_STSP_Transmission = in.readInt();
    }

    /**
     * Parcelable requires this; it rebuilds instances from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CODABAR_Option> CREATOR
            = new Parcelable.Creator<CODABAR_Option>() {
        public CODABAR_Option createFromParcel(Parcel in) {
            return new CODABAR_Option(in);
        }
        public CODABAR_Option[] newArray(int size) {
            return new CODABAR_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(CODABAR_ABCCX_Conversion);
        out.writeInt(CODABAR_CD_Check);
        out.writeInt(CODABAR_CD_Transmission);
        out.writeInt(CODABAR_Space_Insertion);
        out.writeInt(CODABAR_STSP_Transmission);
    }

    /**
     * 0 because the parcel holds only ints and no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The result starts with a space and ends with a newline, as in " CODABAR_ABCCX_Conversion: 0
     * CODABAR_CD_Check: 1 ...\n".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CODABAR_ABCCX_Conversion: ").append(CODABAR_ABCCX_Conversion);
        sb.append(" CODABAR_CD_Check: ").append(CODABAR_CD_Check);
        sb.append(" CODABAR_CD_Transmission: ").append(CODABAR_CD_Transmission);
        sb.append(" CODABAR_Space_Insertion: ").append(CODABAR_Space_Insertion);
        sb.append(" CODABAR_STSP_Transmission: ").append(CODABAR_STSP_Transmission);
        sb.append('\n');
        return sb.toString();
    }

    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
        out.startTag(null, MisccommConstants.KEY_BCR_CODABAROPTION);
        XmlUtils.writeValueXml(this.CODABAR_ABCCX_Conversion, "CODABAR_ABCCX_Conversion", out);
        XmlUtils.writeValueXml(this.CODABAR_CD_Check, "CODABAR_CD_Check", out);
        XmlUtils.writeValueXml(this.CODABAR_CD_Transmission, "CODABAR_CD_Transmission", out);
        XmlUtils.writeValueXml(this.CODABAR_Space_Insertion, "CODABAR_Space_Insertion", out);
        XmlUtils.writeValueXml(this.CODABAR_STSP_Transmission, "CODABAR_STSP_Transmission", out);
        out.endTag(null, MisccommConstants.KEY_BCR_CODABAROPTION);
    }

    /**
     * Call with the parser already past the KEY_BCR_CODABAROPTION start tag; returns on its end tag.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        // Starts from the current event instead of advancing first, so a child start tag the
        // parser already sits on is not skipped. Text between children is ignored because only
        // start and end tags are acted on.
        int type = in.getEventType();
        do {
            if (type == XmlPullParser.START_TAG) {
                // readInt consumes the child up to its own end tag, so the in.next() below moves
                // past it.
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                // Because readInt swallows each child's end tag, the first end tag seen here must
                // be the option's own.
                if (!in.getName().equals(MisccommConstants.KEY_BCR_CODABAROPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_CODABAROPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
        } while (type != XmlPullParser.END_DOCUMENT);

        throw new XmlPullParserException("Document ended before KEY_BCR_CODABAROPTION end tag");
    }

    private void readInt(XmlPullParser in) throws XmlPullParserException, IOException {
        // Kept so the matching end tag can be found below. A start tag other than int sets no
        // field but must still be empty.
        final String tagName = in.getName();
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            // A non-numeric value attribute makes Integer.parseInt throw NumberFormatException,
            // and a name that is not one of the five fields throws.
            if (name.equals("CODABAR_ABCCX_Conversion")) {
                CODABAR_ABCCX_Conversion = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODABAR_CD_Check")) {
                CODABAR_CD_Check = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODABAR_CD_Transmission")) {
                CODABAR_CD_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODABAR_Space_Insertion")) {
                CODABAR_Space_Insertion = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("CODABAR_STSP_Transmission")) {
                CODABAR_STSP_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }

        int type;
        // The child must be empty: the only event accepted is its matching end tag. Any text,
        // including whitespace, a nested element or another end tag throws.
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
