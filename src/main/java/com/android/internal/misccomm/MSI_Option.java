package com.android.internal.misccomm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * <code>MSI_Option</code> class includes two kinds of settings.
 */
public class MSI_Option implements Parcelable {
    /**
     * Both settings start at zero. The parcel code and the XML code below always write them in
     * this order.
     */
    public int MSI_CD_Check;
    public int MSI_CD_Transmission;

    public MSI_Option() {
        MSI_CD_Check = 0;
        MSI_CD_Transmission = 0;
    }
    
    /**
     * All fields come only from the parcel, so it must hold the two ints written by writeToParcel.
     */
    public MSI_Option(Parcel in) {
        readFromParcel(in);
    }

    /**
     * This order must mirror writeToParcel. Swapping lines in either method silently exchanges the
     * two values.
     */
    private void readFromParcel(Parcel in) {
        MSI_CD_Check = in.readInt();
        MSI_CD_Transmission = in.readInt();
    }

    public static final Parcelable.Creator<MSI_Option> CREATOR
            = new Parcelable.Creator<MSI_Option>() {
        public MSI_Option createFromParcel(Parcel in) {
            return new MSI_Option(in);
        }
        public MSI_Option[] newArray(int size) {
            return new MSI_Option[size];
        }
    };

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(MSI_CD_Check);
        out.writeInt(MSI_CD_Transmission);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" MSI_CD_Check: ").append(MSI_CD_Check);
        sb.append(" MSI_CD_Transmission: ").append(MSI_CD_Transmission);
        // The trailing newline keeps each option on its own line when several are logged one after
        // another.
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

        out.startTag(null, MisccommConstants.KEY_BCR_MSIOPTION);
        XmlUtils.writeValueXml(this.MSI_CD_Check, "MSI_CD_Check", out);
        XmlUtils.writeValueXml(this.MSI_CD_Transmission, "MSI_CD_Transmission", out);
        out.endTag(null, MisccommConstants.KEY_BCR_MSIOPTION);
    }
    
    /**
     * Read the option settings from xml format file.
     * 
     * @param in parser for reading the xml file.
     * @exception XmlPullParserException when KEY_BCR_MSIOPTION is not found in the xml file.
     * @exception IOException when there are IO trouble when XmlPullParser accesses to the xml file.
     */
    public void readXml(XmlPullParser in) throws XmlPullParserException, IOException {
        
        // The parser must already be past the KEY_BCR_MSIOPTION start tag. If it sits on that tag
        // of a non-empty element, readInt treats it as a value element and throws at the first
        // child or whitespace.
        int type = in.getEventType();
        do {
            // Text between elements is skipped. Each start tag goes to readInt, which consumes up
            // to its matching end tag.
            if (type == XmlPullParser.START_TAG ) {
                readInt(in);
            } else if (type == XmlPullParser.END_TAG) {
                // The first end tag seen here must close the option element. The method returns
                // with the parser left on it.
                if (!in.getName().equals(MisccommConstants.KEY_BCR_MSIOPTION)) {
                    throw new XmlPullParserException("Expected KEY_BCR_MSIOPTION end tag at: " + in.getName());
                }
                return;
            }
            type = in.next();
            
        } while (type != XmlPullParser.END_DOCUMENT);
        
           throw new XmlPullParserException("Document ended before KEY_BCR_MSIOPTION end tag");
    }
    
    private void readInt(XmlPullParser in) throws XmlPullParserException, 
                                                  IOException {
        
        // look for custom attribute
        final String tagName = in.getName();
        
        // Only int elements are applied, and an unknown name throws. A repeated name overwrites
        // the earlier value. Settings absent from the XML keep their current values. A value that
        // is not a number raises NumberFormatException, not XmlPullParserException.
        if (tagName.equals("int")) {
            String name = in.getAttributeValue(null, "name");
            if (name.equals("MSI_CD_Check")) {
                MSI_CD_Check = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else if (name.equals("MSI_CD_Transmission")) {
                MSI_CD_Transmission = Integer.parseInt(in.getAttributeValue(null, "value"));
            } else {
                throw new XmlPullParserException("Map value without name attribute: " + in.getName());
            }
        }
        
        // now we expect the end tag
        int type;
        // The value element must be empty: any text or nested tag before its own end tag is
        // rejected.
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
