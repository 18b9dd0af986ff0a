package galvabex.decode;

import galvabex.activity.CaptureOcrActivity;

/**
 * Starts text recognition of one captured frame for the capture screen; the outcome comes back
 * through the screen's handler.
 */
public final class OcrDecoder {

    private OcrDecoder() {
    }

    public static void decode(CaptureOcrActivity activity, byte[] data, int width, int height) {
        new OcrRecognizeAsyncTask(activity, data, width, height).execute();
    }
}
