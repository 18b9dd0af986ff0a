package com.melbevio.xpressentry.activity.common;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;

import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.services.ActivityWipeService;
import com.melbevio.xpressentry.services.ServerCheckService;
import com.melbevio.xpressentry.services.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Connecting a reader to the stand-in back-end from the start screen, as a user does, then keeping it in sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectTest {
    /**
     * Overrides TestSupport.DEVICE_ID as the ANDROID_ID under which the reader registers.
     */
    private static final String GUID = "5f3a9c1e7d2b4a60";

    private StandInServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.grantStartPermissions();
        // Must follow grantStartPermissions, which writes DEVICE_ID into the same setting; the
        // other order would leave DEVICE_ID in place.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, GUID);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server frees its port for the next test's server.
        mServer.stop();
        // Singletons outlive a test; the next test's application gets its own database and screens.
        TestSupport.resetApp();
    }

    @Test
    public void connectEndsOnTheStartModeScreenWithTheSeededLists() {
        connectAndOpenTheStartModeScreen();

        // Four users and four valid badges come from the server's seed, so a 0 here means the
        // first sync did not run.
        assertEquals(4, count("SELECT COUNT(*) FROM users"));
        assertEquals(4, count("SELECT COUNT(*) FROM badges WHERE invalid = ''"));
        // reader_id is what the connect stored; with the -1 default, the server lookup would find
        // no "Lobby Tablet" row.
        int readerId = PreferenceManager.getDefaultSharedPreferences(mApp).getInt("reader_id", -1);
        assertEquals("Lobby Tablet", mServer.getRow("readers", String.valueOf(readerId)).get("name"));
        // After connecting, the stored start mode is entry.
        assertEquals(Mode.MODE_ENTRY.getValue(), PreferenceManager.getDefaultSharedPreferences(mApp).getInt("iMode", -1));
    }

    @Test
    public void aWrongLoginShowsTheServersFailureText() {
        StartupActivity activity = connect("wrong");
        Button button = activity.findViewById(R.id.btn_connect);
        // The Connect button is re-enabled once the attempt ends, so waiting on it waits out the
        // failed request.
        waitFor(button::isEnabled);

        // The server's failure text is shown as the toast as it is.
        assertEquals("failure: invalid login or password", ShadowToast.getTextOfLatestToast());
        // A failed login starts no next screen.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheCannotConnectMessage() {
        // Stopped before connecting, so the request finds nothing listening.
        mServer.stop();
        StartupActivity activity = connect(mServer.getSetupLogin()[1]);
        Button button = activity.findViewById(R.id.btn_connect);
        waitFor(button::isEnabled);

        assertEquals(activity.getString(R.string.cannot_Connect_to_Server), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondSyncImportsInsertedChangedAndDeletedRows() {
        connectAndOpenTheStartModeScreen();
        // Only last_name is sent; the assertion below expects first_name to stay "Bob" after the
        // sync.
        mServer.putRow("users", Map.of("id", "2", "last_name", "Baker-Smith"));
        mServer.putRow("users", Map.of("id", "5", "first_name", "Dave", "last_name", "Dunn", "role_id", "2", "badge_no", "1005"));
        // Badge 3 is removed on the server, and the sync must delete it locally.
        mServer.deleteRow("badges", "3");

        // SynchronizeLists sets g_bUpdatingLists while it runs, so the wait below ends when this
        // sync is done.
        new ServerSync(mApp).SynchronizeLists(null);
        waitFor(() -> !XPressEntry.g_bUpdatingLists);

        assertEquals(1, count("SELECT COUNT(*) FROM users WHERE id = 2 AND last_name = 'Baker-Smith' AND first_name = 'Bob'"));
        assertEquals(1, count("SELECT COUNT(*) FROM users WHERE id = 5 AND badge_no = '1005'"));
        assertEquals(0, count("SELECT COUNT(*) FROM badges WHERE id = 3"));
        // The four seeded users plus the new user 5 make five.
        assertEquals(5, count("SELECT COUNT(*) FROM users"));
    }

    @Test
    public void aQueuedActivityIsUploadedWhileTheServerCheckSaysConnected() {
        connectAndOpenTheStartModeScreen();
        // ServerCheckService sets g_bConnectedToServer once it reaches the server; the upload
        // depends on that flag.
        ServiceController<ServerCheckService> check = Robolectric.buildService(ServerCheckService.class).create();
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
        waitFor(() -> XPressEntry.g_bConnectedToServer);

        new ServerSync(mApp).enqueueRequest(new ServerRequest("ACCESS", "", Mode.MODE_ENTRY, 1, 1, XPressEntry.getInstance().getReaderId(),
                "1001", "ALLOW", "1001", false, "", ""));
        // The queue row disappears once the upload has gone through.
        waitFor(() -> count("SELECT COUNT(*) FROM activity_queue") == 0);

        assertEquals(1, mServer.getActivities().size());
        Map<String, String> posted = mServer.getActivities().get(0);
        assertEquals("ACCESS", posted.get("request"));
        assertEquals("1001", posted.get("badge_no"));
        assertEquals("ALLOW", posted.get("message_content"));
        // enter_exit is posted as the mode's numeric value.
        assertEquals(String.valueOf(Mode.MODE_ENTRY.getValue()), posted.get("enter_exit"));

        // After the server stops, the check service must clear the flag. The services are then
        // destroyed so they stop running after this test.
        mServer.stop();
        waitFor(() -> !XPressEntry.g_bConnectedToServer);
        check.destroy();
        sync.destroy();
    }

    @Test
    public void theStreamBringsAServerChangeAndPostsAQueuedScanOnTheNextHash() {
        // The cast holds because the helper asserts that this screen is the one started.
        EntryExitVerifyActivity screen = (EntryExitVerifyActivity) connectAndOpenTheStartModeScreen();
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
        // Waits until the reader holds one stream connection and the sync started by connecting
        // has finished.
        waitFor(() -> mServer.getStreamReaders() == 1 && !XPressEntry.g_bUpdatingLists);

        // scanned before the server check reports the server: it stays queued
        screen.submitBadge("1001");
        waitFor(() -> count("SELECT COUNT(*) FROM activity_queue") == 1);
        // The check service starts only after the scan is queued, so the upload can happen only in
        // a later sync.
        ServiceController<ServerCheckService> check = Robolectric.buildService(ServerCheckService.class).create();
        waitFor(() -> XPressEntry.g_bConnectedToServer);
        // The change reaches the reader through the stream. The sync it triggers imports the row
        // and posts the queued scan.
        mServer.putRow("users", Map.of("id", "2", "last_name", "Baker-Smith"));

        waitFor(() -> count("SELECT COUNT(*) FROM users WHERE id = 2 AND last_name = 'Baker-Smith'") == 1);
        // Exactly one activity is posted, the queued scan of badge 1001.
        assertEquals(1, mServer.getActivities().size());
        assertEquals("1001", mServer.getActivities().get(0).get("badge_no"));
        check.destroy();
        sync.destroy();
    }

    @Test
    public void theProfilesWipeTimeClearsOlderActivityLogRows() {
        connectAndOpenTheStartModeScreen();
        // One row is dated far in the past and one far in the future, so only the first can be
        // older than the profile's wipe time.
        DatabaseSingleton.get().getCoreDB().ExecuteNonQuery("INSERT INTO activity_log (request, timestamp) VALUES ('ACCESS', '2020-01-01 08:00:00'), ('ACCESS', '2999-01-01 08:00:00')");

        ServiceController<ActivityWipeService> wipe = Robolectric.buildService(ActivityWipeService.class).create();
        // The wipe service runs in the background, so the test waits until one row remains.
        waitFor(() -> count("SELECT COUNT(*) FROM activity_log") == 1);
        wipe.destroy();

        // The row that remains is the future-dated one.
        assertEquals(1, count("SELECT COUNT(*) FROM activity_log WHERE timestamp = '2999-01-01 08:00:00'"));
    }

    @Test
    public void anOfferedApkIsDownloadedFromThePathTheMessageNames() throws Exception {
        Activity screen = connectAndOpenTheStartModeScreen();
        // The downloaded file must match these bytes exactly.
        byte[] apk = "reader build 7".getBytes("UTF-8");
        mServer.putFile("reader-7.apk", apk);
        int readerId = PreferenceManager.getDefaultSharedPreferences(mApp).getInt("reader_id", -1);
        // The message is addressed to this reader's id, and its content names the path the
        // download must use.
        mServer.putRow("messages", Map.of("id", "1", "reader_id", String.valueOf(readerId), "message_type", "2",
                "content", "apk=/files/reader-7.apk&r=1"));

        new ServerSync(mApp).SynchronizeLists(null);
        waitFor(() -> !XPressEntry.g_bUpdatingLists);
        // Lets the screen handle the sync's result and start the download activity.
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownloadAPKActivity.class.getName(), download.getComponent().getClassName());
        // Building the download activity runs the download; its toast marks the end.
        Robolectric.buildActivity(DownloadAPKActivity.class, download).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        // The download is saved under the external storage directory as
        // XpressEntry/XPress_Update.apk.
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "XpressEntry/XPress_Update.apk").toPath()));
    }

    /** Connects with the seeded login and opens the screen the start screen routes to. */
    private Activity connectAndOpenTheStartModeScreen() {
        StartupActivity activity = connect(mServer.getSetupLogin()[1]);
        // Connecting runs in the background, so the test waits until the start screen has started
        // a next activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // With the server's seeded profile, the start screen routes to the entry/exit verify
        // screen.
        assertEquals(EntryExitVerifyActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(EntryExitVerifyActivity.class, next).setup().get();
    }

    /** Types the server's address, port and the seeded login into the setup form, as a user would, and presses Connect. */
    private StartupActivity connect(String password) {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Every test names the reader "Lobby Tablet", which the first test checks on the server.
        TestSupport.typeServerAndConnect(activity, mServer, password, "Lobby Tablet");
        return activity;
    }


    private static int count(String sql) {
        try (Cursor c = DatabaseSingleton.get().getCoreDB().rawQuery(sql, null)) {
            // A COUNT query always gives one row, so the result of moveToFirst needs no check.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

}
