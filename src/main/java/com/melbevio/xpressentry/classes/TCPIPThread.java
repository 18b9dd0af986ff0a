/*
 * Registers or re-validates this reader with the server by posting form-encoded reader details to
 * the reader_setup endpoint on a background task, then stores the returned credential and reader
 * id in the default shared preferences. The three public methods differ only in the body they
 * build and the mode of the task they start. Each passes the task three parameters in this order:
 * URL, fallback key and body. On the UI thread the task's result stamps the reauthentication time
 * on success, then either sends numbered messages to the optional handler or opens settings or
 * shows a toast.
 */
package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.settings.SettingsActivity;
import com.melbevio.xpressentry.db.CoreDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONObject;

public class TCPIPThread {
    ///////////////////////////// Fields /////////////////////////
    private Context context;
    private final SharedPreferences prefs;
    /**
     * Only the two-argument constructor sets this; with the one-argument constructor it stays
     * null, and the result messages guarded by a null check are skipped.
     */
    private Handler mHandler;

    ///////////////////////////// Initialize /////////////////////////
    public TCPIPThread(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public TCPIPThread(Context context, Handler handler) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mHandler = handler;
    }

    ///////////////////////////// Public /////////////////////////
    public void readerSetup(String badgeNumber, String password, String name, String readerGUID) {
        TCPIPThread.CredentialAsyncTask credentialTask = new TCPIPThread.CredentialAsyncTask(context);
        // An empty fallback key means that a success reply with an empty credential stores an
        // empty reader_credential.
        credentialTask.execute(XPressEntry.getInstance().buildUrl("/reader_setup"),
                "", "&badge_no=" + badgeNumber + "&pass=" + password + "&guid=" + readerGUID + "&name=" + name);
    }

    public void readerSetupFromQR(String readerGUID, String readerLicenseKey, String readerId) {
        TCPIPThread.CredentialAsyncTask credentialTask = new TCPIPThread.CredentialAsyncTask(context);
        // The license key goes in as the fallback key, so it becomes the stored credential when
        // the server returns an empty one. The credential field is a hash of a fixed prefix, the
        // key and the same guid and reader_id pairs sent in the body.
        credentialTask.execute(XPressEntry.getInstance().buildUrl("/reader_setup"), readerLicenseKey,
                "&guid=" + readerGUID + "&reader_id=" + readerId + "&credential=" + ServerSync.generateHash("_1234567890_" + readerLicenseKey + "&guid=" + readerGUID + "&reader_id=" + readerId));
    }

    public void validatingCredential(String badgeNumber, String password, String name, String readerGUID, boolean fromSettings) {
        // Validating mode makes onPostExecute report with messages 8 and 9 or by opening settings,
        // instead of messages 2 and 7; fromSettings picks between those two reporting styles.
        TCPIPThread.CredentialAsyncTask credentialTask = new TCPIPThread.CredentialAsyncTask(context, true, fromSettings);
        credentialTask.execute(XPressEntry.getInstance().buildUrl("/reader_setup"),
                "", "&badge_no=" + badgeNumber + "&pass=" + password + "&guid=" + readerGUID + "&name=" + name);
    }

    /////////////////////////////// AsyncTask //////////////////////////
    private static class CredentialResult {
        private final boolean bRet;
        private final String sError;

        public boolean getRet() {
            return bRet;
        }

        public String getErrorMessage() {
            return sError;
        }

        public CredentialResult(boolean bRet) {
            this.bRet = bRet;
            this.sError = "";
        }

        public CredentialResult(boolean bRet, String sError) {
            this.bRet = bRet;
            this.sError = sError;
        }
    }

    /**
     * Declared non-static so onPostExecute can reach the outer mHandler; the context is held
     * weakly so the task does not keep it alive.
     */
    public class CredentialAsyncTask extends AsyncTask<String, Void, CredentialResult> {
        private final WeakReference<Context> context;
        SharedPreferences prefs;
        boolean validating;
        boolean fromSettings;

        public CredentialAsyncTask(Context context) {
            this.context = new WeakReference<>(context);
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context.get());
        }

        public CredentialAsyncTask(Context context, boolean val, boolean fromSet) {
            this.context = new WeakReference<>(context);
            this.validating = val;
            this.fromSettings = fromSet;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context.get());
        }

        @Override
        protected CredentialResult doInBackground(String... params) {
            try {
                String destinationUrl = params[0];
                String Key = "";
                // params[2] is read below without a length check, so callers must pass three
                // values; with fewer, the outer catch turns the resulting exception into a
                // failure.
                if (params.length > 1) Key = params[1];

                HttpURLConnection urlConnection = TCPIPHelper.createConnection(destinationUrl, context.get());

                // A failed connection setup gives a failure with an empty error message.
                if (urlConnection == null)
                    return new CredentialResult(false);

                String readerCredentials = params[2];
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                // 10 s to connect and 120 s to read; redirects are not followed, so a redirect
                // reply counts as a non-2xx response.
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(120000);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("Connection", "close");
                urlConnection.setRequestProperty("User-Agent", "XPressEntry-Android/839");
                urlConnection.connect();

                try {
                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(readerCredentials);
                    writer.flush();
                    writer.close();
                    os.close();

                    BufferedReader reader;
                    // Non-2xx bodies are read from the error stream so that server error text can
                    // be returned to the caller.
                    if ((200 <= urlConnection.getResponseCode()) && (urlConnection.getResponseCode() <= 299)) {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                    }

                    StringBuilder buffer = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined with no separator
                    // before the checks below.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    reader.close();

                    final String sResponse = buffer.toString();

                    // The "success" check ignores case, but the failure markers below are matched
                    // case-sensitively. An empty body counts as success only if a GUID is already
                    // stored. A non-empty body with status above 299 or a failure marker fails and
                    // carries the text. Any other non-success text still returns true without
                    // saving anything: for example, "OK" with status 200.
                    if (!sResponse.toLowerCase().contains("success")) {
                        if (sResponse.equals(""))
                        {
                            String sGuid = prefs.getString("GUID", "");
                            prefs.edit().putBoolean("invalid", false).apply();

                            if (sGuid == null || sGuid.equals("")) {
                                return new CredentialResult(false);
                            } else {
                                return new CredentialResult(true);
                            }
                        } else if (urlConnection.getResponseCode() > 299 || sResponse.contains("failure") || sResponse.contains("BAD_REQUEST") || sResponse.contains("VALIDATION_ERROR")) {
                            return new CredentialResult(false, sResponse);
                        }

                        return new CredentialResult(true);
                    }

                    // A success body is parsed as JSON first, then as query-style text through
                    // ParseURL. If the JSON lacks either key, getString throws, and the catch
                    // below returns failure.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(sResponse);
                    } catch (Exception ignored) {
                    }

                    String credential;
                    String readerId;
                    if (json != null) {
                        credential = json.getString("credential");
                        readerId = json.getString("reader_id");
                    } else {
                        credential = CoreDatabase.ParseURL(sResponse, "credential").trim();
                        readerId = CoreDatabase.ParseURL(sResponse, "reader_id").trim();
                    }

                    try {
                        // Only a positive integer replaces the stored reader_id; unparsable, zero
                        // or negative values leave the previous one.
                        int iId = Integer.parseInt(readerId);

                        if (iId > 0) prefs.edit().putInt("reader_id", iId).apply();
                    } catch (Exception e) {
                        //do nothing
                    }

                    // An empty credential falls back to the key: the license key for QR setup, an
                    // empty string otherwise.
                    if (credential.isEmpty())
                        prefs.edit().putString("reader_credential", Key).apply();
                    else
                        prefs.edit().putString("reader_credential", credential).apply();

                    prefs.edit().putBoolean("invalid", false).apply();

                } catch (Exception e) {
                    CrashReport.writeToFile(CrashReport.getStackTrace(e));
                    e.printStackTrace();

                    return new CredentialResult(false);
                } finally {
                    // Runs on both the normal and the exception path, including the early return
                    // in the catch above.
                    urlConnection.disconnect();
                }

                return new CredentialResult(true);
            } catch (Exception e) {
                CrashReport.writeToFile(CrashReport.getStackTrace(e));
                e.printStackTrace();
                return new CredentialResult(false);
            }
        }

        @Override
        public void onPostExecute(CredentialResult retValue) {
            // Only successes update last_reauthentication_time, stored in milliseconds since the
            // epoch.
            if (retValue.getRet()) {
                long dateVal = new Date(System.currentTimeMillis()).getTime();
                prefs.edit().putLong("last_reauthentication_time", dateVal).apply();
            }

            // Message codes: in validating mode from settings, 8 is success and 9 is failure.
            // Validating elsewhere opens SettingsActivity on success, or shows a toast and sends
            // 9. Non-validating sends 2 on success, or 7 with the error text, which may be empty.
            if (validating) {
                if (fromSettings) {
                    if (mHandler != null) {
                        if (retValue.getRet()) {
                            Message msg = new Message();
                            msg.what = 8;
                            mHandler.sendMessage(msg);
                        } else {
                            mHandler.sendEmptyMessage(9);
                        }
                    }
                } else if (retValue.getRet()) {
                    Intent settingIntent = new Intent(context.get(), SettingsActivity.class);
                    context.get().startActivity(settingIntent);
                } else {
                    Toast.makeText(context.get(), R.string.invalid_Credential, Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(9);
                }
            } else {
                if (mHandler != null) {
                    if (!retValue.getRet()) {
                        Message msg = new Message();
                        msg.what = 7;
                        msg.obj = retValue.getErrorMessage();
                        mHandler.sendMessage(msg);
                    } else
                        mHandler.sendEmptyMessage(2);
                }
            }
        }
    }
}
