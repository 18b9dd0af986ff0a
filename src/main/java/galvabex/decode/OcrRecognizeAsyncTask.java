/*
 * Runs text recognition on one camera preview frame off the UI thread while a modal progress
 * dialog with a Cancel button is shown. onPreExecute shows the dialog and hides the camera
 * preview. doInBackground turns portrait frame data upright, renders a cropped and a full-screen
 * greyscale bitmap through the activity's camera manager, runs the Play Services text recognizer
 * on the cropped one and fills an OcrResult. onPostExecute dismisses the dialog and posts that
 * result to the activity's handler as a succeeded or failed message. The cancel listener and the
 * background thread both write the ocrResult field.
 */
package galvabex.decode;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.melbevio.xpressentry.R;

import galvabex.activity.CaptureOcrActivity;
import galvabex.settings.OcrValidations;

final class OcrRecognizeAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private CaptureOcrActivity activity;
    private ProgressDialog indeterminateDialog;
    private long timeRequired;
    private byte[] data;
    private int width, height;
    private OcrResult ocrResult;

    /**
     * Reference to this task, assigned in onPreExecute, so the dialog's click listener can cancel
     * it.
     */
    private AsyncTask<Void, Void, Boolean> ocrRecognizeAsyncTask = null;

    OcrRecognizeAsyncTask(CaptureOcrActivity activity, byte[] data, int width, int height) {
        this.activity = activity;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ocrRecognizeAsyncTask = this;
        indeterminateDialog = new ProgressDialog(activity, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
        indeterminateDialog.setMessage(activity.getString(R.string.processing));
        // Back and outside touches cannot close the dialog, so only the Cancel button or
        // onPostExecute ends it.
        indeterminateDialog.setCancelable(false);
        indeterminateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After cancel, AsyncTask does not call onPostExecute, so this listener must post
                // the failure message and restore the preview itself.
                ocrRecognizeAsyncTask.cancel(true);
                Handler handler = activity.getHandler();
                if (handler != null) {
                    ocrResult = new OcrResult();
                    ocrResult.setErrorText(activity.getString(R.string.ocr_scan_cancelled));
                    Message message = Message.obtain(handler, R.id.ocr_decode_failed, ocrResult);
                    message.sendToTarget();
                }
                activity.showCameraPreview(true);
                dialog.dismiss();
            }
        });
        indeterminateDialog.show();

        Window window = indeterminateDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        activity.showCameraPreview(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        String ocrResultText;
        Bitmap bitmap;
        Bitmap bitmapFullScreen;

        // The source buffer is read as width rows of height bytes and written as height rows of
        // width bytes, a 90 degree clockwise turn. With width 2 and height 3, source index 0 (row
        // 0, column 0) lands at index 1, and source index 3 (row 1, column 0) lands at index 0.
        if (this.width < this.height) { // Rotate the frame data by 90 degrees.
            byte[] rotatedData = new byte[data.length];
            for (int y = 0; y < this.width; y++) {
                for (int x = 0; x < this.height; x++)
                    rotatedData[x * this.width + this.width - y - 1] = data[x + y * this.height];
            }
            data = rotatedData;
        }

        // The cropped bitmap is the one recognized; the full-screen one is only stored in the
        // result.
        bitmap = activity.getCameraManager().buildLuminanceSource(data, width, height).renderCroppedGreyscaleBitmap();
        bitmapFullScreen = activity.getCameraManager().buildLuminanceSourceFullScreen(data, width, height).renderCroppedGreyscaleBitmap();

        // In landscape with the display at ROTATION_270, both bitmaps are turned 180 degrees;
        // other rotations keep the frame as rendered.
        if (width > height) {
            if (activity.getCameraManager().getDisplayRotation(activity) == Surface.ROTATION_270) {
                bitmap = rotateBitmap(bitmap, 180);
                bitmapFullScreen = rotateBitmap(bitmapFullScreen, 180);
            }
        }

        // Created before the try so every exit, including the catch, can record error text on it.
        ocrResult = new OcrResult();
        ocrResult.setActualBitmap(bitmapFullScreen);
        ocrResult.setFramingRect(activity.getCameraManager().getFramingRectInPreview());

        try {
            TextRecognizer textRecognizer = new TextRecognizer.Builder(activity).build();
            // The recognizer is not operational when its on-device dependencies are unavailable,
            // for instance while they are still downloading; the task then fails with a retry
            // message.
            if (!textRecognizer.isOperational()) {
                ocrResult.setErrorText(activity.getString(R.string.ocr_failed_please_try_again));
                textRecognizer.release();
                return false;
            }

            if (bitmap != null) {
                SparseArray<TextBlock> items = textRecognizer.detect(new Frame.Builder().setBitmap(bitmap).build());

                String text = "";
                String firstLeaf = "";
                String allLeaves = "";
                String allLeavesWithComma = "";

                // Blocks are taken in SparseArray index order; blocks "AB12" and "CD" give text
                // "AB12\nCD".
                for (int i = 0; i < items.size(); i++) {
                    TextBlock textBlock = items.valueAt(i);

                    text += textBlock.getValue();
                    // A block's components are its lines, so firstLeaf is the first line of the
                    // first block only.
                    if (i == 0 && textBlock.getComponents().size() > 0) { //Get first line value only
                        firstLeaf = textBlock.getComponents().get(0).getValue();
                    }
                    // Newline between blocks but not after the last one.
                    if (i != items.size() - 1) {
                        text += "\n";
                    }

                    for (Text blockComponent : textBlock.getComponents()) {
                        allLeaves += blockComponent.getValue() + "\n";
                        for (Text t : blockComponent.getComponents()) {
                            allLeavesWithComma += t.getValue() + ", ";
                        }
                    }
                }

                // No blocks found still returns true, so the handler gets a succeeded message
                // carrying empty text together with the "nothing to scan" error text.
                if (items.size() == 0) {
                    ocrResult.setErrorText(activity.getString(R.string.ocr_scan_failed_nothing_to_scan));
                    ocrResultText = "";
                    timeRequired = System.currentTimeMillis() - start;
                    ocrResult.setBitmap(bitmap);
                    ocrResult.setText(ocrResultText);
                    ocrResult.setRecognitionTimeRequired(timeRequired);
                    textRecognizer.release();
                    return true;
                }

                // The single-line setting keeps only firstLeaf; otherwise all blocks joined by
                // newlines are used.
                if (OcrValidations.isSingleLine(activity)) {
                    ocrResultText = firstLeaf;
                } else {
                    ocrResultText = text;
                }
            } else {
                ocrResult.setErrorText(activity.getString(R.string.ocr_failed_please_try_again));
                textRecognizer.release();
                return false;
            }

            // Elapsed time covers the whole background run, including rotation and bitmap
            // rendering, not only detection.
            timeRequired = System.currentTimeMillis() - start;
            ocrResult.setBitmap(bitmap);
            ocrResult.setText(ocrResultText);
            ocrResult.setRecognitionTimeRequired(timeRequired);
            textRecognizer.release();
            return true;

        } catch (Exception e) {
            // Any exception ends the task as a failure with the retry message.
            e.printStackTrace();
            ocrResult.setErrorText(activity.getString(R.string.ocr_failed_please_try_again));
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread; when the activity has no handler, the dialog is still dismissed
        // but no message is sent.
        indeterminateDialog.dismiss();
        Handler handler = activity.getHandler();
        if (handler != null) {
            // On success the camera preview stays hidden; on failure it is shown again before the
            // failed message goes out.
            if (result) {
                Message message = Message.obtain(handler, R.id.ocr_decode_succeeded, ocrResult);
                message.sendToTarget();
            } else {
                activity.showCameraPreview(true);
                Message message = Message.obtain(handler, R.id.ocr_decode_failed, ocrResult);
                message.sendToTarget();
            }
        }
    }

    /**
     * original must be non-null; a 180 degree turn keeps the width and height, and filtering is on
     * for the new bitmap.
     */
    private Bitmap rotateBitmap(Bitmap original, float angle) throws NullPointerException {
        Bitmap newBitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        newBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
        return newBitmap;
    }
}
