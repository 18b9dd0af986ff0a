/*
 * Keeps the device's activity queue and lists in step with a server in the background. On creation
 * it goes foreground on API 26+, starts an optional periodic upload timer, listens for local
 * queue-insert broadcasts and preference changes, and opens a reader-stream WebSocket if that is
 * enabled. Text messages carry a version hash, and comparing it with XPressEntry.g_sVersionHash
 * decides between posting queued activity and resynchronising lists. Socket callbacks and the
 * preference listener only set bRestartWebSocketClient; a background thread polls that flag every
 * five seconds and rebuilds the client. onDestroy sets bClosing under the service's monitor before
 * tearing down, so the poller and the callbacks stop reconnecting.
 */
package com.melbevio.xpressentry.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CustomWebSocketClient;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses IntentService only for its service lifecycle; all work is set up in onCreate, and
 * onStartCommand keeps intents from reaching onHandleIntent.
 */
public class SyncService extends IntentService {

    //region members

    String sIP;
    int iPort;
    int iWebSocketPort;
    
    String sGUID;
    boolean bWebSocketSSL;
    boolean bVerifySSLHostname;
    /**
     * Null when data_update_freq is not positive or after stopDataUpdateTimer, and
     * stopDataUpdateTimer relies on that.
     */
    Timer dateUpdateTimer;
    private SharedPreferences prefs;
    /**
     * Static, so the one client reference is shared by every instance of the service;
     * stopWebSocketClient closes and clears it.
     */
    private static CustomWebSocketClient mCustomWebSocket;

    /**
     * Replaced by a new ServerSync on every startWebSocketClient call and null before the first
     * one, which is why the broadcast receiver checks it.
     */
    ServerSync mSyncClass;

    //endregion

    // region Notification Handling

    final String NOTIFICATION_CHANNEL_ID = "XPressEntry";
    final String NOTIFICATION_CHANNEL_NAME = "XPressEntry Service";

    final String NOTIFICATION_TITLE = "XPressEntryService";
    final int NOTIFICATION_ID = 100;

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        // The channel is built at IMPORTANCE_MIN but lowered to IMPORTANCE_NONE before it is
        // registered, so it is registered as NONE; the returned id is what the notification
        // builder needs.
        NotificationChannel channel =
                new  NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
     
        return NOTIFICATION_CHANNEL_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so older versions skip straight to the
        // setup below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = createNotificationChannel(notificationManager);
            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.xpetestlogo)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
        }

        // Code to start reader web sockets, data update timer etc.
        prefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);

        // Scheduled before startWebSocketClient assigns mSyncClass; the task reads mSyncClass only
        // when it fires, one full period later.
        startDataUpdateTimer();

        IntentFilter activityQueueInsertFilter = new IntentFilter();
        activityQueueInsertFilter.addAction("com.melbevio.xpressentry.action.activity_queue_message_inserted");
        // Registered before mSyncClass is created by startWebSocketClient below, so the receiver
        // guards against null.
        LocalBroadcastManager.getInstance(SyncService.this).registerReceiver(broadcastReceiver, activityQueueInsertFilter);

        prefs.registerOnSharedPreferenceChangeListener(spChanged);

        startWebSocketClient();

        // After this first start, the poll thread performs every restart of the socket client.
        webSocketTimerRestartThread = new WebSocketTimerRestartThread();
        webSocketTimerRestartThread.setName("WebSocket TimerRestartThread");
        webSocketTimerRestartThread.start();
    }

    // Strips the "&versions_hash=" prefix and returns the hash value
    private String parseMessage(String sMessage){
        // Drops the first 15 characters whatever they are, without checking them; a text shorter
        // than that throws StringIndexOutOfBoundsException.
        return sMessage.substring("&versions_hash=".length());
    }

    /**
     * Set once in onDestroy while holding the service's monitor; the callbacks and the poll thread
     * read it to stop reconnecting.
     */
    private boolean bClosing = false;
    @Override
    public void onDestroy() {
        super.onDestroy();
    
        // Unregistered first so preference edits during teardown no longer touch ServerSync, the
        // timer or the restart flag.
        prefs.unregisterOnSharedPreferenceChangeListener(spChanged);
    
        // This is the monitor the poll thread holds around its stop/start pair, so a restart in
        // progress finishes before bClosing is set, and any later one sees bClosing and breaks.
        synchronized (this) {
            bClosing = true;
            stopWebSocketClient();
        }
        stopDataUpdateTimer();
    
        // Unregister local message broadcaster
        LocalBroadcastManager.getInstance(SyncService.this).unregisterReceiver(broadcastReceiver);
    
        // The interrupt wakes the poll thread from its sleep; it then exits because bClosing is
        // already true.
        if( webSocketTimerRestartThread != null ) {
            webSocketTimerRestartThread.interrupt();
            webSocketTimerRestartThread = null;
        }
    }

    private void startDataUpdateTimer() {
        // Check for data update timer
        float fDataUpdateFreq = prefs.getFloat("data_update_freq", -1);
        // The -1 default means nothing is stored, and zero or below disables the timer. The value
        // is in minutes: 0.5 gives Math.round(0.5*60*1000) = 30000 ms.
        if (fDataUpdateFreq > 0) {
            // Convert freq to milliseconds
            int iFreqInMS = Math.round(fDataUpdateFreq * 60 * 1000);
            dateUpdateTimer = new Timer("DataUpdateTimer");
            // The first run comes after one period and then repeats every period, each time
            // posting queued activity with true as the first argument.
            dateUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mSyncClass.postActivityDataToServer(true, false);
                }
            }, iFreqInMS, iFreqInMS);
        }
    }

    private void stopDataUpdateTimer() {
        // A cancelled Timer cannot be scheduled again, so the field is nulled and
        // startDataUpdateTimer creates a fresh one.
        if (dateUpdateTimer != null) {
            dateUpdateTimer.cancel();
            dateUpdateTimer.purge();
            dateUpdateTimer = null;
        }
    }


    /**
     * Set by the socket callbacks and the preference listener; read and cleared by the poll
     * thread.
     */
    boolean bRestartWebSocketClient = false;
    private void startWebSocketClient() {
        // Local Variables
        sIP = prefs.getString("ip_address", "");
        // Integer.parseInt throws NumberFormatException if the live-stream port is not numeric,
        // which ends this start before ServerSync or the socket are created.
        iPort = Integer.parseInt(Utils.getLiveStreamPort(this));
        sGUID = prefs.getString("GUID", "");
        iWebSocketPort = prefs.getInt("websocket_port", 30002);
        bWebSocketSSL = prefs.getBoolean("websocket_ssl", true);
        // Without SSL, and unless use_websocket_port_for_live_stream is set, the socket uses the
        // live-stream port. For example, a live-stream port of 8080 with websocket_port 30002
        // connects on 8080.
        if(bWebSocketSSL == false && prefs.getBoolean("use_websocket_port_for_live_stream", false) == false) {
            iWebSocketPort = iPort;
        }
        bVerifySSLHostname = prefs.getBoolean("validate_service_certificate", true);

        // A fresh ServerSync is built on every start, including each restart by the poll thread.
        mSyncClass = new ServerSync(SyncService.this);

        // Verify if reader stream is enabled
        boolean b_enable_reader_stream = prefs.getBoolean("enable_reader_stream", false);
        // With the reader stream off, no socket exists, so no callback will ever request a
        // restart.
        if (b_enable_reader_stream) {
            // Start Web Socket Class
            mCustomWebSocket = new CustomWebSocketClient(sGUID, sIP, iWebSocketPort, bWebSocketSSL, bVerifySSLHostname, syncServiceWebSocketAdapter);
            mCustomWebSocket.Start();
        }
    }

    private void stopWebSocketClient() {
        // Cleared before closing so the disconnect this close triggers does not match
        // mConnectedWebSocket and does not request another restart.
        mConnectedWebSocket = null;
        if (mCustomWebSocket != null) {
            mCustomWebSocket.Close();
            mCustomWebSocket = null;
        }
    }

    /**
     * Synchronized on the service, the same monitor that onDestroy and the poll thread use, so
     * timer swaps do not interleave with them.
     */
    private synchronized void restartDataUpdateTimer() {
        stopDataUpdateTimer();
        startDataUpdateTimer();
    }

    // The socket that last connected; only its disconnect asks for a restart.
    private volatile WebSocket mConnectedWebSocket;

    WebSocketAdapter syncServiceWebSocketAdapter = new WebSocketAdapter() {
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            // A message that arrives during shutdown tears the client down instead of syncing.
            if( bClosing ) {
                bRestartWebSocketClient = false;
                stopWebSocketClient();
                return;
            }
            // Example: the text "&versions_hash=abc" gives versionHash "abc".
            String versionHash = parseMessage(text);
            int iQueueCount = mSyncClass.getQueuedRecordCount();
            // With records waiting, the upload runs either way. A new hash, or the first one, is
            // stored and passes true; an unchanged hash passes false.
            if( iQueueCount > 0 ) {
                XPressEntry.appendToDebugLog("WebSocket onTextMessage Queue Count Set " + versionHash + " iQueueCount: " + iQueueCount, prefs);
                if( XPressEntry.g_sVersionHash.equals(versionHash) == false ||
                        XPressEntry.g_sVersionHash.equals("") == true ) {
                    XPressEntry.g_sVersionHash = versionHash;
                    mSyncClass.postActivityDataToServer(true, false);
                } else {
                    mSyncClass.postActivityDataToServer(false, false);
                }
            } else {
                // With an empty queue, lists are resynchronised only when the hash differs from
                // the stored one or none is stored yet, and the stored hash is updated before the
                // sync.
                if( XPressEntry.g_sVersionHash.equals(versionHash) == false ||
                        XPressEntry.g_sVersionHash.equals("") == true ) {
                    XPressEntry.appendToDebugLog("WebSocket onTextMessage Queue Hash is Different old:" + XPressEntry.g_sVersionHash + " new:" + versionHash, prefs);
                    XPressEntry.g_sVersionHash = versionHash;
                    mSyncClass.SynchronizeLists(null);
                }
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            XPressEntry.appendToDebugLog("WebSocket onConnected", prefs);
            // Remembered so that only this socket's later disconnect asks for a restart.
            mConnectedWebSocket = websocket;
            // On each connect, pending records are uploaded if there are any; otherwise the lists
            // are synchronised.
            int iQueueCount = mSyncClass.getQueuedRecordCount();
            if( iQueueCount > 0 ) {
                mSyncClass.postActivityDataToServer(true, false);
            } else {
                mSyncClass.SynchronizeLists(null);
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            XPressEntry.appendToDebugLog("WebSocket onConnectError " + exception, prefs);
            XPressEntry.appendToDebugLog("WebSocket onConnectError " + exception.getMessage(), prefs);
            // The poll thread retries within about five seconds; during shutdown no retry is
            // requested.
            if( bClosing == false ) {
                bRestartWebSocketClient = true;
            }
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {

        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            XPressEntry.appendToDebugLog("WebSocket onDisconnected ", prefs);
            // Comparing against mConnectedWebSocket ignores disconnects of a replaced socket or
            // one that was closed on purpose.
            if( bClosing == false && websocket == mConnectedWebSocket ) {
                bRestartWebSocketClient = true;
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {

        }
    };

    // endregion

    // region Broadcast Receivers

    // Broadcast Receivers
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Compared case-insensitively with the action the service registered for in onCreate.
            if (action != null && action.equalsIgnoreCase("com.melbevio.xpressentry.action.activity_queue_message_inserted")) {

                if( mSyncClass != null ) {
                    XPressEntry.appendToDebugLog(" Entering PostActivity BroadcastReceiver", prefs);
                    // Posts with false as the first argument, the same value onTextMessage uses
                    // when the hash is unchanged.
                    mSyncClass.postActivityDataToServer( false, false );
                }
            }
        }
    };

    //region Preference Change Receiver

    SharedPreferences.OnSharedPreferenceChangeListener spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A null key is ignored so the equals checks below cannot throw.
            if(key == null) return;

            // Handle changing values for server connection
            if (key.equals("ip_address") || key.equals("use_ssl") || key.equals("https_port") || key.equals("http_port")) {
                // Update values in ServerSync
                if (mSyncClass != null) {
                    // ip_address and the HTTP and HTTPS ports both refresh ServerSync here and
                    // also request a socket restart below.
                    mSyncClass.updateIpPortVariable();
                }
            }
            if( key.equals("ip_address") || key.equals("websocket_port") || key.equals("http_port") || key.equals("https_port")
            || key.equals("websocket_ssl") || key.equals("validate_service_certificate")
            || key.equals("enable_reader_stream") || key.equals("use_websocket_port_for_live_stream") ) {
                // Only flags the restart; the poll thread performs it and builds a new ServerSync
                // and socket from the current preferences.
                bRestartWebSocketClient = true;
            } else
            // Handle changing value for data update timer.
            if (key.equals("data_update_freq")) {
                // Restart timer.
                restartDataUpdateTimer();
            }
        }
    };

    //endregion

    //endregion

    private WebSocketTimerRestartThread webSocketTimerRestartThread;
    /**
     * Performs every socket restart by polling bRestartWebSocketClient every 5000 ms, so a request
     * waits up to about five seconds.
     */
    private class WebSocketTimerRestartThread extends Thread {
        @Override
        public void run() {
            super.run();

            while( isInterrupted() == false && bClosing == false) {
                if( bRestartWebSocketClient == true ) {
                    synchronized (SyncService.this) {
                        // Checked again under the lock because onDestroy may set bClosing between
                        // the loop test and taking the monitor.
                        if( bClosing ) {
                            break;
                        }
                        // Cleared before the restart so a request raised while it runs, such as a
                        // connect error from the new socket, survives for the next pass.
                        bRestartWebSocketClient = false;
                        stopWebSocketClient();
                        startWebSocketClient();
                    }
                }
                try {
                    sleep(5000);
                } catch (InterruptedException e ) {
                    // Catching the interrupt clears the thread's interrupted status, so the loop
                    // ends through bClosing, which onDestroy sets before interrupting.
                    e.printStackTrace();
                } catch (Exception e ) {
                    XPressEntry.appendToDebugLog("WebSocketTimerRestartThread " + e.getStackTrace(), prefs );
                    e.printStackTrace();
                }
            }
        }
    }

    public SyncService() {
        // This name is given to IntentService's worker thread.
        super("XPressEntrySyncService");
    }

    // region Service Boilerplate

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overrides IntentService without calling super, so start intents are never queued for
        // onHandleIntent. START_NOT_STICKY tells the system not to recreate the service after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven by preferences, the local broadcast and
        // the socket.
        return null;
    }


    /**
     * Left empty; because onStartCommand does not call super, no intent reaches it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    // endregion
}
