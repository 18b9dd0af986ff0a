/*
 * Turns raw scanned text into a DriverLicense by calling a remote SOAP service. parse encodes the
 * text as UTF-8 Base64 and fills the request template with the key, the encoded data and the
 * terminal number. It sends the request through the ITransport and walks the reply with the pull
 * parser made in the constructor. _parseResponse finds the result element, and _parseResult reads
 * its Success, ErrorMessage and DriverLicense children. _parseDriverLicense passes each child
 * element of DriverLicense to _parseField, which maps element names to setters.
 */
package net.teltenex.android.dlplib.soap;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.teltenex.android.dlplib.DriverLicense;
import net.teltenex.android.dlplib.IDriverLicenseParser;
import net.teltenex.android.dlplib.ITransport;
import net.teltenex.android.dlplib.ParserException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The parser implementation based on SOAP.
 * 
 * 
 */
public class SOAP_Parser implements IDriverLicenseParser {

	// Request template
	private static final String _REQUEST_TEMPLATE = "<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ParseBase64AsciiString xmlns=\"http://dlpws.dlpservice.example\" xmlns:ns2=\"http://schemas.microsoft.com/2003/10/Serialization/\"><authKey>%s</authKey><data>%s</data><terminalId>%d</terminalId></ParseBase64AsciiString></S:Body></S:Envelope>";

	// SOAP constants;
	private static final String _LOCATION = "https://app.dlpservice.example/dlp-ws/DriverLicenseParser.svc", _SOAP_ACTION = "http://dlpws.dlpservice.example/IDriverLicenseParser/ParseBase64AsciiString";

	// XML const tags.
	private static final String _TAG_RESULT = "ParseBase64AsciiStringResult";
	private static final String _TAG_SUCCESS = "Success";
	private static final String _TAG_DL = "DriverLicense";
	private static final String _TAG_ERROR_MSG = "ErrorMessage";

	/**
	 * Made once per instance and reset by setInput on every parse, so all parse calls on one
	 * instance share this parser and _date_format.
	 */
	private final XmlPullParser _xpp;
	private final int _terminal;

	private final String _key;
	private final ITransport _transport;

	/**
	 * Dates from the service are read as local date-times with no zone part, such as
	 * 1980-05-17T00:00:00; text in any other shape is not set on the license.
	 */
	final DateFormat _date_format = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Create new instance.
	 * 
	 * @param transport
	 *            The transport implementation.
	 * @param key
	 *            The secure key.
	 * @param terminal
	 *            The terminal identifier.
	 * @throws XmlPullParserException
	 */
	public SOAP_Parser(ITransport transport, String key, int terminal)
			throws XmlPullParserException {
		if (transport == null)
			throw new NullPointerException(
					"Parameter 'transport' can't be null.");
		if (key == null)
			throw new NullPointerException("Parameter 'key' can't be null.");
		_transport = transport;
		_key = key;
		_terminal = terminal;
		// Create helper object for reading XML.
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespace awareness on, getName returns local names, so the tag constants match
		// elements in the service's default namespace without a prefix.
		factory.setNamespaceAware(true);
		_xpp = factory.newPullParser();
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public DriverLicense parse(String data) throws ParserException {
		if (data == null)
			throw new NullPointerException("Parameter 'data' can't be null.");
		String encoded;
		try {
			// Flags 0 is Base64.DEFAULT; the scanned text travels as Base64 characters rather than
			// as raw text inside the XML.
			encoded = Base64.encodeToString(data.getBytes("UTF-8"), 0);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8; this only wraps the checked exception that
			// getBytes declares.
			throw new ParserException(e);
		}
		// Build the request.
		String request = _buildRequest(encoded);

		// Issue the call.
		String response = _transport.call(request);
		// Parse and return result of the parsing.
		return _parseResponse(_xpp, response);
	}

	/* Build the service request. */
	private final String _buildRequest(String data) {
		// Fills key, encoded data and terminal in template order; the terminal prints as a decimal
		// integer, so the default -1 becomes <terminalId>-1</terminalId>.
		return String.format(_REQUEST_TEMPLATE, _key, data, _terminal);
	}

	/* Parse server response. */
	private final DriverLicense _parseResponse(XmlPullParser xpp,
			String response) throws ParserException {
		try {
			xpp.setInput(new StringReader(response));
			// Read XML.
			int eventType = xpp.getEventType();
			// Skips events until the first start tag named by _TAG_RESULT and hands parsing to
			// _parseResult, whose result or exception ends this method; reaching the end of the
			// document first falls through to the generic error.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& _TAG_RESULT.equals(xpp.getName())) {
					// Process the result.
					return _parseResult(xpp);
				} else {
					eventType = xpp.next();
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParserException("Invalid server response.", e);
		} catch (IOException e) {
			throw new ParserException("Invalid server response.", e);
		}
		// Throw error information.
		throw new ParserException("Invalid server response.");
	}

	/* Parse result node of the server response. */
	private DriverLicense _parseResult(XmlPullParser xpp) throws ParserException {
		DriverLicense license = null;
		boolean success = false;
		String msg = null;
		try {
			// Loops until the end tag of the result element or the end of the document; each
			// handler consumes its child element through its end tag, so the loop only sees direct
			// children.
			for (int eventType = xpp.next(); eventType != XmlPullParser.END_DOCUMENT
					&& (eventType != XmlPullParser.END_TAG || !_TAG_RESULT
							.equals(xpp.getName())); eventType = xpp.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					if (_TAG_DL.equals(xpp.getName())) {
						license = _parseDriverLicense(xpp);
					} else if (_TAG_SUCCESS.equals(xpp.getName())) {
						String isOk = xpp.nextText();
						// Only the text true, in any letter case, counts as success; anything
						// else, including an empty element, leaves success false.
						success = isOk != null
								&& isOk.toLowerCase().equals("true");
					} else if (_TAG_ERROR_MSG.equals(xpp.getName())) {
						msg = xpp.nextText();
					} else {
						// Unknown children are skipped with all their nested elements, so their
						// inner tags can't be mistaken for Success or ErrorMessage.
						_skipTag(xpp);
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParserException("Invalid server response.", e);
		} catch (IOException e) {
			throw new ParserException("Invalid server response.", e);
		}
		// Three outcomes: success with a license returns it; failure with a message throws that
		// message; any other mix, such as Success true but no DriverLicense element, throws the
		// generic error.
		if (success && license != null) {
			// Return the result.
			return license;
		} else if (!success && msg != null) {
			// Throw the error.
			throw new ParserException(msg);
		} else {
			throw new ParserException("Invalid server response.");
		}
	}

	/* Parse driver license result data. */
	private DriverLicense _parseDriverLicense(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		DriverLicense license = new DriverLicense();
		// Starts just after the DriverLicense start tag and stops at its matching end tag.
		int eventType = xpp.next();
		while (eventType != XmlPullParser.END_DOCUMENT
				&& (eventType != XmlPullParser.END_TAG || !_TAG_DL.equals(xpp
						.getName()))) {
			String name = xpp.getName();
			// nextText reads the field's text and leaves the parser on the field's end tag, so the
			// next call moves on to the following sibling; a field that holds child elements makes
			// nextText throw.
			String value = eventType == XmlPullParser.START_TAG ? xpp.nextText() : null;
			if (name != null && eventType == XmlPullParser.START_TAG) {
				_parseField(name, value, license);
			}
			eventType = xpp.next();
		}
		return license;
	}

	/*
	 * Skip until the tag will reached.Tag XmlPullParser.START_TAG expected.
	 */
	private final void _skipTag(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		if (xpp.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("Can't to skip the no START_TAG.");
		}
		// Depth counts the open elements from the current start tag; for <a><b/></a> it rises to 2
		// at b, drops to 1 at the end of b and to 0 at the end of a, leaving the parser on a's end
		// tag.
		int depth = 1;
		while (depth > 0) {
			int eventType = xpp.next();
			if (eventType == XmlPullParser.START_TAG) {
				depth++;
			} else if (eventType == XmlPullParser.END_TAG) {
				depth--;
			}
		}
	}

	/* Parse field and set value. */
	private final void _parseField(String name, String value,
			DriverLicense license) {
		// Unknown field names are ignored; text fields fall back to an empty string when value is
		// null.
		if ("Address1".equals(name)) {
			license.setAddress1(value == null ? "" : value);
		} else if ("Address2".equals(name)) {
			license.setAddress2(value == null ? "" : value);
		} else if ("City".equals(name)) {
			license.setCity(value == null ? "" : value);
		} else if ("ClassificationCode".equals(name)) {
			license.setClassificationCode(value == null ? "" : value);
		} else if ("Country".equals(name)) {
			license.setCountry(value == null ? "" : value);
		} else if ("CountryCode".equals(name)) {
			license.setCountryCode(value == null ? "" : value);
		} else if ("EndorsementsCode".equals(name)) {
			license.setEndorsementsCode(value == null ? "" : value);
		} else if ("EyeColor".equals(name)) {
			license.setEyeColor(value == null ? "" : value);
		} else if ("FirstName".equals(name)) {
			license.setFirstName(value == null ? "" : value);
		} else if ("FullName".equals(name)) {
			license.setFullName(value == null ? "" : value);
		} else if ("Gender".equals(name)) {
			license.setGender(value == null ? "" : value);
		} else if ("HairColor".equals(name)) {
			license.setHairColor(value == null ? "" : value);
		} else if ("Height".equals(name)) {
			license.setHeight(value == null ? "" : value);
		} else if ("IIN".equals(name)) {
			license.setIIN(value == null ? "" : value);
		} else if ("IssuedBy".equals(name)) {
			license.setIssuedBy(value == null ? "" : value);
		} else if ("JurisdictionCode".equals(name)) {
			license.setJurisdictionCode(value == null ? "" : value);
		} else if ("LastName".equals(name)) {
			license.setLastName(value == null ? "" : value);
		} else if ("LicenseNumber".equals(name)) {
			license.setLicenseNumber(value == null ? "" : value);
		} else if ("MiddleName".equals(name)) {
			license.setMiddleName(value == null ? "" : value);
		} else if ("NamePrefix".equals(name)) {
			license.setNamePrefix(value == null ? "" : value);
		} else if ("NameSuffix".equals(name)) {
			license.setNameSuffix(value == null ? "" : value);
		} else if ("PostalCode".equals(name)) {
			license.setPostalCode(value == null ? "" : value);
		} else if ("Race".equals(name)) {
			license.setRace(value == null ? "" : value);
		} else if ("RestrictionCode".equals(name)) {
			license.setRestrictionCode(value == null ? "" : value);
		} else if ("WeightKG".equals(name)) {
			license.setWeightKG(value == null ? "" : value);
		} else if ("WeightLBS".equals(name)) {
			license.setWeightLBS(value == null ? "" : value);
		} else if ("Birthdate".equals(name)) {
			// A date field is set only when its text is non-empty; text that doesn't match
			// _date_format is printed and the date stays unset, so a bad date doesn't fail the
			// whole parse.
			if (value != null && value.length() > 0)
				try {
					license.setBirthdate(_date_format.parse(value));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		} else if ("ExpirationDate".equals(name)) {
			if (value != null && value.length() > 0)
				try {
					license.setExpirationDate(_date_format.parse(value));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		} else if ("IssueDate".equals(name)) {
			if (value != null && value.length() > 0)
				try {
					license.setIssueDate(_date_format.parse(value));
				} catch (ParseException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Return the SOAP Action.
	 * 
	 * @return SOAP Action.
	 */
	public static String getAction() {
		// The factory passes this value to SOAPHttpTransport as the SOAPAction.
		return _SOAP_ACTION;
	}

	/**
	 * Return the default endpoint.
	 * 
	 * @return Web service endpoint.
	 */
	public static String getDefaultEndpoint() {
		// Used by the factory overloads that take no endpoint.
		return _LOCATION;
	}
}
