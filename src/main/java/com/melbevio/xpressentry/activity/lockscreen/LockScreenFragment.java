/*
 * Offers one of two unlock paths, chosen by whether a lock screen password is configured: a
 * password field with an unlock button, or a swipe seek bar. Both paths end the same way. They
 * clear the shared XPressEntry.g_lockscreenLocked flag, start StartupActivity and finish the
 * hosting activity. onCreateView calls init before choosing a panel, because init fills the panel
 * fields that the choice then shows or hides.
 */
package com.melbevio.xpressentry.activity.lockscreen;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.ShowHidePasswordEditText;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPEPasswordValidator;

/**
 * A class extending {@link Fragment} to represent simple lock screen
 */
public class LockScreenFragment extends Fragment {

    public static final String TAG = "LockScreenFragment";
    private SeekBar customSeekbar;
    private View pswUnlock, swipeUnlock;
    private ShowHidePasswordEditText etInputPassword;
    private Button btnUnlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_screen, container, false);
        init(view);

        // A non-empty return means a password is required. The same call runs again on each unlock
        // tap, so the value compared there is the one current at that moment.
        if (!TextUtils.isEmpty(XPEPasswordValidator.getInstance().checkIfPasswordNeeded(Mode.MODE_LOCKSCREEN, getActivity()))) {
            pswUnlock.setVisibility(View.VISIBLE);
            swipeUnlock.setVisibility(View.GONE);
        } else {
            // With no password, the lock flag is cleared here, when the view is built, not when
            // the swipe completes.
            XPressEntry.g_lockscreenLocked = false;
            pswUnlock.setVisibility(View.GONE);
            swipeUnlock.setVisibility(View.VISIBLE);
        }

        return view;
    }


    private void init(View view) {

        pswUnlock = view.findViewById(R.id.ll_psw_unlock);

        customSeekbar = (SeekBar) view.findViewById(R.id.customSeekbar);


        customSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only an exact progress of 100 unlocks, whether the user drags the bar there or
                // the release animation does; fromUser is not checked.
                if (progress == 100) {
                    XPressEntry.g_lockscreenLocked = false;
                    // Launches StartupActivity from the host activity and then finishes that
                    // activity, so the lock screen is removed from the back stack.
                    getActivity().startActivity(new Intent(getContext(), StartupActivity.class));
                    getActivity().finish();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Letting go below 55 animates back to 0 and at or above 55 animates to 100, which fires
                // onProgressChanged and unlocks.
                if (seekBar.getProgress() < 55) {
                    // Each release builds a new 500 ms animator on the SeekBar's progress
                    // property, easing out as it nears the target.
                    ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", 0);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                } else {
                    ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "progress", 100);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            }

        });

        swipeUnlock = view.findViewById(R.id.ll_swipe_unlock);
        etInputPassword = (ShowHidePasswordEditText) view.findViewById(R.id.etInputPassword);
        btnUnlock = (Button) view.findViewById(R.id.btnUnlock);
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPassword = etInputPassword.getText().toString();
                String password = XPEPasswordValidator.getInstance().checkIfPasswordNeeded(Mode.MODE_LOCKSCREEN, getActivity());

                // Empty input is rejected first with its own message, so an empty entry never
                // reaches the comparison.
                if (TextUtils.isEmpty(inputPassword)) {
                    Toast.makeText(getActivity(), R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Exact, case-sensitive comparison with the configured password; if that lookup
                // returns null, equals is false and the incorrect-password message shows.
                if (!inputPassword.equals(password)) {
                    Toast.makeText(getActivity(), R.string.incorrect_Password, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    XPressEntry.g_lockscreenLocked = false;
                    startActivity(new Intent(getContext(), StartupActivity.class));
                    getActivity().finish();

                }
            }
        });

    }
}
