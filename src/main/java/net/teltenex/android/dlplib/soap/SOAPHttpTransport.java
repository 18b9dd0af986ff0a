/*
 * Sends a SOAP request string by HTTP POST and returns the response body as text. The constructor
 * checks the endpoint and action once and stores them: the endpoint as a URI, the action wrapped
 * in quotes. Each call builds a fresh HTTP client, posts the request as UTF-8 XML and hands a 200
 * response to _readResponse, which drains the body into a string. I/O failures, protocol failures
 * and non-200 statuses all surface as TransportException.
 */
package net.teltenex.android.dlplib.soap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import net.teltenex.android.dlplib.ITransport;
import net.teltenex.android.dlplib.TransportException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implementation of the ITransport interface.
 * 
 * 
 */
public class SOAPHttpTransport implements ITransport {

	private final String _action;
	private final URI _endpoint;
	private static final String _CONTENT_TYPE = "text/xml";
	private static final String _ENCODING = "utf-8";

	/**
	 * Create the transport instance.
	 * 
	 * @param action
	 *            SOAP Action.
	 * @param endpoint
	 *            Endpoint.
	 * @throws TransportException
	 */
	public SOAPHttpTransport(String endpoint, String action)
			throws TransportException {
		if (action == null)
			throw new NullPointerException("Parameter 'action' can't be null.");
		if (endpoint == null)
			throw new NullPointerException(
					"Parameter 'endpoint' can't be null.");
		// The SOAPAction header value is sent wrapped in double quotes, so an action a/b is sent
		// as "a/b".
		_action = String.format("\"%s\"", action);
		try {
			// Parsing the endpoint here makes a malformed address fail at construction with
			// TransportException, not on the first call.
			_endpoint = new URI(endpoint);
		} catch (URISyntaxException e) {
			throw new TransportException("Invalid service endpoint.", e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public String call(String request) throws TransportException {
		if (request == null)
			throw new NullPointerException("Parameter 'request' can't be null.");
		// A new client is made for each call, and its connection manager is shut down in the
		// finally block, so no connection is kept between calls.
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost();
			post.setURI(_endpoint);
			post.addHeader("SOAPAction", _action);
			post.addHeader("Accept",
					String.format("%s, multipart/related", _CONTENT_TYPE));
			// Prepare the entity object.
			StringEntity entity = new StringEntity(request, _ENCODING);
			entity.setContentType(String.format("%s; charset=%s", _CONTENT_TYPE,
					_ENCODING));
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			// Any status other than 200 is reported with only the reason phrase from the status
			// line; the body of such a response is not read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new TransportException(response.getStatusLine()
						.getReasonPhrase());
			} else {
				// The body is read fully here, inside the try, so it is consumed before the
				// finally block shuts the connection manager down.
				return _readResponse(response);
			}
		} catch (ClientProtocolException e) {
			throw new TransportException(e);
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/* Read the server response. */
	private String _readResponse(HttpResponse response)
			throws TransportException {
		if (response == null)
			throw new TransportException("Invalid server response.");
		if (response.getEntity() == null)
			throw new TransportException("Invalid server response.");
		InputStream content;
		try {
			content = response.getEntity().getContent();
			if (content == null)
				throw new TransportException("Empty server response.");
		} catch (IOException e) {
			throw new TransportException(e);
		}
		try {
			// The body is always decoded as UTF-8, whatever charset the response declares.
			Reader reader = new BufferedReader(new InputStreamReader(content,
					_ENCODING), 1024);
			StringBuilder builder = new StringBuilder(1024);
			char[] buffer = new char[1024];
			int count;
			// Read the response.
			while ((count = reader.read(buffer)) != -1) {
				// Appends only the count characters just read, because the last chunk may fill
				// less than the 1024-char buffer.
				builder.append(buffer, 0, count);
			}
			return builder.toString();
		} catch (UnsupportedEncodingException e) {
			throw new TransportException("Unsupported encoding.", e);
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			// Close the stream.
			try {
				// The stream is closed whether reading succeeded or not; a failure to close is
				// only printed and does not replace the result or the earlier exception.
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
