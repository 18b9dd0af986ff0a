/*
 * Shows one message from intent extras. In yes/no mode it hands the choice to the
 * XPEPanicAlertHelper singleton: Yes sends the request and No resets the sent count. Every button
 * finishes the activity.
 */
package com.melbevio.xpressentry.util;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbevio.xpressentry.R;

/**
 * Dialog-styled screen for the panic alert messages of XPEPanicAlertHelper: extras "title" and
 * "message". With "yes_no_buttons", Yes sends the panic alert (extras "vibrate_on_trigger",
 * "confirm_after_sending") and No takes back the count of the declined alert; otherwise one OK
 * button closes it.
 */
public class AlertDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);
        // A touch outside must not close it, so the alert can only be left through a button and
        // No's reset is never bypassed.
        setFinishOnTouchOutside(false);
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.tv_alert_message)).setText(getIntent().getStringExtra("message"));

        Button btnYes = findViewById(R.id.btn_alert_yes);
        Button btnNo = findViewById(R.id.btn_alert_no);
        // The default is false, so an intent without this extra gets the single OK button.
        if (getIntent().getBooleanExtra("yes_no_buttons", false)) {
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both flags are read from the intent at click time and passed on unchanged,
                    // and each defaults to false.
                    XPEPanicAlertHelper.getInstance(AlertDialogActivity.this).sendPanicAlertRequest(
                            getIntent().getBooleanExtra("vibrate_on_trigger", false),
                            getIntent().getBooleanExtra("confirm_after_sending", false));
                    finish();
                }
            });
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XPEPanicAlertHelper helper = XPEPanicAlertHelper.getInstance(AlertDialogActivity.this);
                    // The count is reset only when at least one alert was counted, so a count of 0
                    // leaves the helper untouched.
                    if (helper.m_iPanicSentCount > 0) {
                        helper.resetPanicSentCount();
                    }
                    finish();
                }
            });
        } else {
            // GONE rather than INVISIBLE, so the layout also frees the space the No button took.
            btnNo.setVisibility(View.GONE);
            btnYes.setText(R.string.button_ok);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
