/*
 * Drives EnrollActivity through one complete local enrollment. It seeds a company, a group and two
 * roles in the core database and fills the form. A reader broadcast supplies the badge, and the
 * camera and crop screens hand back a photo through their activity results. After submitting, it
 * reads back the users, badges, groups_users and activity_queue rows, the saved picture file and
 * the recent-enrollment list. The row, one and text helpers keep the test body to inputs and
 * checks.
 */
package com.melbevio.xpressentry.activity.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.TestSupport;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.camera.CameraActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrollActivityTest {

    /**
     * Inserts a row holding id and name, plus at most one extra column whose value is stored as
     * its toString(); with extra null, extraValue is not read and may also be null.
     */
    private static void row(CoreDatabase db, String table, String id, String name, String extra, Object extraValue) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        if (extra != null) values.put(extra, extraValue.toString());
        db.insert(table, null, values);
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows; try-with-resources closes the cursor on both paths.
     */
    private static String one(CoreDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void enrollsAUserWithPhotoAndScannedBadge() throws Exception {
        TestSupport.grantStartPermissions();
        // Robolectric does not start the manifest's providers: Picasso's gives it its context
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Without the camera permission, clicking the capture image would not start
        // CameraActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // commit() writes synchronously, so both flags are in place before the activity reads its
        // preferences during setup().
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("extended_visitor_fields", true).putBoolean("require_badge_on_enroll", true).commit();
        CoreDatabase db = DatabaseSingleton.get().getCoreDB();
        row(db, "companies", "7", "Acme Works", null, null);
        row(db, "groups", "3", "Staff", null, null);
        // Role 4 is marked admin and role 5 is not; the role spinner later holds one entry and the
        // user is saved with role 5, so only the non-admin role is offered.
        row(db, "roles", "4", "Admin", "is_admin", 1);
        row(db, "roles", "5", "Employee", "is_admin", 0);

        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        Spinner group = activity.findViewById(R.id.spAccessGroup);
        Spinner role = activity.findViewById(R.id.spRole);
        Spinner state = activity.findViewById(R.id.spState);
        // One seeded group gives two entries; the group_id 3 check later shows that position 1 is
        // the seeded group.
        assertEquals(2, group.getCount());
        assertEquals(1, role.getCount());
        // The state list does not come from the seed data, so only a lower bound is checked.
        assertTrue(state.getCount() > 50);

        // the badge comes from a reader scan, which also clears the licence fields
        text(activity, R.id.etCity, "Old");
        XPressEntry.broadcast(new Intent("com.melbevio.xpressentry.action.ADD_ENROLL_BADGE").putExtra("badge_no", "55123"));
        // The broadcast's receiver runs on the main looper, so the looper is idled before the
        // badge and city fields are read.
        ShadowLooper.idleMainLooper();
        assertEquals("55123", ((EditText) activity.findViewById(R.id.etBadge)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.etCity)).getText().toString());

        text(activity, R.id.etFirstName, "Grace");
        text(activity, R.id.etLastName, "Hopper");
        group.setSelection(1);
        state.setSelection(4);
        // Typed as M/D/YYYY: the user row stores it as a date starting 2031-03-07, while the
        // queued message carries 3/7/2031 unchanged.
        text(activity, R.id.etExpirationDate, "3/7/2031");
        text(activity, R.id.etAddress1, "1 Main St");
        text(activity, R.id.etCity, "Arlington");
        text(activity, R.id.etZip, "22201");

        // photo: the camera screen hands back a picture, the crop screen hands back its crop
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.ivCaptureImage).performClick();
        // getNextStartedActivityForResult removes the recorded start, and receiveResult needs that
        // same intent to deliver the result under the request code the activity used.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // picture() writes an image file under the given name, and the result extra carries it as
        // a file URI string.
        File shot = ImageCropActivityTest.picture("xpe_camera_9");
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_CAMERA_RESULT, Uri.fromFile(shot).toString()));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is told that it follows a camera capture.
        assertTrue(crop.getBooleanExtra(ImageCropActivity.EXTRA_AFTER_CAMERA, false));
        File cropped = ImageCropActivityTest.picture("xpe_camera_cropped9");
        // This cropped file must be gone once enrollment finishes, as the assertion further down
        // checks.
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(ImageCropActivity.EXTRA_CROP_RESULT, Uri.fromFile(cropped).toString()));

        activity.findViewById(R.id.btnEnrollUser).performClick();
        // The loop waits until the enroll button is enabled again, for at most 200 rounds of 20 ms
        // (about 4 s), idling the main looper each round so work posted back to it runs.
        for (int i = 0; i < 200 && !activity.findViewById(R.id.btnEnrollUser).isEnabled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Company 7 is the only seeded company and role 5 the only non-admin role, so those are
        // the ids expected below.
        String userId = one(db, "SELECT id FROM users WHERE first_name = 'Grace' AND last_name = 'Hopper'");
        assertEquals("7", one(db, "SELECT company_id FROM users WHERE id = ?", userId));
        assertEquals("5", one(db, "SELECT role_id FROM users WHERE id = ?", userId));
        assertEquals("1", one(db, "SELECT created_locally FROM users WHERE id = ?", userId));
        assertTrue(one(db, "SELECT end_date FROM users WHERE id = ?", userId).startsWith("2031-03-07"));
        assertEquals(userId, one(db, "SELECT user_id FROM badges WHERE badge_no = '55123'"));
        assertEquals("3", one(db, "SELECT group_id FROM groups_users WHERE user_id = ?", userId));
        String picture = one(db, "SELECT picture FROM users WHERE id = ?", userId);
        // The stored picture path is relative to the app's files directory, where the saved file
        // must be non-empty.
        assertTrue(picture.startsWith("images/enroll/Image"));
        assertTrue(new File(activity.getFilesDir(), picture).length() > 0);
        assertFalse(cropped.exists());

        // The CREATE_USER message is an &-joined query string; two fragments are checked,
        // including the state name taken from spinner position 4.
        String message = one(db, "SELECT message_content FROM activity_queue WHERE request = 'CREATE_USER' AND badge_no = '55123'");
        assertTrue(message.contains("&first_name=Grace&last_name=Hopper&group_id=3&role_id=5&company_id=7&"));
        assertTrue(message.contains("&end_date=3/7/2031&address1=1 Main St&address2=&city=Arlington&state="
                + ((com.melbevio.xpressentry.classes.BaseObjectModel) state.getItemAtPosition(4)).getName() + "&zip=22201"));

        RecyclerView recent = activity.findViewById(R.id.rvRecentEnroll);
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) needs these two calls.
        recent.measure(0, 0);
        recent.layout(0, 0, 600, 400);
        assertEquals(1, recent.getAdapter().getItemCount());
        TextView name = recent.getChildAt(0).findViewById(R.id.tvUserName);
        assertTrue(name.getText().toString().endsWith("Grace Hopper"));
        // A successful enrollment clears the form.
        assertEquals("", ((EditText) activity.findViewById(R.id.etFirstName)).getText().toString());
    }
}
