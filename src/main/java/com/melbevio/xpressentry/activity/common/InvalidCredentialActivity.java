/*
 * Asks for a login and password and checks them over the network for this reader. The reader is
 * named by the stored reader_name preference, or by the device's ANDROID_ID when that is empty.
 * Each press of the connect button starts a TCPIPThread check that reports back through a Handler.
 * A CONNECTION_SUCCESS message then opens EntryExitVerifyActivity.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.TCPIPThread;

public class InvalidCredentialActivity extends AppCompatActivity {

    EditText edt_login, edt_password;
    Button btn_connect;
    String login,pw;
    String GUID,reader;
    /**
     * Message code the handler watches for; any other code is consumed with no action.
     */
    public static final int CONNECTION_SUCCESS = 0x8;
    private SharedPreferences prefs;


    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_credential);
        edt_login= findViewById(R.id.edt_login);
        edt_password= findViewById(R.id.edt_password);
        btn_connect= findViewById(R.id.btn_connect);
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        }
        // The device's ANDROID_ID is sent as the GUID and also serves as the reader name fallback.
        GUID= Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);

        String tempReader = prefs.getString("reader_name","");
        if(tempReader.equals(""))
            reader = GUID;
        else
            reader = tempReader;

        // Created in onCreate, so the callback runs on the main thread and can start an activity.
        mHandler = new Handler(new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg){
                switch(msg.what){
                    case CONNECTION_SUCCESS:
                        // go to entryexitverify activity
                        Intent intent = new Intent(InvalidCredentialActivity.this, EntryExitVerifyActivity.class);
                        startActivity(intent);
                        break;
                }
                return true;
            }
        });

        btn_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so each attempt sends the current text.
                login=edt_login.getText().toString();
                pw=edt_password.getText().toString();
                TCPIPThread thread = new TCPIPThread(InvalidCredentialActivity.this,mHandler);
                thread.validatingCredential(login,pw,reader,GUID,true);
            }
        });


    }
}
