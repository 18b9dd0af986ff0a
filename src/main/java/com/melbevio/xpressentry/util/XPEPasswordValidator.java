/*
 * Guards a mode change behind a PIN prompt. validatePassword looks up the password for the mode in
 * the default SharedPreferences, falling back to the main password. When no password is needed it
 * reports success at once. Otherwise it opens a dialog whose OK button compares the typed text
 * with that password. Results reach the caller only through ValidatorCallback, once for each OK
 * press. One lazily created instance is shared and keeps the most recent callback.
 */
package com.melbevio.xpressentry.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.ShowHidePasswordEditText;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;

public class XPEPasswordValidator {
    private static XPEPasswordValidator mInstance;
    ValidatorCallback validatorCallback;

    /**
     * Created on first use; this method is not synchronized.
     */
    public static XPEPasswordValidator getInstance() {
        if (mInstance == null) {
            mInstance = new XPEPasswordValidator();
        }
        return mInstance;
    }

    /**
     * The callback is stored before the lookup, so every call replaces whatever callback an
     * earlier call left.
     */
    public void validatePassword(Mode mode, Context context, ValidatorCallback validatorCallback) {
        this.validatorCallback = validatorCallback;
        String password = checkIfPasswordNeeded(mode, context);
        // Empty means no prompt: the callback gets true synchronously, before this method returns.
        if (TextUtils.isEmpty(password)) {
            this.validatorCallback.onResult(true);
            return;
        }
        String message = getDialogMessage(mode, context);
        openPasswordDialog(password, message, context);

    }


    /**
     * Each listed mode reads its own need-flag and password pair. Unlisted modes return "", so
     * they never prompt.
     */
    public String checkIfPasswordNeeded(Mode mode, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        switch (mode) {
            case MODE_FREEDOM_ENTRY:
                return getPassword(prefs.getBoolean("need_pass_freedom", false),
                        prefs.getString("pass_freedom", ""));
            case MODE_MUSTER:
                return getPassword(prefs.getBoolean("need_pass_muster", false),
                        prefs.getString("pass_muster", ""));
            case MODE_LOCK_MODE:
                return getPassword(prefs.getBoolean("need_pass_lock_mode", false),
                        prefs.getString("pass_lock_mode", ""));
            case MODE_ENTRY:
                return getPassword(prefs.getBoolean("need_pass_entry_exit", false),
                        prefs.getString("pass_entry_exit", ""));
            case MODE_ENROLLMENT:
                return getPassword(prefs.getBoolean("need_pass_enroll", false),
                        prefs.getString("pass_enroll", ""));
            case MODE_SEARCH_USER:
                return getPassword(prefs.getBoolean("need_pass_search_users", false),
                        prefs.getString("pass_search_users", ""));
            case MODE_OCCUPANCY_VIEW:
                return getPassword(prefs.getBoolean("need_pass_occupancy", false),
                        prefs.getString("pass_occupancy", ""));
            case MODE_ACTIVITY_LOG:
                return getPassword(prefs.getBoolean("need_pass_activity", false),
                        prefs.getString("pass_activity", ""));
            case MODE_SETTINGS:
                return getPassword(prefs.getBoolean("need_pass_settings", false),
                        prefs.getString("pass_settings", ""));
            case MODE_ZONE_CHANGE:
                return getPassword(prefs.getBoolean("need_pass_set_zone", false),
                        prefs.getString("pass_set_zone", ""));
            case MODE_DOOR_CHANGE:
                return getPassword(prefs.getBoolean("need_pass_set_door", false),
                        prefs.getString("pass_set_door", ""));
            case MODE_VERIFICATION:
                return getPassword(prefs.getBoolean("need_pass_verification", false),
                        prefs.getString("pass_verification", ""));
            case MODE_EXIT:
                return getPassword(prefs.getBoolean("need_pass_exit_app", false),
                        prefs.getString("pass_exit_app", ""));
            case MODE_LOCKSCREEN:
                return getPassword(prefs.getBoolean("need_pass_lockscreen", false),
                        prefs.getString("pass_lockscreen", ""));
            default:
                return "";
        }
    }

    /**
     * Examples: flag off gives "" (no prompt). Flag on with saved "1234" gives "1234". Flag on
     * with no saved password but a main password "9999" gives "9999". Flag on with both empty
     * gives "", so no prompt is shown.
     */
    private String getPassword(boolean needPassword, String savedPassword) {
        String adminPassword = XPressEntry.getInstance().getMainPassword();
        if (needPassword) {
            if (TextUtils.isEmpty(savedPassword)) {
                if (!TextUtils.isEmpty(adminPassword)) {
                    return adminPassword;
                }
            }
            return savedPassword;
        }
        return "";
    }

    private void openPasswordDialog(final String password, String message, final Context context) {
        // Captured locally so a later validatePassword call that replaces the field does not
        // redirect this dialog's results.
        final ValidatorCallback callback = validatorCallback;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ShowHidePasswordEditText edittext = new ShowHidePasswordEditText(context);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (edittext.getText() != null) {
            edittext.setSelection(edittext.getText().length());
        }
        // Typing is capped at 16 characters, so a stored password longer than that can never be
        // matched.
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        builder.setView(edittext);
        builder.setMessage(message);
        builder.setTitle(R.string.app_name);
        builder.setNegativeButton(R.string.button_cancel, null);
        // A null listener here is replaced in onShow. That keeps the dialog open on a wrong PIN,
        // whereas the builder's own handling would dismiss it on any press. Cancel just closes the
        // dialog and never calls the callback.
        builder.setPositiveButton(R.string.button_ok, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // Dialog buttons exist only once the dialog is shown, which is why the listener is
                // attached here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only the typed text is trimmed, so spaces around the input are ignored
                        // while the stored password is compared exactly as saved.
                        String enteredText = edittext.getText().toString().trim();
                        boolean success = false;
                        if (TextUtils.isEmpty(enteredText)) {
                            Toast.makeText(context, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                        } else if (!enteredText.equals(password)) {
                            Toast.makeText(context, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                        } else {
                            alertDialog.dismiss();
                            success = true;
                        }
                        // Called on every OK press: false for empty or wrong input with the dialog
                        // left open, true after dismissing on a match.
                        callback.onResult(success);
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * The mode-switching modes share one prompt, and lock mode shares one with lockscreen. Any
     * other mode gets the generic prompt.
     */
    private String getDialogMessage(Mode mode, Context context) {
        String message;
        switch (mode) {
            case MODE_VERIFICATION:
            case MODE_MUSTER:
            case MODE_ENTRY:
            case MODE_FREEDOM_ENTRY:
            case MODE_ENROLLMENT:
                message = context.getString(R.string.enter_pin_to_switch_mode);
                break;
            case MODE_SETTINGS:
                message = context.getString(R.string.enter_pin_to_enter_settings);
                break;
            case MODE_OCCUPANCY_VIEW:
                message = context.getString(R.string.enter_pin_view_current_occupants);
                break;
            case MODE_SEARCH_USER:
                message = context.getString(R.string.enter_pin_to_search_user);
                break;
            case MODE_ACTIVITY_LOG:
                message = context.getString(R.string.enter_pin_to_view_activity_log);
                break;
            case MODE_LOCK_MODE:
            case MODE_LOCKSCREEN:
                message = context.getString(R.string.enter_pin_to_toggle_lock);
                break;
            case MODE_ZONE_CHANGE:
                message = context.getString(R.string.enter_pin_to_set_zone);
                break;
            case MODE_DOOR_CHANGE:
                message = context.getString(R.string.enter_pin_to_set_door);
                break;
            case MODE_EXIT:
                message = context.getString(R.string.exit_password);
                break;
            default:
                message = context.getString(R.string.please_enter_pin_to_go);
                break;
        }
        return message;
    }

    private XPEPasswordValidator() {
    }

    public interface ValidatorCallback {
        void onResult(boolean result);
    }
}
