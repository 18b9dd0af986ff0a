package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.TCPIPHelper;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;

/**
 * <p>
 * Async task to check server.
 * </p>
 *
 */
public class CheckServerAsyncTask extends AsyncTask<String, Void, Boolean> {
    // The context
    private Context context;
    /**
     * Optional. When it is null, the result is shown as a Toast instead of being sent as a
     * message.
     */
    private Handler handler;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public CheckServerAsyncTask(Context context) {
        this.context = context;
    }

    /**
     * With a handler set, the result goes to the handler as a message code and no Toast is shown.
     */
    public CheckServerAsyncTask(Context context,Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * <p>
     * Executes background thread to check server.
     * </p>
     *
     * @param urls A single value with the url of server.
     * @return True if server is available. False otherwise.
     */
    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // Only the first URL is checked. Calling with no arguments throws
            // ArrayIndexOutOfBoundsException, which the catch below turns into false.
            String urlPath = urls[0];
            HttpURLConnection urlConnection = TCPIPHelper.createConnection(urlPath, context, true);

            // A null connection from the helper counts as an unreachable server.
            if (urlConnection != null) {
                try {
                // Connect and read each give up after 5000 ms, so a dead server cannot stall the
                // check for long.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", "XPressEntry-Android/839");
                urlConnection.connect();
                Log.d("CheckServerAsnyc", "doInBackground: " +urlConnection.getResponseCode());
                // Only 200 counts as reachable; redirects and other 2xx codes return false.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return true;
                } else {
                    return false;
                }
                } finally {
                    urlConnection.disconnect();
                }
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            return false;
        }
    }

    /**
     * <p>
     * Executes after the background thread for server check.
     * Sends a message to the handler if one is set, otherwise a <code>Toast</code>,
     * based on the success of the server check.
     * </p>
     *
     * @param isServerReachable True if server is reachable. False otherwise.
     */
    @Override
    protected void onPostExecute(Boolean isServerReachable) {
        Log.d("CheckServerAsyncTask", "onPostExecute: "+isServerReachable.toString());

        // Receivers must switch on these codes.
        if(null != handler){
            if (isServerReachable) {
                // server connection successful
                handler.sendEmptyMessage(StartupActivity.CONNECTION_SUCCESS);
            } else {
                // server connection failed
                handler.sendEmptyMessage(StartupActivity.CONNECTION_FAILED);
            }
        }else {
            if (isServerReachable) {
                Toast.makeText(context, R.string.server_is_connected, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.server_is_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }
}
