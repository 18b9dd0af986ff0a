package net.wellenix.components.mrzocr;

/**
 * Failure of the MRZ reader: its setup, its licence key or an image it was given. Thrown by
 * DocumentReader and by its native engine.
 */
public class DocumentReaderException extends Exception {
    public DocumentReaderException(String message) {
        super(message);
    }
}
