/*
 * Checked exception whose only content is the message given to its constructor.
 */
package net.wellenix.components.android.camerareader;

public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException(String message) {
        super(message);
    }
}
