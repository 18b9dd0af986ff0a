package net.teltenex.android.dlplib;

/**
 * Exception which throws when a problem arises during interaction with the web service.
 * 
 * 
 */
public class TransportException extends ParserException {

    /**
     * Keep this value unchanged so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -1876079449090107960L;

    /**
     * Wraps a cause with no message of its own; used for IO and HTTP protocol failures.
     */
    public TransportException(Exception e) {
        super(e);

    }

    /**
     * Creates new instance with specified message.
     * @param message Text of the error message. 
     */
    public TransportException(String message) {
        super(message);
    }

    /**
     * Creates new instance with specified message.
     * @param message Text of the error message. 
     * @param e Optional internal exception.
     */
    public TransportException(String message, Exception e) {
        super(message, e);
    }
}
