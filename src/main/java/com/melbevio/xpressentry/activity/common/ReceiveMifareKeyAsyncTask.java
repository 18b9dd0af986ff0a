/*
 * Fetches a MIFARE key A from the configured server in the background and saves it in the default
 * shared preferences. onPreExecute reads the server address and port on the UI thread.
 * doInBackground then sends a GET to the live_send_key path and returns the response body as text.
 * onPostExecute stores that text under mifare_keyA. Any failure returns the "ugh" sentinel
 * instead, which leaves the stored key untouched.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melbevio.xpressentry.classes.AES256;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.decode.Conversion;
import com.melbevio.xpressentry.util.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReceiveMifareKeyAsyncTask extends AsyncTask<String, Void, String>
{

    /**
     * Set in onPreExecute and read again in doInBackground, so the task must be started through
     * execute for these fields to be filled.
     */
    private SharedPreferences prefs;
    private String ip;
    private String port;
    private AES256 aes;
    private Activity activity;
    private XPressEntry cXPressEntry;


    ReceiveMifareKeyAsyncTask(Activity a)
    {
        activity=a;
        cXPressEntry = (XPressEntry)a.getApplicationContext();
        aes = new AES256();
    }

    @Override
    protected void onPreExecute()
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        ip = prefs.getString("ip_address", "");
        port = Utils.getPort(activity);
    }

    @Override
    protected String doInBackground(String... params)
    {
        HttpURLConnection con = null;
        InputStream cIs = null;
        try
        {
            Conversion cConversion;
            String conn_type = prefs.getString("url_extention", "http");
            final String targetUrl = conn_type + "://" + ip + ":" + port + "/live_send_key";
            URL obj = new URL(targetUrl);
            con = (HttpURLConnection) obj.openConnection();
            // Connecting and reading each give up after 8 seconds, so an unresponsive server ends
            // in the catch block instead of blocking the task forever.
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("User-Agent", "XPressEntry-Android/839");
            cIs = con.getInputStream();

            cConversion = Conversion.getInstance();
            String res = cConversion.convertStreamToString(cIs);
            cIs.close();
            return res;
        }
        catch (Exception e)
        {
            // After logging, control falls out of the try and returns the sentinel, so
            // onPostExecute skips the save.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        finally
        {
            // The stream may already be closed in the try block; errors from closing it again are
            // ignored so that disconnect still runs.
            if (cIs != null)
            {
                try { cIs.close(); } catch (Exception ignored) { }
            }
            if (con != null)
            {
                con.disconnect();
            }
        }
        return "ugh";
    }

    @Override
    protected void onPostExecute(String keyA )
    {
        // The sentinel means the request failed; only a real response body gets written to
        // preferences.
        if ("ugh".equals(keyA))
        {
            return;
        }
        SharedPreferences cSp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        SharedPreferences.Editor cEdit = cSp.edit();
        cEdit.putString("mifare_keyA", keyA);
        cEdit.apply();
    }
}
