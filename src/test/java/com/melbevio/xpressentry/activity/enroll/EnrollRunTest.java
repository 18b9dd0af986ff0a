/*
 * Runs as one long scenario whose screens share XPressEntry's static state and DatabaseSingleton's
 * data. tearDown stops the server and calls TestSupport.resetApp, so later tests start from a
 * clean app. The server is seeded with a reader profile and badge layout 1 before the reader
 * connects, so its first sync already allows enrollment and has the layout. Each later screen is
 * built from the intent its predecessor started. waitFor and idle let the asynchronous connection,
 * sync and scan work finish before each check.
 */
package com.melbevio.xpressentry.activity.enroll;

import static com.melbevio.xpressentry.TestSupport.waitFor;
import static com.melbevio.xpressentry.SyncedRows.idle;
import static com.melbevio.xpressentry.SyncedRows.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.activity.entryexitverify.EntryExitVerifyActivity;
import com.melbevio.xpressentry.classes.BaseObjectModel;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.camera.CameraActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * End-to-end run: a reader synced from the stand-in back-end switches to Enrollment, enrolls a user with a photo
 * and a scanned badge, its sync uploads CREATE_USER and brings the server's rows back, and in Entry mode that badge
 * is granted with the server's granted badge layout drawn (photo and name). The empty form is drawn to
 * target/enroll-form.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrollRunTest {
    /** Granted layout: the user's picture on the left, the name in blue beside it. */
    private static final String LAYOUT = "<DrawingVM xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<Size><Height>100</Height><Width>200</Width></Size><Title>Granted</Title><DrawingObjects>"
            + "<DrawingObject i:type=\"Image\"><Location><X>0</X><Y>0</Y></Location><Size><Height>100</Height><Width>80</Width></Size>"
            + "<ZOrder>0</ZOrder><Source>[@picture]</Source><Stretch>Fill</Stretch></DrawingObject>"
            + "<DrawingObject i:type=\"Label\"><Location><X>90</X><Y>30</Y></Location><Size><Height>40</Height><Width>110</Width></Size>"
            + "<ZOrder>1</ZOrder><Text>[@first_name] [@last_name]</Text><FontSize>14</FontSize>"
            + "<Stroke xmlns:d5p1=\"c\"><d5p1:A>255</d5p1:A><d5p1:R>0</d5p1:R><d5p1:G>0</d5p1:G><d5p1:B>255</d5p1:B></Stroke></DrawingObject>"
            + "</DrawingObjects></DrawingVM>";

    /**
     * Created inside the test, so tearDown can stop it after each run.
     */
    private StandInServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        // Reset comes after the server is stopped, returning the app's shared state to its
        // starting values for the next test.
        TestSupport.resetApp();
    }

    @Test
    public void enrolledBadgeIsGrantedWithTheBadgeLayoutAfterTheSync() throws Exception {
        mServer = StandInServer.start();
        // The reader profile carries these settings as Base64 of this JSON text in json_settings.
        String settings = "{\"zkteco_enabled\":false,\"server_connection_check_time_interval\":5,\"activity_wipe_time\":10080,"
                + "\"custom_badge_layouts\":\"&u=-1&g=1&d=-1\"}";
        // enable_enrollment "True" makes the Enrollment choice available under Switch Mode.
        mServer.putRow("reader_profiles", Map.of("id", "1", "enable_enrollment", "True", "verification_methods", "zones;readers",
                "json_settings", Base64.getEncoder().encodeToString(settings.getBytes(StandardCharsets.UTF_8))));
        mServer.putRow("badge_layouts", Map.of("id", "1", "query_string", "", "badge_data", LAYOUT));

        TestSupport.grantStartPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Gives every media source a fixed 10 ms duration, so ShadowMediaPlayer can prepare and
        // play the app's sounds without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Logs in with the server's setup password and names the reader "Front Gate".
        TestSupport.typeServerAndConnect(start, mServer, mServer.getSetupLogin()[1], "Front Gate");
        // The connection and first sync finish asynchronously; the wait lasts until
        // StartupActivity has started its next screen.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // The Entry screen is built from the intent StartupActivity started, so it receives that
        // intent's extras.
        EntryExitVerifyActivity entry = Robolectric.buildActivity(EntryExitVerifyActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();

        // Switch Mode: Enrollment
        entry.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        entry.findViewById(R.id.tvEnrollMode).performClick();
        EnrollActivity enroll = Robolectric.buildActivity(EnrollActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        TestSupport.screenshot(enroll, "enroll-form");
        // The badge number arrives as a reader broadcast rather than being typed.
        XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE").putExtra("badge_no", "7007"));
        idle();
        ((EditText) enroll.findViewById(R.id.etFirstName)).setText("Dora");
        ((EditText) enroll.findViewById(R.id.etLastName)).setText("Diaz");
        Spinner group = enroll.findViewById(R.id.spAccessGroup);
        // Groups come from the sync, so "Staff" is found by name rather than by position; the loop
        // does not break, so the last match wins.
        for (int i = 0; i < group.getCount(); i++) {
            if (((BaseObjectModel) group.getItemAtPosition(i)).getName().equals("Staff")) {
                group.setSelection(i);
            }
        }
        ShadowActivity shadow = shadowOf(enroll);
        enroll.findViewById(R.id.ivCaptureImage).performClick();
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        // Same camera and crop hand-off as in EnrollActivityTest: each result is delivered against
        // the intent that started it.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_CAMERA_RESULT,
                Uri.fromFile(ImageCropActivityTest.picture("xpe_camera_1")).toString()));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(ImageCropActivity.EXTRA_CROP_RESULT,
                Uri.fromFile(ImageCropActivityTest.picture("xpe_camera_cropped1")).toString()));
        enroll.findViewById(R.id.btnEnrollUser).performClick();
        // The button is enabled again once the enrollment has finished.
        waitFor(() -> enroll.findViewById(R.id.btnEnrollUser).isEnabled());

        // Update from Server: CREATE_USER goes up, the server keeps the user, the lists come back.
        enroll.performNavigationItemClicks(R.id.nav_updateFromServer);
        // The sync is done when the upload queue is empty and the list download flag is cleared.
        waitFor(() -> DatabaseSingleton.get().getQueueCounter() == 0 && !XPressEntry.g_bUpdatingLists);
        // The most recent activity the server received is expected to be the CREATE_USER.
        Map<String, String> posted = mServer.getActivities().get(mServer.getActivities().size() - 1);
        // Joining the fields lets a single assertion show every mismatch.
        assertEquals("CREATE_USER|7007|Dora|Diaz|1", posted.get("request") + "|" + posted.get("badge_no") + "|"
                + posted.get("first_name") + "|" + posted.get("last_name") + "|" + posted.get("group_id"));
        // Id 5 is the id the server gives the new user and badge.
        assertEquals("Dora", mServer.getRow("users", "5").get("first_name"));
        assertEquals("7007", mServer.getRow("badges", "5").get("badge_no"));
        assertEquals("1", mServer.getRow("groups_users", "5").get("group_id"));
        // The local rows were replaced by the server's, the picture by the photo sent with the lists.
        assertEquals(List.of("5|Dora|0|images/picture/users/7007.jpg|5|1"), rows("SELECT u.id, u.first_name, ifnull(u.created_locally, 0), u.picture,"
                + " b.id, g.group_id FROM users u JOIN badges b ON b.user_id = u.id JOIN groups_users g ON g.user_id = u.id WHERE b.badge_no = '7007'"));

        // Switch Mode: Entry/Exit, and the new badge is scanned.
        enroll.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        enroll.findViewById(R.id.tvEntryExitMode).performClick();
        EntryExitVerifyActivity gate = Robolectric.buildActivity(EntryExitVerifyActivity.class, shadowOf(enroll).getNextStartedActivity()).setup().get();
        // submitBadge feeds the badge number in as if it had been scanned.
        gate.submitBadge("7007");
        waitFor(() -> gate.findViewById(R.id.badgeView) != null && gate.findViewById(R.id.badgeView).getVisibility() == View.VISIBLE);
        // substr(message_content, 1, 5) keeps only the leading "ALLOW" of the message.
        assertEquals(List.of("ACCESS|5|ALLOW"), rows("SELECT request, user_id, substr(message_content, 1, 5) FROM activity_queue WHERE badge_no = '7007'"));

        View badge = gate.findViewById(R.id.badgeView);
        // 400x200 is twice the layout's 200x100, so every box in the layout is drawn at scale 2.
        badge.layout(0, 0, 400, 200);
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(bitmap));
        // scale 2: the photo sent with the lists fills the image box (Robolectric's MediaStore gave the form a blank
        // 100x100 picture, black as a JPEG; not the grey blank_face), the blue name lies in the label box
        Bitmap photo = BitmapFactory.decodeFile(new File(gate.getFilesDir(), "images/picture/users/7007.jpg").getPath());
        // At scale 2 the 80x100 image box becomes 160x200, so its centre (80,100) shows the
        // 100x100 photo's centre (50,50) under Fill stretching.
        assertEquals(photo.getPixel(50, 50), bitmap.getPixel(80, 100));
        assertNotEquals(Color.WHITE, bitmap.getPixel(80, 100));
        boolean blue = false;
        // At scale 2 the label box spans x 180–400 and y 60–140; the search stops at the first
        // pixel equal to the Stroke colour A255 R0 G0 B255.
        for (int x = 180; x < 400 && !blue; x++) {
            for (int y = 60; y < 140 && !blue; y++) {
                blue = bitmap.getPixel(x, y) == Color.BLUE;
            }
        }
        assertTrue(blue);
    }

}
