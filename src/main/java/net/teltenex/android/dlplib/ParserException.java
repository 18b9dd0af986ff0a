package net.teltenex.android.dlplib;

/**
 * Failure of a driver licence parse: the service's error message, or a wrapped cause.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
