/*
 * Fetches the first line of an HTTP GET response on a background thread and delivers it on the UI
 * thread. If a handler was given, the line goes in a message bundle under "FREEDOM_RESULT";
 * otherwise it is shown as a toast. The result is null when no connection object is returned or
 * any exception occurs, and the toast path reports null as the board being unavailable.
 */
package com.melbevio.xpressentry.activity.freedom;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.TCPIPHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class CheckFreedomBoardAsyncTask extends AsyncTask<String, Void, String> {
    private Handler handler;
    private WeakReference<Context> context;
    private Context mContext;
    private int iTimeout;

    public CheckFreedomBoardAsyncTask(Context ctx, Handler handler, int iTimeOut) {
        context = new WeakReference<>(ctx);
        this.handler = handler;
        // The application context is taken while ctx is still strongly held. The toast path uses
        // it, so it stays usable after the calling activity is gone.
        mContext = context.get().getApplicationContext();
        iTimeout = iTimeOut;
    }

    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection urlConnection = TCPIPHelper.createConnection(urls[0], mContext);

            if (urlConnection != null) {
                // The same value, in milliseconds, bounds both connecting and each read, so an
                // unresponsive board cannot block the task indefinitely.
                urlConnection.setConnectTimeout(iTimeout);
                urlConnection.setReadTimeout(iTimeout);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                try (InputStream is = urlConnection.getInputStream();
                     BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                    // Only the first line is returned. An empty body makes readLine return null,
                    // which callers cannot tell apart from a failure.
                    String strStatus = br.readLine();
                    return strStatus;
                } finally {
                    // Disconnects whether reading succeeded or threw. Try-with-resources has
                    // already closed the reader and stream by this point.
                    urlConnection.disconnect();
                }
            }
        } catch (MalformedURLException  e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        } catch (Exception e) {
              e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
        }
        // Reached when createConnection gave null or any exception was logged above.
        return null;
    }

    protected void onPostExecute(String strInput) {
        // A handler receives the raw result, including null, and decides for itself what it means.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("FREEDOM_RESULT", strInput);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } else {
            if (strInput != null) {
                Toast.makeText(mContext, mContext.getString(R.string.board_is_alive_and) + " " + strInput, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.board_is_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }
}
