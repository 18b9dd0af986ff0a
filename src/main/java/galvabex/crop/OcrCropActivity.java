/*
 * Shows a captured image with a movable crop window next to the text recognized from it, lets the
 * user correct that text, and returns a badge string to the caller. onCreate takes the first text
 * and crop rectangle from the intent and the image from the cache file "xpe_ocr", then shows the
 * text through displayOcrResult. Moving the crop window schedules a delayed recognition of the
 * cropped bitmap in OcrDecodeAsyncTask, whose result goes back through displayOcrResult. Each text
 * change reruns setupFilters and setupBadge, which show the configured filter, prefix and postfix
 * and build the final badge from them. Accept, close and retake each end the activity through
 * returnResult with their own result code.
 */
package galvabex.crop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import galvabex.assit.BeepManager;
import galvabex.decode.OcrResult;
import galvabex.settings.OcrValidations;
import galvabex.view.AutoFitEditText;

public class OcrCropActivity extends Activity {
    CropImageView cropImageView;
    AutoFitEditText etResultView;
    LinearLayout llFilters;
    LinearLayout llFinalBadge;
    TextView tvFilterType;
    TextView tvPrefix;
    TextView tvPostfix;
    TextView tvFinalBadge;
    ImageButton btnAccept;
    private BeepManager beepManager;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * True while a delayed recognition is waiting to run, so crop changes made during the delay
     * schedule nothing more; the posted runnable clears it.
     */
    boolean boolOCR = false;

    /**
     * Kept so that onDestroy and the progress dialog's cancel listener can cancel the running
     * decode.
     */
    private AsyncTask<Void, Void, OcrResult> ocrDecodeAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_crop);
        beepManager = new BeepManager(this, true, true);
        beepManager.updatePrefs();

        etResultView = findViewById(R.id.etResultView);
        cropImageView = findViewById(R.id.cropImageView);
        llFilters = findViewById(R.id.llFilters);
        llFinalBadge = findViewById(R.id.llFinalBadge);
        tvFilterType = findViewById(R.id.tvFilterType);
        tvPrefix = findViewById(R.id.tvPrefix);
        tvPostfix = findViewById(R.id.tvPostfix);
        tvFinalBadge = findViewById(R.id.tvFinalBadge);
        btnAccept = findViewById(R.id.btnAccept);

        ImageButton btnRetake = findViewById(R.id.btnRetake);
        ImageButton btnZoomIn = findViewById(R.id.btnZoomIn);
        ImageButton btnZoomOut = findViewById(R.id.btnZoomOut);
        ImageButton btnClose = findViewById(R.id.btnClose);

        // The field is set up before displayOcrResult below puts the first text into it.
        initAutoFitEditText();
        try {
            String ocrText = getIntent().getStringExtra("ocr_text");
            Rect ocrRect = getIntent().getParcelableExtra("ocr_rect");

            displayOcrResult(ocrText);

            // The image comes from a file in the app cache directory, not from the intent; only
            // the text and crop rectangle are extras.
            File directory = getBaseContext().getCacheDir();
            File file = new File(directory, "xpe_ocr");
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inStream);
            if (bitmap != null) {
                cropImageView.setImageBitmap(bitmap);
                // The crop rectangle is applied only after the bitmap is set, so it is placed on
                // the loaded image.
                cropImageView.setCropRect(ocrRect);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            showErrorText(getString(R.string.ocr_failed_please_try_again));
        }

        cropImageView.setOnCropWindowChangedListener(new CropImageView.OnSetCropWindowChangeListener() {
            @Override
            public void onCropWindowChanged() {
                // Called on every change of the crop window, but doOcrWithDelay drops calls while
                // one is pending, so dragging runs at most one recognition per delay.
                doOcrWithDelay();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult(Activity.RESULT_CANCELED, null);
            }
        });

        btnZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomIn();
            }
        });

        btnZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.setZoomOut();
            }
        });

        btnRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A separate result code lets the caller tell retake apart from close, which sends
                // RESULT_CANCELED; neither sends text.
                returnResult(Activity.RESULT_FIRST_USER, null);
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The badge row is visible exactly when setupBadge found a regex, prefix or
                // postfix configured. In that case the decorated badge is returned rather than the
                // raw field; e.g. prefix "A", postfix "9" and field "123" return "A1239". The
                // invalid_badge placeholder is refused, compared ignoring case.
                if (llFinalBadge.getVisibility() == View.VISIBLE) {
                    String badgeNumber = tvFinalBadge.getText().toString();
                    if (!TextUtils.isEmpty(badgeNumber)) {
                        if (!badgeNumber.equalsIgnoreCase(getString(R.string.invalid_badge)))
                            returnResult(Activity.RESULT_OK, badgeNumber);
                        else
                            showErrorText(getString(R.string.invalid_badge));
                    } else {
                        showErrorText(getString(R.string.invalid_badge));
                    }
                } else {
                    // With no filters configured, the trimmed field text is returned, so text made
                    // only of spaces counts as empty.
                    String badge = etResultView.getText().toString().trim();

                    if (!badge.isEmpty()) {
                        returnResult(Activity.RESULT_OK, badge);
                    } else {
                        showErrorText(getString(R.string.error_no_text_found_please_retake));
                    }
                }
            }
        });

        etResultView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit rebuilds the filter labels and the badge from the whole new text,
                // keeping the badge in step with what the user types.
                if (!s.equals("")) {
                    setupFilters();
                    setupBadge(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void displayOcrResult(String ocrText) {
        // With a character-type regex configured, the recognized text is reduced by
        // getRegexFilteredData before it is shown; otherwise it is shown unchanged.
        String regex = XPressEntry.getInstance().getOcrCharacterTypeRegex();
        if (!TextUtils.isEmpty(regex)) {
            String badge;
            badge = XPressEntry.getInstance().getRegexFilteredData(ocrText, regex);
            etResultView.setText(badge);
        } else {
            etResultView.setText(ocrText);
        }
        // Puts the cursor after the last character so that typing adds to the recognized text.
        etResultView.setSelection(etResultView.length());
        // setText above has already fired the text watcher. This call runs last, and decides the
        // badge from the filtered text now in the field, as the watcher did.
        setupFilters();
        setupBadge(etResultView.getText().toString());
    }

    private void doOcrWithDelay() {
        if (boolOCR)
            return;
        // Set before posting; the runnable clears it right after detectTextFromImage has started
        // the task, so a new delay can be scheduled while a decode is still running.
        boolOCR = true;
        /* Create runnable for postDelayed */
        mRunnable = new Runnable() {
            @Override
            public void run() {
                detectTextFromImage();
                boolOCR = false;
            }
        };

        /* Run OCR after 2 seconds */
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 2000);
    }

    private void detectTextFromImage() {
        try {
            // The cropped bitmap is taken before the field is cleared, so a failed crop leaves the
            // old text in place and ends in the catch's toast.
            Bitmap bitmap = cropImageView.getCroppedImage();
            etResultView.setText(null);
            playBeepSoundAndVibrate();
            // execute returns the started task, which is stored so it can be cancelled later.
            ocrDecodeAsyncTask = new OcrDecodeAsyncTask(this, bitmap).execute();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorText(getString(R.string.ocr_failed_please_try_again));
        }
    }

    /**
     * Runs on the decode task's worker thread. Builds a recognizer per call and returns an
     * OcrResult holding the bitmap and the chosen text, or null when nothing is found or
     * recognition fails, after showing a toast.
     */
    private OcrResult getOcrResult(Context context, Bitmap bitmap) {
        OcrResult ocrResult = new OcrResult();
        try {
            TextRecognizer textRecognizer = new TextRecognizer.Builder(this).build();
            // With no usable recognizer or no bitmap, this takes the else branch: toast and null.
            if (textRecognizer.isOperational() && bitmap != null) {
                Frame imageFrame = new Frame.Builder()
                        .setBitmap(bitmap)
                        .build();
                String blocks = "";
                String lines = "";
                String words = "";
                String singleLineText = "";
                SparseArray<TextBlock> items = textRecognizer.detect(imageFrame);
                // Blocks are read in SparseArray index order and joined with newlines, with none
                // after the last; e.g. blocks "AB" and "CD" give "AB\nCD". singleLineText is the
                // first line of the first block only.
                for (int i = 0; i < items.size(); i++) {
                    TextBlock item = items.valueAt(i);
                    blocks = blocks + item.getValue();
                    if (i == 0 && item.getComponents().size() > 0)
                        singleLineText = item.getComponents().get(0).getValue();
                    if (i != items.size() - 1)
                        blocks = blocks + "\n";
                    // lines collects every line followed by a newline, and words every word
                    // followed by ", ".
                    for (Text line : item.getComponents()) {
                        lines = lines + line.getValue() + "\n";
                        for (Text element : line.getComponents())
                            words = words + element.getValue() + ", ";
                    }
                }

                // An empty detection returns null after the loop has added nothing.
                if (items.size() == 0) {
                    showErrorText(context.getString(R.string.ocr_scan_failed_nothing_to_scan));
                    textRecognizer.release();
                    return null;
                }

                // The single-line setting picks only the first line of the first block; otherwise
                // all blocks are joined.
                String ocrResultText = OcrValidations.isSingleLine(this) ? singleLineText : blocks;
                ocrResult.setBitmap(bitmap);
                ocrResult.setText(ocrResultText);
                textRecognizer.release();
                return ocrResult;
            } else {
                showErrorText(context.getString(R.string.ocr_failed_please_try_again));
                textRecognizer.release();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorText(context.getString(R.string.ocr_failed_please_try_again));
        }

        return null;
    }

    private void showErrorText(final String message) {
        // getOcrResult calls this from the decode task's background thread, where no toast can be made.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(OcrCropActivity.this, message, Toast.LENGTH_SHORT);
                // Toasts appear at the top of the screen, offset 0,0.
                toast.setGravity(android.view.Gravity.TOP, 0, 0);
                toast.show();
            }
        });
    }

    public void playBeepSoundAndVibrate() {
        beepManager.playBeepSoundAndVibrate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        beepManager.close();
    }

    private void returnResult(int resultCode, String result) {
        // The "SCAN_RESULT" extra is always set, holding null for close and retake.
        Intent intent = new Intent()
                .putExtra("SCAN_RESULT", result);
        setResult(resultCode, intent);
        finish();
    }

    public void initAutoFitEditText() {
        // A Done action with a plain text class; setRawInputType changes the keyboard type without
        // replacing the field's other input settings.
        etResultView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etResultView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        try {
            etResultView.setEnabled(true);
            etResultView.setFocusableInTouchMode(true);
            etResultView.setFocusable(true);
            etResultView.setEnableSizeCache(false);
            etResultView.setMinTextSize(60.0F);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the three labels and their container first, so a setting that has since been cleared
     * is not left on screen; onResume calls this again each time the activity returns.
     */
    private void setupFilters() {
        tvFilterType.setVisibility(View.GONE);
        tvPrefix.setVisibility(View.GONE);
        tvPostfix.setVisibility(View.GONE);

        llFilters.setVisibility(View.GONE);

        String regex = XPressEntry.getInstance().getOcrCharacterTypeRegex();
        String prefix = XPressEntry.getInstance().getOcrPrefix();
        String postfix = XPressEntry.getInstance().getOcrPostfix();

        if (!TextUtils.isEmpty(regex)) {
            tvFilterType.setText(getString(R.string.filter_) + " " + regex);
            tvFilterType.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(prefix)) {
            tvPrefix.setText(getString(R.string.prefix_) + " " + prefix);
            tvPrefix.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(postfix)) {
            tvPostfix.setText(getString(R.string.postfix_) + " " + postfix);
            tvPostfix.setVisibility(View.VISIBLE);
        }

        // The container is shown only when at least one label was made visible above.
        if (tvFilterType.getVisibility() == View.GONE && tvPrefix.getVisibility() == View.GONE && tvPostfix.getVisibility() == View.GONE)
            llFilters.setVisibility(View.GONE);
        else
            llFilters.setVisibility(View.VISIBLE);
    }

    /**
     * There are three cases. With a regex, validateOcrResult decides: valid text gets the prefix
     * and postfix, invalid text shows the invalid_badge placeholder that Accept refuses. Without a
     * regex, the row appears only when a prefix or postfix is set; e.g. prefix "ID-" and text "42"
     * give "ID-42".
     */
    private void setupBadge(String text) {
        llFinalBadge.setVisibility(View.GONE);

        String regex = XPressEntry.getInstance().getOcrCharacterTypeRegex();
        String prefix = XPressEntry.getInstance().getOcrPrefix();
        String postfix = XPressEntry.getInstance().getOcrPostfix();

        if (!TextUtils.isEmpty(regex)) {
            if (OcrValidations.getInstance().validateOcrResult(this, text))
                setFinalBadge(text, prefix, postfix);
            else {
                tvFinalBadge.setText(getString(R.string.invalid_badge));
                llFinalBadge.setVisibility(View.VISIBLE);
            }
        } else {
            if (TextUtils.isEmpty(prefix) && TextUtils.isEmpty(postfix))
                llFinalBadge.setVisibility(View.GONE);
            else
                setFinalBadge(text, prefix, postfix);
        }
    }

    private void setFinalBadge(String text, String prefix, String postfix) {
        // The postfix is appended before the prefix is prepended. Each one is added only when it
        // is not empty, so text "7" with only postfix "X" gives "7X".
        if (!TextUtils.isEmpty(postfix))
            text = text + postfix;
        if (!TextUtils.isEmpty(prefix))
            text = prefix + text;

        tvFinalBadge.setText(text);
        llFinalBadge.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupFilters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a waiting runnable so no recognition starts after the activity is gone.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);

        // Only a task still in RUNNING status is cancelled; cancel(true) also interrupts its
        // worker thread.
        if (ocrDecodeAsyncTask != null &&
                ocrDecodeAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            ocrDecodeAsyncTask.cancel(true);
        }
    }

    /**
     * An inner class, so it calls the activity's getOcrResult, displayOcrResult and showErrorText,
     * and reads its ocrDecodeAsyncTask field.
     */
    class OcrDecodeAsyncTask extends AsyncTask<Void, Void, OcrResult> {
        private final Context context;
        private final Bitmap bitmap;
        private ProgressDialog indeterminateDialog;

        OcrDecodeAsyncTask(@NonNull Context context, @NonNull Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog can be cancelled, which cancels the task through the activity's field.
            // The listener reads that field only when the user cancels, by which time execute has
            // returned and the field holds this task.
            indeterminateDialog = new ProgressDialog(context, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
            indeterminateDialog.setMessage(context.getString(R.string.processing));
            indeterminateDialog.setCancelable(true);
            indeterminateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ocrDecodeAsyncTask.cancel(true);
                }
            });

            if (indeterminateDialog != null)
                indeterminateDialog.show();
        }

        @Override
        protected void onCancelled() {
            showErrorText(context.getString(R.string.ocr_scan_cancelled));
            super.onCancelled();
        }

        @Override
        protected OcrResult doInBackground(Void... voids) {
            // Runs on the worker thread; a null result means recognition failed or found nothing.
            return getOcrResult(context, bitmap);
        }

        @Override
        protected void onPostExecute(OcrResult result) {
            super.onPostExecute(result);

            // The dialog is dismissed first, so it is not left on screen whether or not a result
            // came back.
            if (indeterminateDialog != null)
                indeterminateDialog.dismiss();

            if (result != null) {
                // The new text passes through the same regex filter and badge rebuild as the first
                // text from the intent.
                displayOcrResult(result.getText());
            } else {
                showErrorText(context.getString(R.string.ocr_failed_please_try_again));
            }
        }
    }
}
