/*
 * Shows a menu of the modes the device can switch to and starts the chosen one. Each option is
 * hidden when its mode is already running or when its flag in the default shared preferences is
 * off; otherwise a click sets BaseActivity.switchingModes, starts the target activity and calls
 * finishAffinity so the activities of the current task close behind it. Entry/exit, verification,
 * muster, enrollment and freedom first go through XPEPasswordValidator and open only if its
 * callback reports granted, while auto entry/exit, events, multi-user and item modes open at once.
 * Entry/exit, auto and verification all start EntryExitVerifyActivity, so those paths set
 * XPressEntry.g_Mode first to tell it which mode to run.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.checkout.EntryExitItemActivity;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.enroll.EnrollActivity;
import com.melbevio.xpressentry.activity.event.EventActivity;
import com.melbevio.xpressentry.activity.freedom.FreedomActivity;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserEntryActivity;
import com.melbevio.xpressentry.activity.muster.MusterActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.XPEPasswordValidator;

public class OpenSwitchModeFragment extends Fragment {

    /**
     * Captured in onCreate and used for intents and finishAffinity; the click handlers still fetch
     * getActivity() again for the switchingModes cast.
     */
    private Activity activity;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_switchmode, container, false);
        // Must be set before init, which reads every enable flag from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        init(view);
        return view;
    }


    private void init(View view) {

        // Every flag defaults to false, so an option stays hidden until a setting turns it on.
        boolean entry_exit = prefs.getBoolean("enable_entry_exit", false);
        boolean verification = prefs.getBoolean("enable_verification", false);
        boolean enrollment = prefs.getBoolean("enable_enrollment", false);

        View tvEntryExitMode = view.findViewById(R.id.tvEntryExitMode);
        // Hidden in manual entry or exit, but shown in MODE_AUTO_ENTRY_EXIT, so auto mode can
        // switch back to manual entry.
        if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT || !entry_exit)
            tvEntryExitMode.setVisibility(View.GONE);
        else
            tvEntryExitMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password check is keyed on MODE_ENTRY; a denied result leaves the menu
                    // open and nothing changes.
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_ENTRY, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted)
                                openEntryExitMode();
                        }
                    });
                }
            });

        View tvAutoEntryExitMode = view.findViewById(R.id.tvAutoEntryExitMode);
        // Reads its own flag inline; this option has no password check.
        if (XPressEntry.g_Mode == Mode.MODE_AUTO_ENTRY_EXIT || !prefs.getBoolean("enable_auto_entry_exit", false))
            tvAutoEntryExitMode.setVisibility(View.GONE);
        else
            tvAutoEntryExitMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).switchingModes = true;
                    // Set before starting the activity so EntryExitVerifyActivity starts in auto
                    // mode rather than the previous mode.
                    XPressEntry.g_Mode = Mode.MODE_AUTO_ENTRY_EXIT;
                    Intent intent = new Intent(activity, EntryExitVerifyActivity.class);
                    startActivity(intent);
                    // Closes the current activity together with the ones below it in the task, so
                    // Back cannot return to the old mode.
                    activity.finishAffinity();

                }
            });


        View tvVerificationMode = view.findViewById(R.id.tvVerificationMode);
        // Hidden only in verification itself, so it shows from entry, exit or auto modes when
        // enabled.
        if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION || !verification)
            tvVerificationMode.setVisibility(View.GONE);
        else
            tvVerificationMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens only on a granted result; openVerification then sets the global mode.
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_VERIFICATION, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted)
                                openVerification();
                        }
                    });
                }
            });

        View tvMusterMode = view.findViewById(R.id.tvMustermode);
        // Muster uses the "enable_musters" flag and is hidden only while already in muster mode.
        if (XPressEntry.g_Mode == Mode.MODE_MUSTER || !prefs.getBoolean("enable_musters", false))
            tvMusterMode.setVisibility(View.GONE);
        else
            tvMusterMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keyed on MODE_MUSTER; on grant openMusterMode runs without setting g_Mode.
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_MUSTER, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted)
                                openMusterMode();
                        }
                    });
                }
            });

        View tvEnrollMode = view.findViewById(R.id.tvEnrollMode);
        // Hidden while enrolling or when enrollment is disabled.
        if (XPressEntry.g_Mode == Mode.MODE_ENROLLMENT || !enrollment)
            tvEnrollMode.setVisibility(View.GONE);
        else
            tvEnrollMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Password-checked like the other protected modes; denial does nothing.
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_ENROLLMENT, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted)
                                openEnrollment();
                        }
                    });
                }
            });

        View tvEventMode = view.findViewById(R.id.tvEventMode);
        // Events open with no password and without changing g_Mode here.
        if (XPressEntry.g_Mode == Mode.MODE_EVENTS || !prefs.getBoolean("enable_events", false))
            tvEventMode.setVisibility(View.GONE);
        else
            tvEventMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).switchingModes = true;
                    startActivity(new Intent(activity, EventActivity.class));
                    activity.finishAffinity();
                }
            });

        View tvFreedomMode = view.findViewById(R.id.tvFreedomMode);
        // This option's flag is "freedom_access", unlike the "enable_" keys used by the others.
        boolean freedomAccess = prefs.getBoolean("freedom_access", false);
        // Hidden in either freedom direction, so a freedom device cannot reopen freedom from here.
        if (XPressEntry.g_Mode == Mode.MODE_FREEDOM_ENTRY || XPressEntry.g_Mode == Mode.MODE_FREEDOM_EXIT || !freedomAccess)
            tvFreedomMode.setVisibility(View.GONE);
        else
            tvFreedomMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both freedom directions are checked with the MODE_FREEDOM_ENTRY password.
                    XPEPasswordValidator.getInstance().validatePassword(Mode.MODE_FREEDOM_ENTRY, getActivity(), new XPEPasswordValidator.ValidatorCallback() {
                        @Override
                        public void onResult(boolean granted) {
                            if (granted)
                                openFreedom();
                        }
                    });
                }
            });

        View llMultiUserModeEntryExit = view.findViewById(R.id.llMultiUserMode);
        // Hidden in either multi-user direction; opens without a password check.
        if (XPressEntry.g_Mode == Mode.MODE_MULTI_USER_ENTRY || XPressEntry.g_Mode == Mode.MODE_MULTI_USER_EXIT || !prefs.getBoolean("enable_multi_user_entry_exit", false))
            llMultiUserModeEntryExit.setVisibility(View.GONE);
        else
            llMultiUserModeEntryExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).switchingModes = true;
                    startActivity(new Intent(activity, MultiUserEntryActivity.class));
                    activity.finishAffinity();
                }
            });

        View llEntryExitItemMode = view.findViewById(R.id.llEntryExitItemMode);
        // Hidden in either item direction; opens without a password check.
        if (XPressEntry.g_Mode == Mode.MODE_ENTRY_ITEM || XPressEntry.g_Mode == Mode.MODE_EXIT_ITEM || !prefs.getBoolean("enable_entry_exit_item", false))
            llEntryExitItemMode.setVisibility(View.GONE);
        else
            llEntryExitItemMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).switchingModes = true;
                    startActivity(new Intent(activity, EntryExitItemActivity.class));
                    activity.finishAffinity();
                }
            });
    }

    /**
     * Always starts in MODE_ENTRY, whatever direction was used before.
     */
    private void openEntryExitMode() {
        ((BaseActivity) getActivity()).switchingModes = true;
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        startActivity(new Intent(activity, EntryExitVerifyActivity.class));
        activity.finishAffinity();
    }

    /**
     * The zone cache is cleared after finishAffinity; that call still runs, because finishing an
     * activity does not end the current method.
     */
    private void openMusterMode() {
        ((BaseActivity) getActivity()).switchingModes = true;
        startActivity(new Intent(activity, MusterActivity.class));
        activity.finishAffinity();
        XPressEntry.getInstance().clearMusterZoneIds();
    }

    private void openVerification() {
        ((BaseActivity) getActivity()).switchingModes = true;
        XPressEntry.g_Mode = Mode.MODE_VERIFICATION;
        startActivity(new Intent(activity, EntryExitVerifyActivity.class));
        activity.finishAffinity();
    }

    /**
     * g_Mode is not changed here before EnrollActivity starts.
     */
    private void openEnrollment() {
        ((BaseActivity) getActivity()).switchingModes = true;
        startActivity(new Intent(activity, EnrollActivity.class));
        activity.finishAffinity();
    }

    /**
     * g_Mode is not changed here before FreedomActivity starts.
     */
    private void openFreedom() {
        ((BaseActivity) getActivity()).switchingModes = true;
        startActivity(new Intent(activity, FreedomActivity.class));
        activity.finishAffinity();
    }

}
