/*
 * Downloads an APK from the sync server and hands it to the system installer if it is an update of
 * this app. onCreate takes the URL from the launching intent, fixes the target folder on external
 * storage and starts DownloadingApkAsyncTask. Its background step adds reader parameters and
 * credentials, streams the response into a fixed file and notes whether the Content-Disposition
 * header named an .apk. onPostExecute then checks the saved archive's package name and version
 * code before opening the installer, and otherwise finishes with a toast.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.TCPIPHelper;
import com.melbevio.xpressentry.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;

public class DownloadAPKActivity extends AppCompatActivity {

    private final int BUFFER = 2048;
    String url;
    /**
     * Set by the background task from the response headers and read afterwards in onPostExecute;
     * it stays false when the header is missing or the request fails early.
     */
    boolean updateAPKFound = false;

    private final String APP_DIRECTORY = "/XpressEntry/", FILE_NAME = "XPress_Update.apk" , APK = ".apk";
    private final String PROVIDER_PATH = ".provider",
            APP_INSTALL_PATH = "application/vnd.android.package-archive";
    private String FOLDER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_apk);
        if ( getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent( );
        url = intent.getStringExtra("url");

        // Every download overwrites the same file, FOLDER + FILE_NAME, inside this directory.
        FOLDER =
                Environment
                        .getExternalStorageDirectory() + APP_DIRECTORY;
        new DownloadingApkAsyncTask().execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up arrow enabled in onCreate, just closes the
        // activity.
        finish();
        return true;
    }

    // Install the APK
    private void openPackageInstaller(String apkName) {

        Intent install = new Intent(Intent.ACTION_VIEW);
        // The content URI authority is the package name plus ".provider", and the read grant lets
        // the installer open the file through that URI.
        install.setDataAndType(FileProvider.getUriForFile(
                getApplicationContext(),
                getApplicationContext().getPackageName() + PROVIDER_PATH,
                new File(apkName)),
                APP_INSTALL_PATH);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);

    }

    // Exit activity with an error message
    private void exitWithMessage(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }



    public class DownloadingApkAsyncTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(DownloadAPKActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(getString(R.string.downloading_apk));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DownloadAPKActivity.this.getApplicationContext());

            try {
                String ip_address= prefs.getString("ip_address", null);
                int port = Integer.parseInt(Utils.getPort(getApplicationContext()));
                 String urlExtension = prefs.getString("url_extention", "");
                 String readerCredential = prefs.getString("reader_credential", "");

                //Add query parameters
                int id = prefs.getInt("reader_id", -1);
                Random r = new Random();
                float f = r.nextFloat();
                // The reader id (-1 if unset) and a random float are appended with a leading "&",
                // so each request URL differs; this changes the activity's url field itself.
                String signature = "&reader_id=" + String.valueOf(id) + "&r=" + String.valueOf(f);
                DownloadAPKActivity.this.url = DownloadAPKActivity.this.url + signature;

                //Create Connection
                String path = DownloadAPKActivity.this.url.substring(DownloadAPKActivity.this.url.indexOf("/files"));

                HttpURLConnection connection = TCPIPHelper.createConnection(ServerSync.AddCredential(DownloadAPKActivity.this.url, path, urlExtension,  ip_address, port, readerCredential), getApplicationContext());
                // A null connection skips the download entirely, leaving updateAPKFound false.
                if (connection != null) {

                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "XPressEntry-Android/839");
                    connection.connect();

                    // this will be useful so that you can show a tipical 0-100%
                    // progress bar
                    int fileLength = connection.getContentLength();

                    // download the file
                    //create folder if not present
                    File folder = new File(FOLDER);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }

                    //Don't proceed if file name isn't apk
                    String fileName = connection.getHeaderField("Content-Disposition");

                    // Only a header whose "filename=" appears after position 0 and that contains
                    // ".apk" counts as an update; the body is saved to the file either way.
                    if(fileName != null ) {
                        if (fileName.indexOf("filename=") > 0) {
                             updateAPKFound = fileName.contains(APK);
                        }
                    }

                    //streams are closed when the block exits
                    try (OutputStream output = new FileOutputStream(FOLDER + FILE_NAME);
                         InputStream input = connection.getInputStream()) {

                        byte[] buffer = new byte[BUFFER];
                        int readCount, total = 0;
                        while ((readCount = input.read(buffer)) != -1) {
                            total += readCount;
                            // publishing the progress....
                            if (fileLength > 0)
                                publishProgress("" + (int) (((long) total * 100) / fileLength));
                            output.write(buffer, 0, readCount);
                        }
                    } finally {
                        //disconnect
                        connection.disconnect();
                    }
                }

            } catch (Exception e) {
                // Any failure is only logged; onPostExecute still runs and judges the result by
                // updateAPKFound and the saved file.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            progressDialog.dismiss();

            //If a apk was found, then open package installer else download failed;
            if(updateAPKFound) {
                //Check if it is a valid app
                PackageManager pm = getPackageManager();
                String apkName = FOLDER + FILE_NAME;
                // getPackageArchiveInfo returns null when the file can't be parsed as a package,
                // such as after a truncated download.
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkName, 0);

                //If Package info is null, then there was error and it was unable
                //to read info
                if(packageInfo == null) {
                    exitWithMessage(R.string.something_went_wrong);
                }
                //Only an update of this application itself may be installed
                else if (!getPackageName().equals(packageInfo.packageName)) {
                    exitWithMessage(R.string.something_went_wrong);
                }
                //Don't proceed if version is same or lower version than existing
                else if (packageInfo.versionCode > 839) {
                    openPackageInstaller(apkName);
                }
                else
                {
                    exitWithMessage(R.string.new_version_apk_not_found);
                }
            }
            else {
                exitWithMessage(R.string.apk_not_found);
            }

        }
    }
}
