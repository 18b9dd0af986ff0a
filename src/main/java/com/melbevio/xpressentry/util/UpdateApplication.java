/*
 * Checks a build server's JSON API for a newer release and, once the user agrees, downloads the
 * APK through DownloadManager and opens the package installer. As an AsyncTask, onPreExecute shows
 * a non-cancelable progress dialog, doInBackground fetches the JSON text as one string, and
 * onPostExecute parses it and offers the update in an AlertDialog. The yes button calls updateApp,
 * which enqueues the download and registers a receiver that handles only the completion of that
 * download id, then hands the file to the installer through the app's FileProvider.
 */
package com.melbevio.xpressentry.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.melbevio.xpressentry.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApplication extends AsyncTask<String, String, String> {
    /**
     * PROVIDER_PATH is appended to the package name to form the FileProvider authority, and
     * APP_INSTALL_PATH holds the APK MIME type rather than a path.
     */
    private final String
            APP_UPDATE_URL = "https://builds.example/jenkins/job/XPressEntry%20Android/Release/api/json",
            PROVIDER_PATH = ".provider",
            APP_INSTALL_PATH = "application/vnd.android.package-archive";

    /**
     * Held weakly so the running task does not keep the Activity alive; every use reads it again
     * through get().
     */
    private final WeakReference<Activity> activity;
    private final ProgressDialog mProgressDialog;
    /**
     * Kept as a field so the finally block in doInBackground can disconnect it.
     */
    private HttpURLConnection urlConnection;

    public UpdateApplication(Activity activity) {
        this.activity = new WeakReference<>(activity);
        mProgressDialog = new ProgressDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog.setTitle(R.string.app_name);
        mProgressDialog.setMessage(activity.get().getString(R.string.retrieving_update_info));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... strings) {
        // Stays empty when the request throws, which onPostExecute reports as the generic error
        // message.
        StringBuilder result = new StringBuilder();

        try {
            URL url = new URL(APP_UPDATE_URL);
            urlConnection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops the line breaks, so the lines are joined with no separator; that
                // is harmless for JSON text.
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            urlConnection.disconnect();

            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        String artifacturl = "";
        String artifactFileName = "";
        AlertDialog.Builder ab = new AlertDialog.Builder(activity.get());

        if (TextUtils.isEmpty(result)) {
            ab.setMessage(activity.get().getString(R.string.there_was_an_error_please_try_again_later));
        } else {
            try {
                JSONObject response = new JSONObject(result);
                // A missing or non-numeric "number" throws JSONException, which is shown below as
                // a parse error.
                int buildNumber = response.getInt("number");

                // 839 is the build number of this release
                if (buildNumber > 839) {
                    JSONArray artifactsArray = response.getJSONArray("artifacts");
                    // Throwing here routes an empty artifact list into the same parse-error dialog
                    // as malformed JSON.
                    if (artifactsArray.length() == 0) throw new JSONException("No artifacts");
                    // Only a leading "http:" is rewritten to "https:"; each artifact's
                    // relativePath is then appended after "artifact/".
                    String baseUrl = response.getString("url").replaceFirst("^http:", "https:");

                    // Each pass overwrites the URL and file name, so the first artifact whose
                    // relativePath contains "standard" wins. If none matches, the last artifact is
                    // used; with artifacts a, b-standard, c, the loop stops on b-standard.
                    for (int i = 0; i < artifactsArray.length(); i++) {
                        JSONObject artifactObject = artifactsArray.getJSONObject(i);
                        artifacturl = baseUrl + "artifact/" + artifactObject.getString("relativePath");
                        artifactFileName = artifactObject.getString("fileName");


                        if (artifactObject.getString("relativePath").contains("standard")) {
                            break;
                        }
                    }

                    ab.setMessage("Update Is Available.\r\n" + "Download Now?" + "\r\n" + "(from 839 to " + buildNumber + ")");
                    // Final copies are needed because the anonymous listener captures them.
                    final String sUrl = artifacturl;
                    final String sFilename = artifactFileName;

                    ab.setPositiveButton(activity.get().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateApp(sUrl, sFilename);
                        }
                    });

                    // A null listener means "no" just closes the dialog.
                    ab.setNegativeButton(activity.get().getString(R.string.no), null);
                } else {
                    ab.setMessage(activity.get().getString(R.string.app_is_up_to_date));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ab.setMessage(activity.get().getString(R.string.error_parsing_result) + " " + e.getMessage());
            }
        }

        // Showing a dialog on a finishing Activity's window would fail, so the result is dropped
        // in that case.
        if (!activity.get().isFinishing()) {
            ab.create().show();
        }
    }

    private void updateApp(String downloadUrl, String sDownloadFileName) {
        // This local dialog shadows the field and is dismissed by the completion receiver below.
        final ProgressDialog mProgressDialog = new ProgressDialog(activity.get());
        mProgressDialog.setTitle(R.string.app_name);
        mProgressDialog.setMessage(activity.get().getString(R.string.retrieving_update));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + sDownloadFileName;
        Uri uri = Uri.parse("file://" + destination);

        //Delete update file if exists
        try {
            // Clears any earlier file at the destination before the new download starts; failures
            // are only logged.
            File file = new File(destination);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //get url of app on server
        Uri downloadUri = Uri.parse(downloadUrl);
        //set download request
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setDescription(activity.get().getString(R.string.downloading_update));
        request.setTitle(activity.get().getString(R.string.app_name));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sDownloadFileName);
        // Both destination calls point at the same file in the public Downloads directory; this
        // later call sets the destination that is used.
        request.setDestinationUri(uri);

        //set download manager
        final DownloadManager manager = (DownloadManager) activity.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned here is how the receiver tells this download apart from others.
        final long downloadId = manager.enqueue(request);

        //set BroadcastReceiver to install app when .apk is downloaded
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, and the -1 default
                // never equals a real id.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }

                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Unregistering on the first matching broadcast makes the receiver one-shot, even
                // when the download failed.
                ctxt.unregisterReceiver(this);

                Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
                // Success requires a row for this id whose status is STATUS_SUCCESSFUL; otherwise
                // the method returns without starting the installer.
                boolean successful = cursor != null && cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                if (cursor != null) {
                    cursor.close();
                }
                if (!successful) {
                    return;
                }

                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sDownloadFileName);
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);

                // The file is exposed as a content URI through the FileProvider, and the read
                // grant added below lets the installer open it.
                install.setDataAndType(
                        FileProvider.getUriForFile(ctxt.getApplicationContext(),
                                ctxt.getApplicationContext().getPackageName() + PROVIDER_PATH,
                                file),
                        APP_INSTALL_PATH);

                // FLAG_ACTIVITY_NEW_TASK is required because ctxt is not an Activity context here.
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctxt.startActivity(install);
            }
        };
        //register receiver for when .apk download is complete
        activity.get().getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
