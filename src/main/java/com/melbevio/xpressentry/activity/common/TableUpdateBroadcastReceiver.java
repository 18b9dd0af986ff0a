/*
 * Listens for the TABLES_UPDATED broadcast and reads the list of updated tables from its "lists"
 * extra. When any entry names reader_profiles and login is not disabled, it opens the login
 * screen.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.activity.login.LoginActivity;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.UpdateDBResult;

import java.util.ArrayList;

public class TableUpdateBroadcastReceiver extends BroadcastReceiver
{
    SharedPreferences prefs;

    @Override
    public void onReceive(Context cContext, Intent cIntent)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(cContext);
        if (cIntent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED"))
        {
            if (cIntent.hasExtra("lists"))
            {
                // The extra is expected to hold a serialized ArrayList of UpdateDBResult, and
                // entries are matched only by TableName.
                ArrayList<UpdateDBResult> cResults=(ArrayList<UpdateDBResult>)cIntent.getSerializableExtra("lists");
                for(UpdateDBResult cResult : cResults) {
                    // A reader profile update sends the user back to login
                    if(cResult.TableName.equals("reader_profiles")){
                        // The check runs once for each matching entry, so two reader_profiles
                        // entries would start the login activity twice.
                        if (!XPressEntry.getInstance().isLoginDisabled())
                            cContext.startActivity(new Intent(cContext, LoginActivity.class));
                    }
                }
            }
        }
    }
}
