/*
 * Polls the server's /utc_time endpoint on a background thread started in onCreate and stopped by
 * interrupt in onDestroy. Each round builds the URL from shared preferences, reads the response,
 * and broadcasts either server_connected or server_disconnected. An "invalid credential" reply
 * also requests a device wipe. Otherwise the server time, adjusted by half the round trip, is
 * compared with device time, and a DATE_SETTING broadcast is sent if they differ by more than the
 * tolerance. The round ends by requesting credential reauthorization when the configured number of
 * minutes has passed, then sleeps for the configured interval.
 */
package com.melbevio.xpressentry.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.melbevio.xpressentry.classes.TCPIPHelper;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServerCheckService extends BaseXPressEntryService {

    /**
     * Reads the global AUTO_TIME setting with a default of 0; any positive value counts as
     * automatic.
     */
    public static boolean isTimeAutomatic(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0;
    }

    @Override
    public void onCreate() {
        Log.i("ServerCheckService:", "onStart");
        super.onCreate();
        mSyncThread = new syncThread();
        mSyncThread.setName("ServerCheckService");
        mSyncThread.start();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Interrupting during the sleep throws; the catch below re-sets the flag, so the loop
        // condition ends the thread.
        if (mSyncThread != null) {
            mSyncThread.interrupt();
        }
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    return Service.START_NOT_STICKY;
    }
    Thread mSyncThread ;
    private class syncThread extends  Thread{
        @Override
        public void run() {
            super.run();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            while (! isInterrupted()) {
                // Preferences are read inside the loop, so changes to address, port, scheme or
                // tolerance take effect on the next round.
                String ip = sp.getString("ip_address", "192.168.1.1");
                String port = Utils.getPort(getApplicationContext());
                String extension = sp.getString("url_extention", "http");
                // Tolerance in milliseconds; the default is 120000, which is two minutes.
                int accpetTimeDiff = sp.getInt("device_time_sync_max_difference", 2 * 60 * 1000);
                String serverURL = extension + "://" + ip + ":" + port + "/utc_time";
                Intent intent;
                HttpURLConnection conn = null;
                try {
                    conn = TCPIPHelper.createConnection(serverURL, getApplicationContext(), true);
                    // A null connection is treated as the server being unreachable.
                    if (conn == null) {
                        intent = new Intent("com.melbevio.xpressentry.action.server_disconnected");
                    } else {
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setRequestProperty("charset", "utf-8");
                        conn.setRequestProperty("User-Agent", "XPressEntry-Android/839");

                        // Taken just before connecting; together with receiveTime, taken after the
                        // whole body is read, it gives the round-trip time.
                        long sendTime = System.currentTimeMillis();

                        conn.connect();
                        InputStream in =  conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                        String result = sb.toString();
                        long receiveTime = System.currentTimeMillis();
                        long calculatedServerTime = Math.abs(sendTime - receiveTime);
                        in.close();
                        // Half the round trip is used as the one-way delay. For example, a body
                        // read 400 ms after sendTime adds 200 ms to the server time.
                        long compensatedServerTime = calculatedServerTime/2;
                        if (result.contains("invalid credential")) {
                            // A wipe is requested only while the "invalid" preference is false;
                            // the round still reports disconnected either way.
                            if (!sp.getBoolean("invalid",false)){
                                Intent credentialIntent = new Intent("com.melbevio.xpressentry.action.wipe_device");
                                XPressEntry.broadcast(credentialIntent);
                            }
                            intent = new Intent("com.melbevio.xpressentry.action.server_disconnected");
                        } else {
                            // The body is split on ':'. The server time is rebuilt from parts 1 to
                            // 3, with the last part cut at the first '<'. For example, "label:DATE
                            // HH:MM:SS.mmm<..." gives "DATE HH", "MM" and "SS.mmm". With fewer
                            // than four parts the index throws, and the round reports
                            // disconnected.
                            String[] seperateds = result.split(":");
                            String[] endSeperatored = seperateds[3].split("<");
                            SimpleDateFormat sdfXF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                            sdfXF.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String receivedServerTime = seperateds[1] + ":" + seperateds[2] + ":" + endSeperatored[0];
                            SimpleDateFormat sdf;
                            // A decimal point in the seconds decides whether the pattern includes
                            // milliseconds. sdf uses the device's default time zone.
                            if (endSeperatored[0].contains(".")) {
                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            } else {
                                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            }
                            String currentDeviceTime = sdfXF.format(new Date());
                            Date receivedServerTimeDate = sdf.parse(receivedServerTime);
                            receivedServerTimeDate.setTime(receivedServerTimeDate.getTime() + compensatedServerTime);
                            // The UTC device string is parsed with the same sdf as the server
                            // value, so both share one zone and the offset cancels in the
                            // difference. With the no-fraction pattern, parsing stops at the
                            // seconds and drops the milliseconds.
                            Date currentDeviceTimeDate = sdf.parse(currentDeviceTime);
                            // For example, with the default 120000 ms tolerance, a server time 3
                            // minutes ahead triggers DATE_SETTING and reports disconnected, while
                            // 1 minute ahead reports connected.
                            if (receivedServerTimeDate != null && currentDeviceTimeDate != null && Math.abs(receivedServerTimeDate.getTime() - currentDeviceTimeDate.getTime()) > accpetTimeDiff) {
                                Intent dateIntent = new Intent("com.melbevio.xpressentry.action.DATE_SETTING");
                                dateIntent.putExtra("current_server_time", receivedServerTimeDate.getTime());
                                XPressEntry.broadcast(dateIntent);
                                intent = new Intent("com.melbevio.xpressentry.action.server_disconnected");
                            } else {
                                intent = new Intent("com.melbevio.xpressentry.action.server_connected");

                            }
                            Date currentDeviceDate = new Date(System.currentTimeMillis());
                            long currentDateTime = currentDeviceDate.getTime();
                            // Reached only when the body parsed without error; stores the device
                            // time of that round.
                            sp.edit().putLong("current_date_time", currentDateTime).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, including a malformed body or a parse error, reports
                    // disconnected.
                    intent = new Intent("com.melbevio.xpressentry.action.server_disconnected");
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                // Every path above sets intent, so exactly one connected or disconnected broadcast
                // goes out each round.
                XPressEntry.broadcast(intent);
                try{
                    // Zero or less turns the reauthentication check off; the value is compared as
                    // minutes.
                    int reauthenticationTime = sp.getInt("reauthentication_time",0);
                    if (reauthenticationTime > 0) {
                        Date currentDeviceDate = new Date(System.currentTimeMillis());
                        long lastReauthenticationTime = sp.getLong("last_reauthentication_time", -1L);
                        // With no stored time (default -1), the current time is used, so the
                        // difference is 0 and no reauthorization is requested.
                        Date lastReauthenticationDate = lastReauthenticationTime > 0 ? new Date(lastReauthenticationTime) : currentDeviceDate;
                        long diff = (currentDeviceDate.getTime() - lastReauthenticationDate.getTime()) / 1000; //convert to seconds
                        long minutes = diff / 60; //convert to minutes
                        long days = minutes / 60 / 24;
                        // For example, a setting of 60 with the last reauthentication 90 minutes
                        // ago gives 90 ≥ 60. The request then repeats every round while these
                        // values stay the same.
                        if (minutes >= reauthenticationTime && !sp.getBoolean("invalid",false)) {
                            Intent reauthIntent = new Intent("com.melbevio.xpressentry.action.require_credential_reauthorize");
                            XPressEntry.broadcast(reauthIntent);
                        }
                    }
                    // The interval setting is in seconds; for example, 30 sleeps 30000 ms.
                    Thread.sleep(XPressEntry.getInstance().getServerConnectionCheckTimeInterval() * 1000);
                }catch (Exception e){
                    // Any exception, including the interrupt from onDestroy during the sleep, sets
                    // the interrupt flag again, so the loop exits.
                    mSyncThread.interrupt();
                }
            }
        }
    }




}
