/*
 * Appends exception reports to a text file and manages that file. initialize must run first to
 * store the context and folder used by writeToFile, deleteFileExceedsLimit and deleteFile.
 * crashReportPath is shared static state that writeToFile may replace with a fallback folder. Each
 * report holds a timestamp header, the stack trace from getStackTrace, device details and a
 * separator line.
 */
package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CrashReport {

    private static final String TAG = "CrashReport";
    private static final String crashReportFileName = "crash_report" + ".txt";

    private static Context applicationContext;
    private static String crashReportPath;

    /**
     * Nothing is checked here; writeToFile checks the folder on each call.
     */
    public static void initialize(Context application, String crashFilePath){
        applicationContext = application;
        crashReportPath = crashFilePath;
    }


    /**
     * Returns the stack trace of the given throwable as a string.
     * @throwable: the exception to describe.
     */
    public static String getStackTrace(Throwable throwable){
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace also writes the cause chain, so wrapped exceptions appear together with
        // their causes.
        throwable.printStackTrace(printWriter);
        String exceptionDetails = writer.toString();
        printWriter.close();
        return exceptionDetails;
    }



    /**
     *  Appends a crash report to the crash report text file.
     * @param exceptionDetails: string containing app crash details
     *
     */
    public static void writeToFile(String exceptionDetails){

        // A null or empty path becomes the empty string, which the branches below treat as the
        // signal to use the fallback folder.
        if(TextUtils.isEmpty(crashReportPath)) {
            crashReportPath = "";
            Log.e(TAG, "Path provided doesn't exists");
        }
        File file = new File(crashReportPath);
        // A missing path, or one that names a regular file, also switches to the fallback; file
        // still holds that path, so path is built from it until a branch below replaces it.
        if (!file.exists() || !file.isDirectory()){
            crashReportPath = "";
            Log.e(TAG,"Crash Report path provided doesn't exists : " + file + "\nSaving crash report at : ");
        }

        String path = file + "/" + crashReportFileName;

        // Above API 29 without all-files access, the report always goes to the public Downloads
        // folder, even when a valid path was given.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

            if(!Environment.isExternalStorageManager()){
                path = (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), crashReportFileName)).toString();
                Log.e(TAG,"File access permission is not granted...Saving the crash report in Download folder");

            } else {
                // With all-files access and no usable path, a fixed folder under external storage
                // is created and stored in crashReportPath, so later calls skip the fallback.
                if(crashReportPath.isEmpty()) {
                    file = new File(Environment.getExternalStorageDirectory() + "/XpressEntry/crash");
                    if (!file.exists()) {
                        boolean mkdirs = file.mkdirs();
                        // Returning here drops the report; only the log line remains.
                        if (!mkdirs) {
                            Log.e(TAG, "Error in creating crash folder");
                            return;
                        } else {
                            Log.e(TAG, "Crash folder created");
                        }
                    }
                    path = file + "/" + crashReportFileName;
                    crashReportPath = file.getPath();
                }
            }
        } else {
            // API 29 and below use the same fallback folder without the permission check.
            if (crashReportPath.isEmpty()) {
                file = new File(Environment.getExternalStorageDirectory() + "/XpressEntry/crash");
                if (!file.exists()) {
                    boolean mkdirs = file.mkdirs();
                    if (!mkdirs) {
                        Log.e(TAG, "Error in creating crash folder");
                        return;
                    } else {
                        Log.e(TAG, "Crash folder created");
                    }
                }
                path = file + "/" + crashReportFileName;
                crashReportPath = file.getPath();
            }
        }

        try {

            // true opens the file in append mode, so reports pile up until deleteFileExceedsLimit
            // or deleteFile removes the file.
            FileOutputStream fileOutputStream = new FileOutputStream(path, true);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            String crashLogTime = getCrashLogTime();
            String header = "Exception at "+crashLogTime;
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write("\n\n"+header+"\n\n");
            bufferedWriter.write(exceptionDetails);
            bufferedWriter.write("\n"+getDeviceDetails(applicationContext));
            bufferedWriter.write("\n---------------------------\n");
            bufferedWriter.flush();
            bufferedWriter.close();
            Log.d(TAG,"Crash report saved in : "+path+" \n Crash report : "+exceptionDetails);

        } catch (Exception exceptions) {
            exceptions.printStackTrace();
        }
    }





    /**
     * Delete crash report files which is more than max limit byte
     * @param maxFileSizeLimit: max limit size of crash file in bytes
     */
    public static void deleteFileExceedsLimit(float maxFileSizeLimit){
        // Uses crashReportPath as last set by initialize or writeToFile.
        File folderName = new File(crashReportPath);
        File fileName = new File(folderName, crashReportFileName);

        try {
            // The long length is turned into an int through a string; a size beyond int range
            // throws NumberFormatException, which also deletes the file, while a missing file has
            // length 0 and is kept.
            int length = Integer.parseInt(String.valueOf(fileName.length()));

            // With a limit of 1048576, a file of 1048577 bytes is deleted and one of exactly
            // 1048576 bytes is kept.
            if (length > maxFileSizeLimit) {
                boolean delete = fileName.delete();
            }
        } catch (NumberFormatException ex) {
            boolean delete = fileName.delete();
        }
    }


    /**
     *  Returns the formatted string as per given format.
     */
    private static String getCrashLogTime(){
        // Uses the default time zone and locale, and the output carries no zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return (simpleDateFormat.format(date));
    }



    /*
        Method to get the device details
     */
    public static String getDeviceDetails(Context context) {
        StringBuilder sb = new StringBuilder();
        // Utils.getDeviceId and Utils.getAppVersion supply the first two values, and the rest come
        // from the time zone and the Build fields of the running device.
        sb.append("Device Information").append("\n")
          .append("DEVICE.ID : ").append(Utils.getDeviceId(context)).append("\n")
          .append("APP.VERSION").append(" : ").append(Utils.getAppVersion()).append("\n")
          .append("TIMEZONE").append(" : ").append(TimeZone.getDefault().getID()).append("\n")
          .append("VERSION.RELEASE").append(" : ").append(Build.VERSION.RELEASE).append("\n")
          .append("VERSION.SDK.NUMBER").append(" : ").append(Build.VERSION.SDK_INT).append("\n")
          .append("BRAND").append(" : ").append(Build.BRAND).append("\n")
          .append("CPU_ABI").append(" : ").append(Build.CPU_ABI).append("\n")
          .append("DISPLAY").append(" : ").append(Build.DISPLAY).append("\n")
          .append("FINGERPRINT").append(" : ").append(Build.FINGERPRINT).append("\n")
          .append("HARDWARE").append(" : ").append(Build.HARDWARE).append("\n")
          .append("MANUFACTURER").append(" : ").append(Build.MANUFACTURER).append("\n")
          .append("MODEL").append(" : ").append(Build.MODEL).append("\n")
          .append("PRODUCT").append(" : ").append(Build.PRODUCT).append("\n")
          .append("SERIAL").append(" : ").append(Build.SERIAL);

        return sb.toString();
    }

    public static void deleteFile() {
        File folderName = new File(crashReportPath);
        File fileName = new File(folderName, crashReportFileName);

        // The toast says whether a file was deleted; it needs the applicationContext that
        // initialize stored.
        if (fileName.delete()) {
            Toast.makeText(applicationContext, R.string.crashlist_cleared, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(applicationContext,R.string.crashlist_nothing_clear, Toast.LENGTH_SHORT).show();
        }
    }

}
