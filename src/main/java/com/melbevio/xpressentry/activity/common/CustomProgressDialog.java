/*
 * A non-cancelable progress dialog with a title, side text, progress text, an extra text line and
 * a cancel button. Its views are looked up from the layout when the dialog is first created, and
 * the public setters then update their text.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.melbevio.xpressentry.R;

public class CustomProgressDialog extends Dialog {
    private TextView tvProgrssTitle,tvProgressSidetext;
    private TextView tvProgress,tvSPrint;
    public Button btCancle;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_progress);
        // Neither the back key nor an outside touch dismisses it, so only code can close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        initView();

    }

    private void initView() {
        tvProgrssTitle = findViewById(R.id.tv_progrss_title);
        tvProgressSidetext = findViewById(R.id.tv_progress_sidetext);
        tvProgress = findViewById(R.id.tv_progress);
        tvSPrint = findViewById(R.id.tv_sPrint);
        btCancle = findViewById(R.id.btCancle);
    }

    /**
     * The text fields are bound only in onCreate, which runs on the first show(), so these setters
     * need the dialog shown first or they hit null fields.
     */
    public void setMessage(String message) {
        tvProgrssTitle.setText(message);
    }

    public void setProgressText(String content) {
       tvProgressSidetext.setText(content);
    }
    public void setProgress(String progress) {
        tvProgress.setText(progress);
    }
    public void setSPrint(String sPrint) {
        tvSPrint.setText(sPrint);
    }
}
