/*
 * Checked exception holding just a caller-supplied message, with no extra fields or behaviour.
 */
package net.wellenix.components.android.camerareader;

public class InvalidCameraAccessException extends Exception {
    public InvalidCameraAccessException(String message) {
        super(message);
    }
}
