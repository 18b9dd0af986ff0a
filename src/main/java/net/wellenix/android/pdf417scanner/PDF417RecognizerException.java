/*
 * Checked exception that carries an integer error code beside its message or cause, so callers can
 * read getErrorCode to tell failure kinds apart.
 */
package net.wellenix.android.pdf417scanner;

public class PDF417RecognizerException extends Exception {

    /**
     * Codes 1 to 5 are distinct so each license failure kind can be told apart.
     */
    public static int ERR_INVALID_KEY_FORMAT = 1;
    public static int ERR_INVALID_KEY = 2;
    public static int ERR_INVALID_PRODUCT = 3;
    public static int ERR_INVALID_PACKAGE = 4;
    public static int ERR_EXPIRED = 5;

    private final int errorCode;

    public PDF417RecognizerException(int error, String message) {
        super(message);
        errorCode = error;
    }

    public PDF417RecognizerException(int error, Throwable cause) {
        super(cause);
        errorCode = error;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
