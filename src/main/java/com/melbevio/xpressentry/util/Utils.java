/*
 * Static helpers shared across the app: tagged logging, thread and network checks, keyboard
 * hiding, date arithmetic and formatting, stream and file I/O, and reading stored keys, ports and
 * the server IP from default SharedPreferences. They also load the states list from a raw JSON
 * resource and set TextView text and size. The helpers are independent of one another. Three date
 * converters parse "yyyy-MM-dd HH:mm:ss" as UTC and format in the device's default time zone; on a
 * parse failure every converter writes the crash report and returns null.
 */
package com.melbevio.xpressentry.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.BaseObjectModel;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.KeyStoreHelper;
import com.melbevio.xpressentry.util.functional.NonNullBiConsumer;
import com.melbevio.xpressentry.util.functional.NonNullTriConsumer;
import com.thz.keystorehelper.KeyStoreManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Interval;
import org.joda.time.Period;

public interface Utils {
    /**
     * Each log tag is this prefix plus the simple class name, for example "XPressEntry@Utils".
     */
    String TAG_PRE = "XPressEntry@";

    String TEMP_FAHRENHEIT = "\u2109";
    String TEMP_DEGREE_CELSIUS = "\u2103";

    int MIN_SEARCH_LENGTH = 0;

    /**
     * A null message is logged as the text "null", and non-strings are logged through toString().
     */
    private static void log(NonNullBiConsumer<String, String> log, Class<?> classToTag, Object logicText) {
        log.accept(TAG_PRE + classToTag.getSimpleName(), logicText == null ? "null" : logicText instanceof String ? (String)logicText : logicText.toString());
    }

    private static void log(NonNullTriConsumer<String, String, Throwable> log, Class<?> classToTag, Object logicText, Throwable e) {
        log.accept(TAG_PRE + classToTag.getSimpleName(), logicText == null ? "null" : logicText instanceof String ? (String)logicText : logicText.toString(), e);
    }

    static void logD(Class<?> classToTag, Object logicText) {
        log((tag, text) -> Log.d(tag, text), classToTag, logicText);
    }

    static void logE(Class<?> classToTag, Object logicText) {
        log((tag, text) -> Log.e(tag, text), classToTag, logicText);
    }

    static void logD(Class<?> classToTag, Object logicText, Throwable e) {
        log((tag, text, ex) -> Log.d(tag, text, ex), classToTag, logicText, e);
    }

    static void logE(Class<?> classToTag, Object logicText, Throwable e) {
        log((tag, text, ex) -> Log.e(tag, text, ex), classToTag, logicText, e);
    }

    /**
     * Threads without a Looper get null from myLooper() and so return false.
     */
    static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        // When nothing has focus, a new View is created so there is still a view to read a window
        // token from.
        if (view == null) {
            view = new View(activity);
        }

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Only checks that an active network exists, not that it can reach the server.
            if (connectivityManager != null
                    && connectivityManager.getActiveNetworkInfo() != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null or empty input returns false before the pattern runs.
     */
    static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Splits the gap into whole hours, minutes and seconds without padding or a day unit:
     * 3,723,000 ms gives 1 hour, a 123,000 ms remainder, 2 minutes and 3 seconds, so the result is
     * "1:2:3". It also prints to standard output.
     */
    static String printDifference(Date startDate, Date endDate) {
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();

        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;

        long elapsedHour = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinute = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        System.out.printf(
                "%d hours, %d minutes, %d seconds%n",
                elapsedHour, elapsedMinute, elapsedSeconds);

        return elapsedHour+":"+elapsedMinute+":"+elapsedSeconds;
    }

    /**
     * Joda's Interval rejects an end before the start. Years are folded into months, and the
     * coarsest non-zero unit picks the format: 9 days yields 1 week plus the week_plus text, and
     * 36 hours yields "1d 12h 0m".
     */
    static String getTimeDifference(Date startDate, Date endDate, Context context) {
        Interval interval = new Interval(startDate.getTime(), endDate.getTime());
        Period period = interval.toPeriod();

        int months = period.getYears() * 12 + period.getMonths();
        int weeks = period.getWeeks();
        int days = period.getDays();
        int hours = period.getHours();
        int minutes = period.getMinutes();
        int seconds = period.getSeconds();
        String diff;

        if (months != 0) {
            if (months == 1) {
                diff = months + context.getString(R.string.month_plus);
                return diff;
            } else {
                diff = months + context.getString(R.string.months_plus);
                return diff;
            }
        } else if (weeks != 0) {
            if (weeks == 1) {
                diff = weeks + context.getString(R.string.week_plus);
                return diff;
            } else {
                diff = weeks + context.getString(R.string.weeks_plus);
                return diff;
            }
        } else if (days >= 2) {
            diff = context.getString(R.string.two_days_plus);
            return diff;
        } else if ((days != 0)) {
            return days +"d "+hours+"h "+minutes+"m";
        }else if (hours != 0) {
            return hours+"h "+minutes+"m";
        } else {
            return minutes+"m "+seconds+"s";
        }
    }

    /**
     * Formatting and then re-parsing with desiredFormat drops the fields that the format omits, so
     * a date-only format gives midnight, in the default zone, of the local calendar day.
     */
    static Date convertStringToDate(String dateString, String desiredFormat) {
        Date convertdate = null;

        String pattern = "yyyy-MM-dd HH:mm:ss";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(dateString);

            SimpleDateFormat dateFormat = new SimpleDateFormat(desiredFormat);
            dateFormat.setTimeZone(TimeZone.getDefault());
            String formattedDate = dateFormat.format(date);
            convertdate = dateFormat.parse(formattedDate);

        } catch (ParseException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return convertdate;
    }

    /**
     * Parses with desiredFormat and reformats with displayFormate, both in the default zone and
     * locale, so no time-zone shift happens.
     */
    static String changeDateFormate(String dateString, String desiredFormat, String displayFormate) {
        String convertdate = null;

        String pattern = desiredFormat;

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            Date date = simpleDateFormat.parse(dateString);

            SimpleDateFormat dateFormat = new SimpleDateFormat(displayFormate);
            convertdate = dateFormat.format(date);

        } catch (ParseException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return convertdate;
    }


    /**
     * Same UTC-to-local conversion as convertStringToDate, but it returns the formatted string and
     * uses the default locale.
     */
    static String convertStringToDateFormat(String dateString, String desiredFormat) {
        String convertdate = null;

        String pattern = "yyyy-MM-dd HH:mm:ss";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(dateString);

            SimpleDateFormat dateFormat = new SimpleDateFormat(desiredFormat);
            dateFormat.setTimeZone(TimeZone.getDefault());
            convertdate = dateFormat.format(date);

        } catch (ParseException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return convertdate;
    }

    /**
     * Locale.US on both formatters keeps digits and month names independent of the device
     * language.
     */
    static String dateUTCToLocal(String dateString, String desiredFormat) {
        String convertdate = null;

        String pattern = "yyyy-MM-dd HH:mm:ss";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(dateString);

            SimpleDateFormat dateFormat = new SimpleDateFormat(desiredFormat, Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());
            convertdate = dateFormat.format(date);

        } catch (ParseException e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return convertdate;
    }

    /**
     * Reads from the class loader's resources, not from Android res; a missing name throws
     * IOException, and the stream is closed even if reading fails.
     */
    static byte[] readFileResource(String name, Context context) throws IOException{
        InputStream stream = context.getClass().getClassLoader()
                .getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("cannot find resource: " + name);
        }
        try {
            return getBytesFromInputStream(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Creates or overwrites the file at path and closes it through try-with-resources.
     */
    static void writeFile(byte[] bytes, String path) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(bytes);
        }
    }

    /**
     * Reads in 4 KB chunks until end of stream; the caller keeps ownership of the stream and must
     * close it.
     */
    static byte[] getBytesFromInputStream(InputStream is) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];

        for (int len; (len = is.read(buffer)) != -1;) {
            bos.write(buffer, 0, len);
        }

        bos.flush();
        byte[] resp = bos.toByteArray();
        return resp;
    }

    /**
     * An empty stored value is returned unchanged; anything else goes to KeyStoreHelper.decrypt.
     */
    static String getDecryptKey(Context con) {
        String sKey = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

        sKey = prefs.getString("secretDatabaseKey", "");

        if (sKey.isEmpty()) {
            return sKey;
        } else {
            return KeyStoreHelper.decrypt(sKey);
        }
    }

    /**
     * Calls generateKeyStoreKey before each encryption, and any exception yields an empty string.
     */
    static String encryptKey(String key){
        try {
            KeyStoreHelper.generateKeyStoreKey();
            return KeyStoreHelper.encrypt(key);
        }catch (Exception e){
            return "";
        }
    }

    /** No matter what, if it fails, return a blank string */
    static String getDeprecatedDecryptKey(Context con) {
        // Reads the same preference key as getDecryptKey but decrypts it through KeyStoreManager
        // instead.
        String sKey = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

        sKey = prefs.getString("secretDatabaseKey", "");

        if (sKey.isEmpty()) {
            return sKey;
        } else {
            try {
                return KeyStoreManager.getInstance(con).decryptData(sKey, "melbevio");
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Ports are stored as strings; use_ssl chooses https_port (default "30001") over http_port
     * (default "30000").
     */
    static String getPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String port;

        if (prefs.getBoolean("use_ssl", false)) {
            port = prefs.getString("https_port", "30001");
        } else {
            port = prefs.getString("http_port", "30000");
        }

        return port;
    }

    /**
     * Always returns the HTTP port, whatever use_ssl is set to.
     */
    static String getLiveStreamPort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String port = prefs.getString("http_port", "30000");
        return port;
    }

    /**
     * A null URI or a null path makes File throw NullPointerException, which is caught, so the
     * method returns false.
     */
    static boolean deleteTempFile(Uri imageUri) {
        try {
            File file = new File(imageUri.getPath());

            if (file.exists()) {
                return file.delete();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    static ArrayList<BaseObjectModel> getStatesArrayList(Context context) {
        // Reads the raw states resource fully and parses it with Gson as an array of
        // BaseObjectModel.
        InputStream inputStream = context.getResources().openRawResource(R.raw.states);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        try {
            for (int len; (len = inputStream.read(buffer)) != -1;) {
                byteArrayOutputStream.write(buffer, 0, len);
            }

            byteArrayOutputStream.close();
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonString = byteArrayOutputStream.toString();

        Gson gson = new Gson();

        // Parse Model from JSON
        BaseObjectModel[] baseObjectModels = gson.fromJson(jsonString, BaseObjectModel[].class);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        ArrayList<BaseObjectModel> modelArrayList = new ArrayList<>(Arrays.asList(baseObjectModels));

        return modelArrayList;
    }

    static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getAppVersion(){
        // The build number here is the same 839 that UpdateApplication compares against.
        return "3.6.839";
    }

    /**
     * Returns null when no IP address has been saved.
     */
    static String getIPAddress(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("ip_address", null);
    }

    static void setTextViewTextAndSize(Activity activity, TextView tv, int id) {
        setTextViewTextAndSize(activity, tv, activity.getString(id));
    }

    static void setTextViewTextAndSize(Activity activity, TextView tv, String text) {
        // With use_text_size on, the saved text_size is used (default 40); otherwise text longer
        // than 18 characters gets 40, and shorter text leaves the size unchanged. For example,
        // "Access granted" has 14 characters, so its size stays as it is.
        Integer textSize = XPressEntry.prefs().getBoolean("use_text_size", false)
                ? Integer.valueOf(XPressEntry.prefs().getInt("text_size", 40))
                : text.length() > 18 ? Integer.valueOf(40) : null;

        // Posting to the UI thread lets callers use this from any thread.
        activity.runOnUiThread(() -> {
            if (textSize != null)
                tv.setTextSize(textSize);

            tv.setText(text);
        });
    }

    /**
     * Only the first non-whitespace character after whitespace is title-cased and the rest are
     * lowercased, with whitespace kept as is: "hELLO   wORLD" becomes "Hello   World", and null
     * returns null.
     */
    static String toTitleCase(String string) {
        if(string == null)
            return null;

        StringBuilder sb = new StringBuilder(string);
        boolean nextTitleCase = true;
        int length = sb.length();

        for(int i = 0; i < length; i++) {
            char c = sb.charAt(i);

            if(nextTitleCase) {
                if(!Character.isWhitespace(c)) {
                    c = Character.toTitleCase(c);
                    sb.setCharAt(i, c);
                    nextTitleCase = false;
                }
            }
            else {
                if(Character.isWhitespace(c))
                    nextTitleCase = true;
                else
                    sb.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return sb.toString();
    }
}
