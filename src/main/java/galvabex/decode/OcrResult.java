/*
 * Holds the outcome of one recognition pass: the cropped bitmap that was recognized, the
 * full-screen bitmap, the recognized text, any error message, the elapsed milliseconds and the
 * framing rectangle. Both constructors stamp the current time in milliseconds, which setTimestamp
 * can replace later.
 */
package galvabex.decode;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class OcrResult {
    private Bitmap bitmap;
    private String text;
    private String errorText;
    /**
     * Milliseconds spent on the recognition work, as measured by the task that fills this result.
     */
    private long recognitionTimeRequired;
    private long timestamp;
    private Bitmap actualBitmap;
    private Rect framingRect;

    public Rect getFramingRect() {
        return framingRect;
    }

    public void setFramingRect(Rect framingRect) {
        this.framingRect = framingRect;
    }

    /**
     * Leaves framingRect null; it must be set separately.
     */
    public OcrResult(Bitmap bitmap, Bitmap actualBitmap, String text, String errorText, long recognitionTimeRequired) {
        this.bitmap = bitmap;
        this.actualBitmap = actualBitmap;
        this.text = text;
        this.errorText = errorText;
        this.recognitionTimeRequired = recognitionTimeRequired;
        this.timestamp = System.currentTimeMillis();
    }

    public OcrResult() {
        this.timestamp = System.currentTimeMillis();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Bitmap getActualBitmap() {
        return actualBitmap;
    }

    public String getText() {
        return text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRecognitionTimeRequired(long recognitionTimeRequired) {
        this.recognitionTimeRequired = recognitionTimeRequired;
    }

    public long getRecognitionTimeRequired() {
        return recognitionTimeRequired;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setActualBitmap(Bitmap actualBitmap) {
        this.actualBitmap = actualBitmap;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    @Override
    public String toString() {
        // Text "AB12" with 350 ms gives "AB12 350 " followed by the timestamp, and null text
        // prints as "null".
        return text + " " + recognitionTimeRequired + " " + timestamp;
    }
}
