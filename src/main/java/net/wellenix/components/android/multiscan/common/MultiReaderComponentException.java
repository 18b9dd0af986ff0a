/*
 * Checked exception that components throw from construction or image processing; its constructors
 * mirror Exception's, so a lower-level error can be wrapped as the cause.
 */
package net.wellenix.components.android.multiscan.common;

public class MultiReaderComponentException extends Exception {
    public MultiReaderComponentException(String detailMessage) {
        super(detailMessage);
    }

    public MultiReaderComponentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MultiReaderComponentException(Throwable throwable) {
        super(throwable);
    }
}
