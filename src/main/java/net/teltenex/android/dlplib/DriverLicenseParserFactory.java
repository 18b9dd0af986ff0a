package net.teltenex.android.dlplib;

import net.teltenex.android.dlplib.soap.SOAPHttpTransport;
import net.teltenex.android.dlplib.soap.SOAP_Parser;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains methods to support the creation of parsers.
 * 
 */
public class DriverLicenseParserFactory {

	/**
	 * Create a parser using the default web service endpoint {@link SOAP_Parser#getDefaultEndpoint()} and the terminal identifier -1.
	 * 
	 * @param key
	 *            Contains the key obtained from your account page.
	 * @return Instance of the parser.
	 * @throws ParserException
	 */
	public static IDriverLicenseParser createPaser(String key)
			throws ParserException {
		// Delegates with terminal -1, so requests from this overload send -1 in terminalId.
		return createPaser(key, -1);
	}

	/**
	 * Create a parser using the default web service endpoint {@link SOAP_Parser#getDefaultEndpoint()}.
	 * 
	 * @param key
	 *            Contains the key obtained from your account page.
	 * @param terminal
	 *            Identifier of the used scanner.<br/>
	 *            E.g., if the client controls several scanners, it can use this parameter for identifying the scanner: 1 - scanner on a desk of the first accountant, 2 - side-reader on the main entrance and etc.
	 * @return Instance of the parser.
	 * @throws ParserException
	 */
	public static IDriverLicenseParser createPaser(String key, int terminal)
			throws ParserException {
		return createPaser(key, terminal, SOAP_Parser.getDefaultEndpoint());
	}

	/**
	 * Create the parser.
	 * 
	 * @param key
	 *            Contains the key obtained from your account page.
	 * @param terminal
	 *            Identifier of the used scanner.<br/>
	 *            E.g., if the client controls several scanners, it can use this parameter for identifying the scanner: 1 - scanner on a desk of the first accountant, 2 - side-reader on the main entrance and etc.
	 * @param endpoint
	 *            Web service endpoint.
	 * @return Instance of the parser.
	 * @throws ParserException
	 */
	public static IDriverLicenseParser createPaser(String key, int terminal,
			String endpoint) throws ParserException {
		// Nulls fail fast with NullPointerException, not ParserException, before any transport is
		// built.
		if (key == null)
			throw new NullPointerException("Parameter 'key' can't be null.");
		if (endpoint == null)
			throw new NullPointerException(
					"Parameter 'endpoint' can't be null.");
		// The transport takes the endpoint first and the action second, the reverse of the
		// variable order here.
		String action = SOAP_Parser.getAction();
		// Create the parser.
		return createPaser(key, terminal,
				new SOAPHttpTransport(endpoint, action));

	}

	/**
	 * Create the parser.
	 * 
	 * @param key
	 *            Contains the key obtained from your account page.
	 * @param terminal
	 *            Identifier of the used scanner.<br/>
	 *            E.g., if the client controls several scanners, it can use this parameter for identifying the scanner: 1 - scanner on a desk of the first accountant, 2 - side-reader on the main entrance and etc.
	 * @param transport
	 *            Implementation of the transport component.
	 * @return Instance of the parser.
	 * @throws ParserException
	 */
	public static IDriverLicenseParser createPaser(String key, int terminal,
			ITransport transport) throws ParserException {
		// Checked again because this overload is public and can be called directly with a custom
		// transport.
		if (key == null)
			throw new NullPointerException("Parameter 'key' can't be null.");
		if (transport == null)
			throw new NullPointerException(
					"Parameter 'transport' can't be null.");
		try {
			// Create the parser.
			return new SOAP_Parser(transport, key, terminal);

		} catch (XmlPullParserException e) {
			// Only XML pull parser setup failure is wrapped; the constructor's
			// NullPointerException passes through as is.
			throw new ParserException("Can't create the parser instance.", e);
		}
	}
}
