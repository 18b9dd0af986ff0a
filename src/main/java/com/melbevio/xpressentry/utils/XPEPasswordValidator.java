/*
 * Gates an action behind a PIN chosen by Mode: validatePassword asks checkIfPasswordNeeded for the
 * PIN, which reads a per-mode flag and PIN from the default SharedPreferences and falls back to
 * the app-wide main password through getPassword. An empty result reports true to the callback at
 * once; otherwise openPasswordDialog shows an input dialog whose message comes from
 * getDialogMessage. The singleton keeps the callback in a shared field, which validatePassword
 * must set before the dialog is built, because the dialog copies that field rather than receiving
 * the callback as an argument.
 */
package com.melbevio.xpressentry.utils;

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

    //instance object
    private static XPEPasswordValidator mInstance;
    /**
     * Replaced on every validatePassword call. Each dialog takes this field when it is opened, so
     * it reports to the callback of the call that opened it.
     */
    ValidatorCallback validatorCallback;

    private XPEPasswordValidator(){
        //no instance required
    }

    /**
     * Created on the first call and reused by every later call, so the callback field is shared by
     * all callers.
     */
    public static XPEPasswordValidator getInstance(){
        if (mInstance == null) {
            mInstance = new XPEPasswordValidator();
        }
        return mInstance;
    }

    /*
    * validate the password based on the Mode
    */
    public void validatePassword(Mode mode, final Context context, ValidatorCallback validatorCallback) {
        // Stored before the check because the dialog takes its callback from this field, not
        // from the parameter.
        this.validatorCallback = validatorCallback;
        // An empty string means no prompt: the mode's flag is off, the mode has no case in the
        // switch, or the flag is on but both the mode PIN and the main password are empty.
        String password = checkIfPasswordNeeded(mode, context);
        if (TextUtils.isEmpty(password)) {
            // Runs synchronously, so the caller gets true before validatePassword returns and no
            // dialog is shown.
            this.validatorCallback.onResult(true);
        } else {
            // The dialog is asynchronous; the result arrives later through the callback copied
            // when the dialog opens.
            openPasswordDialog(password, getDialogMessage(mode,context), context);
        }
    }
    /*
    * check the password based on the Mode
    */
    public  String checkIfPasswordNeeded(Mode mode, final Context context) {
        // Kept as the result for any mode not listed below, which therefore never prompts.
        String password = "";
        // Each case reads a "need_pass_*" flag defaulting to false and a matching "pass_*" string
        // defaulting to "", then hands both to getPassword.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        switch (mode) {
            case MODE_LOCKSCREEN:
                //Prompt Pin for "Lockscreen"
                password = getPassword(prefs.getBoolean("need_pass_lockscreen", false), prefs.getString("pass_lockscreen", ""));
                break;
            case MODE_DOOR_CHANGE:
                //Prompt Pin for "Change Door"
                password = getPassword(prefs.getBoolean("need_pass_set_door", false), prefs.getString("pass_set_door", ""));
                break;
            case MODE_ACTIVITY_LOG:
                //Prompt Pin for "Activity Log"
                password = getPassword(prefs.getBoolean("need_pass_activity", false), prefs.getString("pass_activity", ""));
                break;
            case MODE_MUSTER:
                //Prompt Pin for "Muster"
                password = getPassword(prefs.getBoolean("need_pass_muster", false), prefs.getString("pass_muster", ""));
                break;
            case MODE_ZONE_CHANGE:
                //Prompt Pin for "Change Zone"
                password = getPassword(prefs.getBoolean("need_pass_set_zone", false), prefs.getString("pass_set_zone", ""));
                break;
            case MODE_OCCUPANCY_VIEW:
                //Prompt Pin for "View Occupency"
                password = getPassword(prefs.getBoolean("need_pass_occupancy", false), prefs.getString("pass_occupancy", ""));
                break;
            case MODE_ENROLLMENT:
                //Prompt Pin for "Enrollment"
                password = getPassword(prefs.getBoolean("need_pass_enroll", false), prefs.getString("pass_enroll", ""));
                break;
            case MODE_FREEDOM_ENTRY:
                //Prompt Pin for "Freedom Entry"
                password = getPassword(prefs.getBoolean("need_pass_freedom", false), prefs.getString("pass_freedom", ""));
                break;
            case MODE_ENTRY:
                //Prompt Pin for "Enter/Exit Entry"
                password = getPassword(prefs.getBoolean("need_pass_entry_exit", false), prefs.getString("pass_entry_exit", ""));
                break;
            case MODE_SEARCH_USER:
                //Prompt Pin for "Search User"
                password = getPassword(prefs.getBoolean("need_pass_search_users", false), prefs.getString("pass_search_users", ""));
                break;
            case MODE_SETTINGS:
                //Prompt Pin for "Settings"
                password = getPassword(prefs.getBoolean("need_pass_settings", false), prefs.getString("pass_settings", ""));
                break;
            case MODE_EXIT:
                //Prompt Pin for "Exit APP"
                password = getPassword(prefs.getBoolean("need_pass_exit_app", false), prefs.getString("pass_exit_app", ""));
                break;
            case MODE_VERIFICATION:
                //Prompt Pin for "Verification Mode"
                password = getPassword(prefs.getBoolean("need_pass_verification", false), prefs.getString("pass_verification", ""));
                break;
            case MODE_LOCK_MODE:
                //Prompt Pin for "Lock mode"
                password = getPassword(prefs.getBoolean("need_pass_lock_mode", false), prefs.getString("pass_lock_mode", ""));
                break;
            default:
                break;
        }

        return password;

    }

    /*
     * get Password if needed
     */
    private String getPassword(boolean value, String password) {
        final String mainPass = XPressEntry.getInstance().getMainPassword();
        // Flag on with stored "" and main password "1234" gives "1234"; flag on with stored "77"
        // gives "77" even if a main password exists; flag off gives "" whatever is stored.
        if (value) {
            if (TextUtils.isEmpty(password)) {
                if (!TextUtils.isEmpty(mainPass)) {
                    password = mainPass;
                }
            }
        } else {
            password = "";
        }
        return password;
    }

    /*
     * open a Dialog box to input to password
     */
    private void openPasswordDialog(final String password, String message, final Context context) {
        // Captured now so that a later validatePassword call, which replaces the field, cannot
        // redirect the result of this already open dialog.
        final ValidatorCallback callback = validatorCallback;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //TEXT FIELD
        final ShowHidePasswordEditText input = new ShowHidePasswordEditText(context);
        //To Set default inputType to password
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The field is new, so this places the cursor at the end of whatever text it holds.
        if (input.getText() != null) {
            input.setSelection(input.getText().length());
        }
        // Typing stops at 16 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        builder.setView(input);
        builder.setMessage(message);
        builder.setTitle(R.string.app_name);

        // Both buttons start with null listeners; Cancel just closes the dialog and never calls
        // the callback.
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, null);

        final AlertDialog alertDialog = builder.create();
        // Button views only exist once the dialog is shown, so the OK listener is attached here;
        // replacing it stops the default close-on-click, which keeps the dialog open after a wrong
        // PIN.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Leading and trailing spaces are trimmed from the typed text only, not
                        // from the stored password.
                        String m_Text = input.getText().toString().trim();
                        boolean result;

                        if (TextUtils.isEmpty(m_Text)) {
                            result = false;
                            Toast.makeText(context, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                        } else {
                            // Exact, case-sensitive comparison against the password resolved by
                            // getPassword.
                            if (m_Text.equals(password)) {
                                result = true;
                                alertDialog.dismiss();
                            } else {
                                result = false;
                                Toast.makeText(context, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Called on every OK press, so a caller may receive several false results
                        // before a single true.
                        callback.onResult(result);

                    }
                });
            }
        });
        alertDialog.show();

    }

    /*
    * generate message Dialog Box
    * */
    private String getDialogMessage(Mode mode, Context context) {
        // Several modes share one message; modes not listed fall to the generic prompt.
        String message;
        switch (mode) {
            case MODE_LOCKSCREEN:
            case MODE_LOCK_MODE:
                message = context.getString(R.string.enter_pin_to_toggle_lock);
                break;
            case MODE_DOOR_CHANGE:
                message = context.getString(R.string.enter_pin_to_set_door);
                break;
            case MODE_ACTIVITY_LOG:
                message = context.getString(R.string.enter_pin_to_view_activity_log);
                break;
            case MODE_ENTRY:
            case MODE_MUSTER:
            case MODE_VERIFICATION:
            case MODE_ENROLLMENT:
            case MODE_FREEDOM_ENTRY:
                message = context.getString(R.string.enter_pin_to_switch_mode);
                break;
            case MODE_ZONE_CHANGE:
                message = context.getString(R.string.enter_pin_to_set_zone);
                break;
            case MODE_OCCUPANCY_VIEW:
                message = context.getString(R.string.enter_pin_view_current_occupants);
                break;
            case MODE_SEARCH_USER:
                message = context.getString(R.string.enter_pin_to_search_user);
                break;
            case MODE_SETTINGS:
                message = context.getString(R.string.enter_pin_to_enter_settings);
                break;
            case MODE_EXIT:
                message = context.getString(R.string.exit_password);
                break;
            //Other than Specified
            default:
                //Please enter password to go!
                message = context.getString(R.string.please_enter_pin_to_go);
                break;
        }
        return message;
    }


    /*
    * Callback Interface
    *
    * */
    public interface ValidatorCallback {
        /**
         * isvalid is true when no PIN was required or the typed PIN matched.
         */
        void onResult(boolean isvalid);
    }


}
