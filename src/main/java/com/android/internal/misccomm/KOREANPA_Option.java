/*
 * Holds three integer settings and copies them to and from a Parcel and an XML element whose tag
 * is MisccommConstants.KEY_BCR_KOREANPAOPTION. The parcel path writes and reads the fields in one
 * fixed order, and CREATOR rebuilds an instance through the Parcel constructor. On the XML side,
 * writeXml emits one named int entry per field inside the option tag. readXml walks parser events,
 * passes each start tag to readInt to assign one field and consume its end tag, and stops at the
 * first end tag, which must close the option element.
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
 * <code>KOREANPA_Option</code> class includes three kinds of settings.
 */
public class KOREANPA_Option implements Parcelable {
    /**
     * Each of the three fields is public, starts at 0 in the default constructor, and takes
     * whatever integer a parcel or the XML value attribute supplies; no range is enforced here.
     */
    public int KOREANPA_CD_Transmission;
    public int KOREANPA_Transmit_Dash;
    public int KOREANPA_UpsideDown_Reading;

    public KOREANPA_Option() {
        KOREANPA_CD_Transmission = 0;
        KOREANPA_Transmit_Dash = 0;
        KOREANPA_UpsideDown_Reading = 0;
    }
    
    public KOREANPA_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; reordering either method
     * without the other would put values into the wrong fields.
     */
    private void readFromParcel(Parcel in) {
        KOREANPA_CD_Transmission = in.readInt();
        KOREANPA_Transmit_Dash = in.readInt();
        KOREANPA_UpsideDown_Reading = in.readInt();
    }

    public static final Parcelable.Creator<KOREANPA_Option> CREATOR
            = new Parcelable.Creator<KOREANPA_Option>() {
        public KOREANPA_Option createFromParcel(Parcel in) {
            return new KOREANPA_Option(in);
        }
        public KOREANPA_Option[] newArray(int size) {
            return new KOREANPA_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(KOREANPA_CD_Transmission);
        out.writeInt(KOREANPA_Transmit_Dash);
        out.writeInt(KOREANPA_UpsideDown_Reading);
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" KOREANPA_CD_Transmission: ").append(KOREANPA_CD_Transmission);
        sb.append(" KOREANPA_Transmit_Dash: ").append(KOREANPA_Transmit_Dash);
        sb.append(" KOREANPA_UpsideDown_Reading: ").append(KOREANPA_UpsideDown_Reading);
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Write the option settings to xml format file.
     * 
     * @param out the serializer the option settings are written to.
     * @exception XmlPullParserException when XmlSerializer fails to get key/value from option settings.
     * @exception IOException when XmlSerializer fails to write the data to the destination.
     */
    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
        
        out.startTag(null, MisccommConstants.KEY_BCR_KOREANPAOPTION);
        XmlUtils.writeValueXml(this.KOREANPA_CD_Transmission, "KOREANPA_CD_Transmission", out);
        XmlUtils.writeValueXml(this.KOREANPA_Transmit_Dash, "KOREANPA_Transmit_Dash", out);
        XmlUtils.writeValueXml(this.KOREANPA_UpsideDown_Reading, "KOREANPA_UpsideDown_Reading", out);
        out.endTag(null, MisccommConstants.KEY_BCR_KOREANPAOPTION);
    }
    
    /**
     * Read the option settings from xml format file.
     * 
     * @param in parser for reading the xml file.
     * @exception XmlPullParserException when KEY_BCR_KOREANPAOPTION is not found in the xml file.
     * @exception IOException when there are IO trouble when XmlPullParser accesses to the xml file.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        
        // Starts from the parser's current event, so the caller must place the parser inside the
        // option element: if it were on the option start tag itself, readInt would take that tag
        // and throw at its first child. Text and other events between entries are skipped here.
        int type = in.getEventType();
        do {
            if (type == XmlPullParser.START_TAG ) {
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                if (!in.getName().equals(MisccommConstants.KEY_BCR_KOREANPAOPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_KOREANPAOPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
            
        } while (type != XmlPullParser.END_DOCUMENT);
        
           // Reached when END_DOCUMENT arrives before any end tag, so a truncated file raises an
           // exception, though fields assigned before the cut keep their new values.
           throw new XmlPullParserException("Document ended before KEY_BCR_KOREANPAOPTION end tag");
    }
    
    private void readInt(XmlPullParser in) throws XmlPullParserException, 
                                                  IOException {
        
        // look for custom attribute
        final String tagName = in.getName();
        
        // Only elements named int assign a field, chosen by the name attribute; for example
        // name="KOREANPA_Transmit_Dash" value="1" sets KOREANPA_Transmit_Dash to 1. Other tag
        // names assign nothing but still go through the end-tag check below, and an int element
        // with an unknown name raises an exception.
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            if (name.equals("KOREANPA_CD_Transmission")) {
                KOREANPA_CD_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("KOREANPA_Transmit_Dash")) {
                KOREANPA_Transmit_Dash = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("KOREANPA_UpsideDown_Reading")) {
                KOREANPA_UpsideDown_Reading = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }
        
        // now we expect the end tag
        int type;
        // The element must close right away: a self-closing entry passes, while any text,
        // whitespace included, or a nested start tag inside it throws.
        do {
            type = in.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + tagName + ">");
            }
            if (type == XmlPullParser.END_TAG) {
                if (in.getName().equals(tagName)) {
                    break;
                } else {
                    throw new XmlPullParserException("Unexpected end tag in <" + tagName + ">: " + in.getName());
                }
            } else if (type == XmlPullParser.TEXT) {
                throw new XmlPullParserException("Unexpected text in <" + tagName + ">: " + in.getName());
            } else if (type == XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Unexpected start tag in <" + tagName + ">: " + in.getName());
            }
        } while (true);
    }
}
