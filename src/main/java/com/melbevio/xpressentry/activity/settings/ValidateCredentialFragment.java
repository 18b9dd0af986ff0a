/*
 * Shows a login and password form and sends the credentials to the server through TCPIPThread. The
 * hostname is the reader's stored name, or the device's ANDROID_ID when no name is found, and the
 * ANDROID_ID is also sent as the serial. The submit button is disabled when a request is sent, and
 * mHandler re-enables it when any message arrives while the fragment is attached. A valid reply
 * either restarts through StartupActivity or returns to settings, depending on the host
 * SettingsActivity; an invalid reply shows a toast.
 */
package com.melbevio.xpressentry.activity.settings;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.ShowHidePasswordEditText;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.TCPIPThread;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.Utils;

public class ValidateCredentialFragment extends Fragment {

    public static final String TAG = "ValidateCredentialFragment";
    /**
     * These are the message codes mHandler compares against. CONNECTION_FAILED has no case of its
     * own and falls to default, which only re-enables the button.
     */
    public static final int VALID_CREDENTIAL = 8;
    public static final int INVALID_CREDENTIAL = 9;
    public static final int CONNECTION_FAILED = 7;

    Button btnSubmit;
    EditText etLogin;
    ShowHidePasswordEditText etPassword;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_validate_credential, container, false);

        etLogin = v.findViewById(R.id.et_login);
        etPassword = v.findViewById(R.id.et_password);

        btnSubmit = v.findViewById(R.id.btn_connect);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                validateCredentials();
            }
        });

        return v;
    }

    private void validateCredentials() {
        final String login = etLogin.getText().toString();
        final String password = etPassword.getText().toString();

        // Only exactly empty fields are rejected; whitespace-only input is sent.
        if (login.equals("") || password.equals("")) {
            Toast.makeText(getContext(), R.string.login_empty, Toast.LENGTH_LONG).show();
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final TCPIPThread tcpipThread = new TCPIPThread(getActivity(), mHandler);
        final String serial = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        prefs.getString("ip_address", "");
        Utils.getPort(getActivity());
        final int readerId = prefs.getInt("reader_id",-1);

        // Fall back to the device id when the reader has no stored name
        String hostname = serial;
        // Try-with-resources closes the cursor; a null cursor is allowed and simply skipped. The
        // name column of the first row replaces the ANDROID_ID fallback.
        try (final Cursor reader = DatabaseSingleton.get().getReaderFromID(readerId)) {
            if (reader != null && reader.moveToFirst()) {
                hostname = reader.getString(reader.getColumnIndex("name"));

            }
        }

        // The button stays disabled until mHandler receives a message.
        btnSubmit.setEnabled(false);

        tcpipThread.validatingCredential(login, password, hostname, serial, true);
    }

    Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            // If the fragment is detached, the message is dropped without touching the button.
            if (getActivity() == null) {
                return true;
            }
            switch (msg.what) {
                case VALID_CREDENTIAL:
                    // The host activity decides the outcome: a restart through StartupActivity
                    // when it reports invalid credentials, and a return to the settings screen
                    // otherwise.
                    if (((SettingsActivity) getActivity()).isInvalidCredential()) {
                        final Intent i = new Intent(getActivity(), StartupActivity.class);
                        startActivity(i);
                    } else {
                        ((SettingsActivity) getActivity()).backToSettings();
                    }
                    break;
                case INVALID_CREDENTIAL:
                    Toast.makeText(getActivity(), R.string.invalid_Credential, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

            // Runs after every handled message, so a failed or invalid attempt can be retried.
            btnSubmit.setEnabled(true);

            return true;
        }
    });
}
