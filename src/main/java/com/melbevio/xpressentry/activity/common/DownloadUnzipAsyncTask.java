/*
 * Runs one list download in the background. doInBackground fetches the archive, checks that it is
 * a zip, replaces the extracted folder and hands that folder to CoreDatabase.populate, recording
 * an error text at each step that fails. onPostExecute then uses the result, populate's iMoreData
 * count and the shared g_bUpdateAgain flag to decide whether the update repeats. Only a run that
 * does not repeat clears g_bUpdatingLists, closes the progress dialog and messages the handler. A
 * downloading broadcast goes out before the run and a completed broadcast after it.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.TCPIPHelper;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.functional.TaskDelegate;

import net.lingala.zip4j.core.ZipFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * <p>
 * Downloads all lists from the server (GET /all_lists), a zip of headers.txt, one CSV per table and
 * the pictures, unzips it and imports it into the core database.
 * </p>
 * With a handler, a successful import sends message 5 (update the reader profile) and a failure
 * message 7 with the error text. The task delegate is told the result in every case.
 */
public class DownloadUnzipAsyncTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = DownloadUnzipAsyncTask.class.getSimpleName();
    private static final int UPDATE_READER_PROFILE = 5;
    private static final int CONNECTION_FAILED = 7;

    private final Context mContext;
    private final Handler mHandler;
    private final TaskDelegate mTaskDelegate;
    private final CustomProgressDialog mProgressDialog;
    /**
     * Text passed to the delegate and, on failure, to the handler; it stays empty on success.
     */
    private String mErrorMessage = "";
    /**
     * Copied from coreDB.iMoreData after populate; a value above 0 makes onPostExecute ask for
     * another pass.
     */
    private int mMoreData = 0;

    public DownloadUnzipAsyncTask(Context context, Handler handler, TaskDelegate taskDelegate, CustomProgressDialog progressDialog) {
        mContext = context;
        mHandler = handler;
        mTaskDelegate = taskDelegate;
        mProgressDialog = progressDialog;
    }

    /**
     * With no handler and no progress dialog, no messages are sent and nothing is dismissed; only
     * the delegate learns the result.
     */
    public DownloadUnzipAsyncTask(Context context, TaskDelegate taskDelegate) {
        this(context, null, taskDelegate, null);
    }

    @Override
    protected void onPreExecute() {
        XPressEntry.broadcast(new Intent(XPressEntry.ACTION_STATUS_3_DOWNLOADING));
    }

    /**
     * @param params the url of /all_lists and the request (query string with the credential)
     */
    @Override
    protected Boolean doInBackground(String... params) {
        // Both live in the cache dir. The finally block deletes the zip on every path, early
        // returns included, while the folder is left for populate to remove.
        File zip = new File(mContext.getCacheDir(), "all_lists.zip");
        File dir = new File(mContext.getCacheDir(), "all_lists");
        try {
            HttpURLConnection connection = TCPIPHelper.createConnection(params[0] + params[1], mContext);
            if (connection == null) {
                mErrorMessage = "unable to connect";
                return false;
            }
            // Allows 10 s to connect and up to 120 s without data while reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "XPressEntry-Android/839");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mErrorMessage = "HTTP " + connection.getResponseCode();
                connection.disconnect();
                return false;
            }
            // The whole body is held in memory so its first bytes can be checked before anything
            // is written to disk.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            byte[] bytes = body.toByteArray();
            // A zip starts with "PK"; anything else is the server's answer in text.
            if (bytes.length < 2 || bytes[0] != 'P' || bytes[1] != 'K') {
                mErrorMessage = new String(bytes, "UTF-8").trim();
                // An answer about an invalid credential also asks the app to wipe the device
                // before the failure is returned.
                if (mErrorMessage.contains("invalid credential")) {
                    XPressEntry.broadcast(new Intent(XPressEntry.ACTION_WIPE_DEVICE));
                }
                return false;
            }
            try (FileOutputStream out = new FileOutputStream(zip)) {
                out.write(bytes);
            }
            CoreDatabase coreDB = DatabaseSingleton.get().getCoreDB();
            // The old folder is cleared first so files from an earlier download are not imported
            // again.
            coreDB.deleteFileRecursive(dir);
            new ZipFile(zip).extractAll(dir.getAbsolutePath());
            coreDB.populate(mContext, mProgressDialog, dir.getAbsolutePath());
            mMoreData = coreDB.iMoreData;
            // populate deletes the folder only when every list was imported.
            if (dir.exists()) {
                mErrorMessage = "lists not imported";
                return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure, from connecting to importing, is logged, written to the crash file and
            // returned as false with the exception text.
            Log.e(TAG, "doInBackground: ", e);
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            mErrorMessage = e.toString();
            return false;
        } finally {
            zip.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Example: success with iMoreData 2 gives repeat true, so g_bUpdatingLists stays set, the
        // dialog stays open and the handler hears nothing, while the delegate is told to repeat. A
        // failed run never repeats.
        boolean repeat = success && (mMoreData > 0 || XPressEntry.g_bUpdateAgain);
        // Cleared on every run, so one request for another update causes at most one extra pass.
        XPressEntry.g_bUpdateAgain = false;
        if (!repeat) {
            XPressEntry.g_bUpdatingLists = false;
        }
        mTaskDelegate.taskCompletionResult(success, mMoreData, repeat, mHandler, mErrorMessage);
        XPressEntry.broadcast(new Intent(XPressEntry.ACTION_STATUS_4_DOWNLOADING_COMPLETED));
        if (mProgressDialog != null && !repeat) {
            mProgressDialog.dismiss();
        }
        if (mHandler != null && !repeat) {
            if (success) {
                mHandler.sendEmptyMessage(UPDATE_READER_PROFILE);
            } else {
                mHandler.obtainMessage(CONNECTION_FAILED, mErrorMessage).sendToTarget();
            }
        }
    }
}
