/*
 * Holds seven integer CODE39 settings and converts them to and from an Android Parcel, a debug
 * string and XML. writeToParcel and readFromParcel use one fixed field order, so the two must
 * change together. writeXml writes a KEY_BCR_CODE39OPTION element with one XmlUtils value element
 * per field. readXml walks the child elements and hands each start tag to readInt, which matches
 * the name attribute to a field and parses the value attribute.
 */
package com.android.internal.misccomm;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CODE39_Option implements android.os.Parcelable {
    /**
     * The no-argument constructor sets every field to 0, and the class puts no range on any field,
     * so any int survives a Parcel or XML round trip unchanged.
     */
    public int CODE39_Full_ASCII_Conversion;
    public int CODE39_ITPHARM_Conversion;
    public int CODE39_CD_Check;
    public int CODE39_CD_Transmission;
    public int CODE39_STSP_Transmission;
    public int CODE39_LeadingA_Transmission;
    public int CODE39_Concatenation;

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of nulls
     * of the requested length.
     */
    public static final Creator<CODE39_Option> CREATOR = new Creator<CODE39_Option>() {
	    @Override
	    public CODE39_Option createFromParcel(android.os.Parcel in) {
		return new CODE39_Option(in);
	    }

	    @Override
	    public CODE39_Option[] newArray(int size) {
		return new CODE39_Option[size];
	    }
	};

    @Override
    public int describeContents() {
	return 0;
    }

    public CODE39_Option() {
	CODE39_Full_ASCII_Conversion = 0;
	CODE39_ITPHARM_Conversion = 0;
	CODE39_CD_Check = 0;
	CODE39_CD_Transmission = 0;
	CODE39_STSP_Transmission = 0;
	CODE39_LeadingA_Transmission = 0;
	CODE39_Concatenation = 0;
    }

    /**
     * The Parcel must be positioned at data written by writeToParcel, or the seven ints land in
     * the wrong fields.
     */
    public CODE39_Option(android.os.Parcel in) {
	readFromParcel(in);
    }

    private void readFromParcel(android.os.Parcel in) {
	CODE39_Full_ASCII_Conversion = in.readInt();
	CODE39_ITPHARM_Conversion		= in.readInt();
	CODE39_CD_Check		= in.readInt();
	CODE39_CD_Transmission	= in.readInt();
	CODE39_STSP_Transmission	= in.readInt();
	CODE39_LeadingA_Transmission		= in.readInt();
	CODE39_Concatenation = in.readInt();
    }

    /**
     * This order defines the layout: seven ints, CODE39_Full_ASCII_Conversion first and
     * CODE39_Concatenation last. flags is not read.
     */
    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
	out.writeInt(CODE39_Full_ASCII_Conversion);
	out.writeInt(CODE39_ITPHARM_Conversion);
	out.writeInt(CODE39_CD_Check);
	out.writeInt(CODE39_CD_Transmission);
	out.writeInt(CODE39_STSP_Transmission);
	out.writeInt(CODE39_LeadingA_Transmission);
	out.writeInt(CODE39_Concatenation);
    }

    /**
     * Each value is preceded by a space and its field name, and one newline ends the string. For
     * example, a new object gives " CODE39_Full_ASCII_Conversion: 0 ... CODE39_Concatenation: 0".
     */
    public String toString() {
	StringBuilder s = new StringBuilder();

	s.append(" CODE39_Full_ASCII_Conversion: ");		s.append(CODE39_Full_ASCII_Conversion);
	s.append(" CODE39_ITPHARM_Conversion: ");		s.append(CODE39_ITPHARM_Conversion);
	s.append(" CODE39_CD_Check: ");		s.append(CODE39_CD_Check);
	s.append(" CODE39_CD_Transmission: ");	s.append(CODE39_CD_Transmission);
	s.append(" CODE39_STSP_Transmission: ");	s.append(CODE39_STSP_Transmission);
	s.append(" CODE39_LeadingA_Transmission: ");		s.append(CODE39_LeadingA_Transmission);
	s.append(" CODE39_Concatenation: ");		s.append(CODE39_Concatenation);
	s.append('\n');

	return s.toString();
    }

    /**
     * The tag and name strings here must match the end-tag check in readXml and the names in
     * readInt, or reading the XML back fails.
     */
    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
	out.startTag(null, "KEY_BCR_CODE39OPTION");
	XmlUtils.writeValueXml(CODE39_Full_ASCII_Conversion, "CODE39_Full_ASCII_Conversion", out);
	XmlUtils.writeValueXml(CODE39_ITPHARM_Conversion, "CODE39_ITPHARM_Conversion", out);
	XmlUtils.writeValueXml(CODE39_CD_Check, "CODE39_CD_Check", out);
	XmlUtils.writeValueXml(CODE39_CD_Transmission, "CODE39_CD_Transmission", out);
	XmlUtils.writeValueXml(CODE39_STSP_Transmission, "CODE39_STSP_Transmission", out);
	XmlUtils.writeValueXml(CODE39_LeadingA_Transmission, "CODE39_LeadingA_Transmission", out);
	XmlUtils.writeValueXml(CODE39_Concatenation, "CODE39_Concatenation", out);
	out.endTag(null, "KEY_BCR_CODE39OPTION");
    }

    /**
     * The parser must already be past the KEY_BCR_CODE39OPTION start tag, because readInt rejects
     * a wrapper that has children. Text between child elements is skipped, and fields missing from
     * the XML keep their current values.
     */
    public void readXml(XmlPullParser parser) throws XmlPullParserException, IOException {
	int eventType = parser.getEventType();
	do {
	    if (eventType == XmlPullParser.START_TAG) {
		readInt(parser);
	    } else if (eventType == XmlPullParser.END_TAG) {
		if (parser.getName().equals("KEY_BCR_CODE39OPTION")) {
		    return;
		}

		throw new XmlPullParserException(
						 "Expected KEY_BCR_CODE39OPTION end tag at: " + parser.getName());
	    }
	    eventType = parser.next();
	} while (eventType != XmlPullParser.END_DOCUMENT);

	throw new XmlPullParserException(
					 "Document ended before KEY_BCR_CODE39OPTION end tag");
    }

    /**
     * For an int element, the name attribute picks the field. Other start tags are accepted only
     * if they close right away. A repeated name overwrites the earlier value.
     */
    private void readInt(XmlPullParser parser) throws XmlPullParserException, IOException {
	String name = parser.getName();

	if (name.equals("int")) {
	    // If the name attribute is missing, this is null and the equals call below throws
	    // NullPointerException. A missing or non-numeric value makes Integer.parseInt throw
	    // NumberFormatException.
	    String tempText = parser.getAttributeValue(null, "name");
	    if (tempText.equals("CODE39_Full_ASCII_Conversion")) {
		CODE39_Full_ASCII_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("CODE39_ITPHARM_Conversion")) {
			    CODE39_ITPHARM_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
			}
	    else if (tempText.equals("CODE39_CD_Check")) {
		CODE39_CD_Check = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("CODE39_CD_Transmission")) {
		CODE39_CD_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("CODE39_STSP_Transmission")) {
		CODE39_STSP_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("CODE39_LeadingA_Transmission")) {
		CODE39_LeadingA_Transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("CODE39_Concatenation")) {
		CODE39_Concatenation = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else {
		// Any name not listed above stops the read, so the XML may hold only these seven names.
		throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
	    }
	}
	int eventType;
	// Only the matching end tag is accepted. Text, a nested start tag or the end of the document
	// inside the element all throw, so an empty element returns on the very next event.
	while (true) {
	    eventType = parser.next();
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
	    }

	    if (eventType == XmlPullParser.TEXT) {
		throw new XmlPullParserException(
						 "Unexpected text in <" + name + ">: " + parser.getName());
	    }

	    if (eventType == XmlPullParser.START_TAG) {
		throw new XmlPullParserException(
						 "Unexpected start tag in <" + name + ">: " + parser.getName());
	    }

	}
    }
}
