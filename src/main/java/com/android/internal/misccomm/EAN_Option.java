/*
 * Carries seven integer EAN settings between a Parcel, a debug string and XML. writeToParcel and
 * readFromParcel share one field order, EAN8_CD_transmission first and EAN13_Forced_AddOn2 last,
 * so the two must change together. writeXml wraps one XmlUtils value element per field inside
 * KEY_BCR_EANOPTION. readXml walks those children and passes each start tag to readInt, which uses
 * the name attribute to choose the field to assign.
 */
package com.android.internal.misccomm;

import com.android.internal.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EAN_Option implements android.os.Parcelable {
    /**
     * All seven fields start at 0 from the no-argument constructor. No range is enforced, so any
     * int is stored, parcelled and written as given.
     */
    public int EAN8_CD_transmission;
    public int EAN13_CD_transmission;
    public int EAN_ISBN_Conversion;
    public int EAN_ISSN_Conversion;
    public int EAN_ISMN_Conversion;
    public int EAN13_Forced_AddOn1;
    public int EAN13_Forced_AddOn2;
	
    /**
     * createFromParcel rebuilds through the Parcel constructor, and newArray returns an array of
     * nulls of the requested length.
     */
    public static final Creator<EAN_Option> CREATOR = new Creator<EAN_Option>() {
	    @Override
	    public EAN_Option createFromParcel(android.os.Parcel in) {
		return new EAN_Option(in);
	    }

	    @Override
	    public EAN_Option[] newArray(int size) {
		return new EAN_Option[size];
	    }
	};
	
    @Override
    public int describeContents() {
	return 0;
    }

    public EAN_Option() {		
	EAN8_CD_transmission = 0;
	EAN13_CD_transmission = 0;
	EAN_ISBN_Conversion = 0;
	EAN_ISSN_Conversion = 0;
	EAN_ISMN_Conversion = 0;
	EAN13_Forced_AddOn1 = 0;
	EAN13_Forced_AddOn2 = 0;
    }

    /**
     * The Parcel must hold data in writeToParcel's order, or values land in the wrong fields.
     */
    public EAN_Option(android.os.Parcel in) {
	readFromParcel(in);
    }

    private void readFromParcel(android.os.Parcel in) {
	EAN8_CD_transmission 		= in.readInt();
	EAN13_CD_transmission		= in.readInt();
	EAN_ISBN_Conversion	= in.readInt();
	EAN_ISSN_Conversion	= in.readInt();
	EAN_ISMN_Conversion	= in.readInt();
	EAN13_Forced_AddOn1			= in.readInt();
	EAN13_Forced_AddOn2			= in.readInt();
    }

    /**
     * This order is the layout that readFromParcel depends on. flags is ignored.
     */
    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
	out.writeInt(EAN8_CD_transmission);
	out.writeInt(EAN13_CD_transmission);
	out.writeInt(EAN_ISBN_Conversion);
	out.writeInt(EAN_ISSN_Conversion);
	out.writeInt(EAN_ISMN_Conversion);
	out.writeInt(EAN13_Forced_AddOn1);
	out.writeInt(EAN13_Forced_AddOn2);
    }

    /**
     * Each value is preceded by a space and its field name, and one newline ends the string. For
     * example, a new object yields " EAN8_CD_transmission: 0 ... EAN13_Forced_AddOn2: 0".
     */
    public String toString() {
	StringBuilder s = new StringBuilder();
		
	s.append(" EAN8_CD_transmission: ");		s.append(EAN8_CD_transmission);
	s.append(" EAN13_CD_transmission: ");		s.append(EAN13_CD_transmission);
	s.append(" EAN_ISBN_Conversion: ");	s.append(EAN_ISBN_Conversion);
	s.append(" EAN_ISSN_Conversion: ");	s.append(EAN_ISSN_Conversion);
	s.append(" EAN_ISMN_Conversion: ");	s.append(EAN_ISMN_Conversion);
	s.append(" EAN13_Forced_AddOn1: ");			s.append(EAN13_Forced_AddOn1);
	s.append(" EAN13_Forced_AddOn2: ");		s.append(EAN13_Forced_AddOn2);
	s.append('\n');

	return s.toString();
    }

    /**
     * The wrapper tag and value names here must match the end-tag check in readXml and the names
     * in readInt, or reading the XML back fails.
     */
    public void writeXml(XmlSerializer out) throws XmlPullParserException, IOException {
	out.startTag(null, "KEY_BCR_EANOPTION");
	XmlUtils.writeValueXml(EAN8_CD_transmission, "EAN8_CD_transmission", out);
	XmlUtils.writeValueXml(EAN13_CD_transmission, "EAN13_CD_transmission", out);
	XmlUtils.writeValueXml(EAN_ISBN_Conversion, "EAN_ISBN_Conversion", out);
	XmlUtils.writeValueXml(EAN_ISSN_Conversion, "EAN_ISSN_Conversion", out);
	XmlUtils.writeValueXml(EAN_ISMN_Conversion, "EAN_ISMN_Conversion", out);
	XmlUtils.writeValueXml(EAN13_Forced_AddOn1, "EAN13_Forced_AddOn1", out);
	XmlUtils.writeValueXml(EAN13_Forced_AddOn2, "EAN13_Forced_AddOn2", out);
	out.endTag(null, "KEY_BCR_EANOPTION");
    }

    /**
     * The parser must already be past the KEY_BCR_EANOPTION start tag, because a wrapper with
     * children makes readInt throw. Text between children is skipped, and fields absent from the
     * XML keep their current values.
     */
    public void readXml(XmlPullParser parser) throws XmlPullParserException, IOException {
	int eventType = parser.getEventType();
	do {
	    if (eventType == XmlPullParser.START_TAG) {
		readInt(parser);
	    } else if (eventType == XmlPullParser.END_TAG) {
		if (parser.getName().equals("KEY_BCR_EANOPTION")) {
		    return;
		}

		throw new XmlPullParserException(
						 "Expected KEY_BCR_EANOPTION end tag at: " + parser.getName());
	    }
	    eventType = parser.next();
	} while (eventType != XmlPullParser.END_DOCUMENT);

	throw new XmlPullParserException(
					 "Document ended before KEY_BCR_EANOPTION end tag");
    }

    /**
     * Handles one child element. For an int element the name attribute selects the field, then the
     * loop below requires that element to close. A repeated name overwrites the earlier value.
     */
    private void readInt(XmlPullParser parser) throws XmlPullParserException, IOException {
	String name = parser.getName();

	if (name.equals("int")) {
	    // A missing name attribute gives null here, so the equals call throws
	    // NullPointerException. A missing or non-numeric value makes Integer.parseInt throw
	    // NumberFormatException.
	    String tempText = parser.getAttributeValue(null, "name");
			
	    if (tempText.equals("EAN8_CD_transmission")) {
		EAN8_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("EAN13_CD_transmission")) {
		EAN13_CD_transmission = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("EAN_ISBN_Conversion")) {
		EAN_ISBN_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("EAN_ISSN_Conversion")) {
		EAN_ISSN_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
							else if (tempText.equals("EAN_ISMN_Conversion")) {
								EAN_ISMN_Conversion = Integer.parseInt(parser.getAttributeValue(null, "value"));
							}
	    else if (tempText.equals("EAN13_Forced_AddOn1")) {
		EAN13_Forced_AddOn1 = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else if (tempText.equals("EAN13_Forced_AddOn2")) {
		EAN13_Forced_AddOn2 = Integer.parseInt(parser.getAttributeValue(null, "value"));
	    }
	    else {
		// Any name other than the seven above stops the read.
		throw new XmlPullParserException("Map value without name attribute: " + parser.getName());
	    }
	}
	int eventType;
	// Only the matching end tag returns. Text, a nested start tag or the end of the document
	// inside the element all throw, so an empty element closes on the very next event.
	while (true) {
	    eventType = parser.next();
	    if (eventType == XmlPullParser.END_DOCUMENT) {
		throw new XmlPullParserException("Unexpected end of document in <" + name + ">");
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
