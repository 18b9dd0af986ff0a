/*
 * Reads OCR settings from the XPressEntry singleton: whether only the first recognized line is
 * used, and a check of recognized text against the configured character regex.
 */
package galvabex.settings;

import android.content.Context;

import com.melbevio.xpressentry.classes.XPressEntry;

public class OcrValidations {

    private OcrValidations() {
    }

    private static OcrValidations ocrValidations;

    public static OcrValidations getInstance() {
        if (ocrValidations == null) {
            ocrValidations = new OcrValidations();
        }
        return ocrValidations;
    }

    public static boolean isSingleLine(Context context) {
        return XPressEntry.getInstance().isReadOcrSingleLine();
    }

    public boolean validateOcrResult(Context context, String ocrResult) {
        String regex = XPressEntry.getInstance().getOcrCharacterTypeRegex();
        // A regex such as "[A-Z0-9]" becomes "[A-Z0-9]+$"; matches needs the whole string to
        // match, so "AB12" passes and "AB-12" fails.
        return ocrResult.matches(regex.endsWith("+$") ? regex : String.format("%s+$", regex));
    }

}
