/*
 * A frame layout showing a server connection icon and an optional queue count badge, both driven
 * by action strings passed to updateStatus. On a disconnect, when the buffer preference is
 * positive and the network is up, it shows a retry state and runs a countdown. When that countdown
 * ends, the icon turns disconnected and the shared XPressEntry.isConnectionCheckTimerCompleted
 * flag is set, so later disconnects show disconnected at once until a connected action clears it.
 * The last action is saved with instance state and replayed on restore to redraw the icon. When
 * custom colors are enabled and nonzero, a tint is applied instead of a drawable being swapped.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;

public class ConnectionStatusView extends FrameLayout {
    /**
     * Key for the parent view's own state inside the Bundle this view saves.
     */
    private static final String SUPER_STATE_KEY = "SUPER_STATE_KEY";
    ImageView ivConnectionStatus;
    TextView tvConnectionCounter;

    /**
     * Tick interval in milliseconds; ticks only set the flags, and nothing is shown per tick.
     */
    private final long COUNTDOWN_INTERVAL = 1000; // 1 sec
    private SharedPreferences prefs;
    /**
     * Built once in init with the buffer time read then, so a later change to the preference does
     * not change the countdown length.
     */
    private CountDownTimer countDownTimer;

    private Drawable connectedImage;
    private Drawable uploadingImage;
    private Drawable disconnectedImage;
    private Drawable connectionRetryImage;
    private Drawable downloadingImage;

    private float counterBottomMargin;
    private float imagePadding;
    /**
     * Last action passed to updateStatus, saved in instance state and replayed on restore.
     */
    private String lastAction = "";
    /**
     * True once the countdown has ticked, cleared by onFinish and stopTimer; startTimer checks it
     * to avoid restarting a running countdown.
     */
    private boolean isRunningTimer = false;
    private boolean isShowCounter = true;
    /**
     * Buffer length in seconds from preferences, multiplied by 1000 for the timer; for example 10
     * gives a 10000 ms countdown.
     */
    private long connectionBufferTime = 0;
    private static final String ACTION = "ACTION";

    public ConnectionStatusView(Context context) {
        super(context);
        init(null);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ConnectionStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the Bundle made by onSaveInstanceState is unpacked; any other state goes straight
        // to the parent.
        if (state instanceof Bundle) {

            final Bundle bundle = (Bundle) state;
            lastAction = bundle.getString(ACTION);
            // Replays the saved action to redraw the icon; a missing key gives null, which
            // updateStatus ignores.
            updateStatus(lastAction);

            final Parcelable superState = bundle.getParcelable(SUPER_STATE_KEY);
            // The parent must get back its own state, not this wrapper bundle.
            state = superState;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {

        final Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
        bundle.putString(ACTION, lastAction);

        return bundle;
    }

    private void init(AttributeSet attrs) {

        if (attrs != null) {
            // Attributes are read by position in the styleable array: 2 is show counter, 1 is
            // image padding and 0 is counter bottom margin. The array must be recycled after
            // reading.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ConnectionStatusView);
            // show counter
            isShowCounter = a.getBoolean(2, true);
            // image padding
            imagePadding  = a.getDimension(1, 0f);
            // counter bottom margin
            counterBottomMargin = a.getDimension(0, 0f);
            a.recycle();
        } else {
            // Without attributes, padding and margin stay 0, so the layout adjustments below are
            // skipped.
            isShowCounter = true;
        }

        // Inflates into this view itself, so the findViewById calls below find the child views.
        inflate(getContext(), R.layout.connection_status_view, this);
        ivConnectionStatus = findViewById(R.id.ivConnectionStatus);
        tvConnectionCounter = findViewById(R.id.tvConnectionCounter);

        // The connected and retry states use the same drawable, so they differ on screen only when
        // custom colors are applied.
        connectedImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow1);
        uploadingImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow2);
        disconnectedImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow3);
        connectionRetryImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow1);
        downloadingImage = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        connectionBufferTime = prefs.getInt("server_offline_display_buffer_time", 0);

        countDownTimer = new CountDownTimer(connectionBufferTime * 1000, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // isRunningTimer becomes true only when the first tick arrives, not at the moment
                // startTimer is called.
                isRunningTimer = true;
                XPressEntry.isConnectionCheckTimerCompleted = false;
            }

            @Override
            public void onFinish() {
                isRunningTimer = false;
                // Marks the buffer as spent across the app, so later disconnect actions go
                // straight to the disconnected state.
                XPressEntry.isConnectionCheckTimerCompleted = true;
                ivConnectionStatus.setImageDrawable(disconnectedImage);
                stopTimer();
            }
        };

        if (isShowCounter) {
            tvConnectionCounter.setVisibility(VISIBLE);
        } else {
            tvConnectionCounter.setVisibility(GONE);
        }

        if (imagePadding > 0) {
            int padding = getDpValue(imagePadding);
            ivConnectionStatus.setPadding(padding, padding, padding, padding);
        }

        if (counterBottomMargin > 0) {
            // The badge becomes 20 by 20 at the bottom end with an end margin of 12; the attribute
            // margin goes through getDpValue like the literal sizes.
            LayoutParams params = new LayoutParams(getDpValue(20f), getDpValue(20f));
            params.gravity = Gravity.END | Gravity.BOTTOM;
            params.setMargins(0,0,getDpValue(12f), getDpValue(counterBottomMargin));
            tvConnectionCounter.setLayoutParams(params);
        }

    }

    /**
     * Scales by display density and rounds to nearest; for example 20 at density 2.625 gives 52.5
     * + 0.5, cast to 53.
     */
    private int getDpValue(float value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    public void updateStatus(String currentAction) {
        // A null action, or a call before the views exist, changes nothing and is not recorded.
        if (currentAction == null || ivConnectionStatus == null)
            return;

        // Clearing first stops a custom tint from an earlier state lingering over the next
        // drawable.
        ivConnectionStatus.clearColorFilter();
        switch (currentAction) {
            case "com.melbevio.xpressentry.action.server_connected":
                setServerConnectedColor();
                // Resets the shared flag so the next disconnect gets a fresh buffer period.
                XPressEntry.isConnectionCheckTimerCompleted = false;
                stopTimer();
                break;
            case "com.melbevio.xpressentry.action.server_disconnected":
                // Read again on each disconnect, so a value of 0 skips the buffer even though the
                // timer was built with the old length.
                int connectionBufferTime = prefs.getInt("server_offline_display_buffer_time", 0);
                if (connectionBufferTime > 0) {
                    // With no network the buffer is skipped, and the early return also leaves
                    // lastAction unchanged.
                    if (!Utils.isNetworkAvailable(getContext())) {
                        setDisconnectedColor();
                        return;
                    } else {
                        if (XPressEntry.isConnectionCheckTimerCompleted) {
                            setDisconnectedColor();
                        } else {
                            // Inside the buffer a retry state is shown; startTimer ignores the
                            // call while a countdown is already ticking.
                            setConnectionRetryColor();
                            startTimer();
                        }
                    }
                } else {
                    setDisconnectedColor();
                }
                break;
            case "com.melbevio.xpressentry.action.status_1_uploading":
                // While connected, the transfer drawable is shown; otherwise the icon follows the
                // countdown state, retry while it runs and disconnected after.
                if (XPressEntry.g_bConnectedToServer) {
                    ivConnectionStatus.setImageDrawable(uploadingImage);
                } else {
                    if (isRunningTimer) {
                        setConnectionRetryColor();
                    } else {
                        setDisconnectedColor();
                    }
                }
                break;
            case "com.melbevio.xpressentry.action.status_3_downloading":
                if (XPressEntry.g_bConnectedToServer) {
                    ivConnectionStatus.setImageDrawable(downloadingImage);
                } else {
                    if (isRunningTimer) {
                        setConnectionRetryColor();
                    } else {
                        setDisconnectedColor();
                    }
                }
                break;
            case "com.melbevio.xpressentry.action.update_queue_counter":
                updateQueueCounter();
                break;
            // When a transfer finishes, the icon falls back to the current connection state.
            case "com.melbevio.xpressentry.action.status_2_uploading_completed":
            case "com.melbevio.xpressentry.action.status_4_downloading_completed":
                checkConnectionAndSetImage();
                break;
        }

        lastAction = currentAction;
    }

    private void setServerConnectedColor() {
        // A stored custom color of 0 counts as unset and falls back to the drawable. A tint colors
        // whatever drawable is already set and does not replace it.
        if (!prefs.getBoolean("use_custom_colors_for_server_connection_Status", false)) {
            ivConnectionStatus.setImageDrawable(connectedImage);
        } else {
            int statusColor = CustomColorRetriever.getServerConnectedColor(prefs);
            if (statusColor != 0) {
                ivConnectionStatus.setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                ivConnectionStatus.setImageDrawable(connectedImage);
            }
        }
    }

    private void setConnectionRetryColor() {
        if (!prefs.getBoolean("use_custom_colors_for_server_connection_Status", false)) {
            ivConnectionStatus.setImageDrawable(connectionRetryImage);
        } else {
            int statusColor = CustomColorRetriever.getServerConnectionRetryColor(prefs);
            if (statusColor != 0) {
                ivConnectionStatus.setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                ivConnectionStatus.setImageDrawable(connectionRetryImage);
            }
        }
    }

    private void setDisconnectedColor() {
        if (!prefs.getBoolean("use_custom_colors_for_server_connection_Status", false)) {
            ivConnectionStatus.setImageDrawable(disconnectedImage);
        } else {
            int statusColor = CustomColorRetriever.getServerDisconnectedColor(prefs);
            if (statusColor != 0) {
                ivConnectionStatus.setColorFilter(statusColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                ivConnectionStatus.setImageDrawable(disconnectedImage);
            }
        }
    }

    private void startTimer() {
        // Without this guard a second disconnect would restart the countdown and lengthen the
        // buffer.
        if (!isRunningTimer && countDownTimer != null) {
            countDownTimer.start();
        }
    }

    /**
     * Cancels the countdown and clears the running flag without changing the icon or the shared
     * completion flag.
     */
    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            isRunningTimer = false;
        }
    }

    private void checkConnectionAndSetImage() {

        if (XPressEntry.g_bConnectedToServer) {
            setServerConnectedColor();
            stopTimer();
        } else {
            // While the buffer runs the retry state is kept; after it ends, or if it never
            // started, the icon shows disconnected.
            if (isRunningTimer) {
                setConnectionRetryColor();
            } else {
                setDisconnectedColor();
            }
        }
    }

    public void updateQueueCounter() {

        // With the counter hidden by attribute, the badge is never updated or shown.
        if (tvConnectionCounter == null || !isShowCounter)
            return;

        // Reads the count from the database on the calling thread; for example 0 hides the badge
        // and 5 shows "5".
        String queueCount = Integer.toString(DatabaseSingleton.get().getQueueCounter());

        if (queueCount.equals("0")) {
            tvConnectionCounter.setVisibility(GONE);
        } else {
            tvConnectionCounter.setVisibility(VISIBLE);
            tvConnectionCounter.setText(queueCount);
        }
    }

    public void changeConnectionStatusImageColor(int color) {
        // This tint stays until the next non-null updateStatus call, which clears filters first.
        ivConnectionStatus.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void changeConnectionStatusImage(Drawable drawable) {
        ivConnectionStatus.setImageDrawable(drawable);
    }
}
