package com.bribetra.idkit;

/**
 * Error of the IDKit wrapper: the native error code with its message, or a wrapped failure of a
 * call (code -1).
 */
public class IDKitException extends Exception {

    private final int errorCode;

    public IDKitException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public IDKitException(Throwable cause) {
        super(cause);
        this.errorCode = -1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
