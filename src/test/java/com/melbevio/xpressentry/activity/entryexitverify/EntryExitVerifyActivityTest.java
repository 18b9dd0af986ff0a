package com.melbevio.xpressentry.activity.entryexitverify;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.SiteData;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class EntryExitVerifyActivityTest {

    private CoreDatabase db;
    private EntryExitVerifyActivity activity;

    @Before
    public void setUp() {
        db = SiteData.load("zones;readers;user_start_end_date;badge_activation_expiration_date");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        XPressEntry.g_Mode = Mode.MODE_ENTRY;
        activity = Robolectric.buildActivity(EntryExitVerifyActivity.class).setup().get();
    }

    static void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(view.getClass().getSimpleName() + "#" + view.getId() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i));
    }

    private void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void search() {
        SiteData.prefs().edit().putBoolean("auto_search_users", false).apply();
        activity.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etSearch)).setText("Ali");
        activity.findViewById(R.id.search_button).performClick();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rvUserList);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        System.out.println("=== SEARCH rows " + rv.getChildCount());
        dump(activity.getWindow().getDecorView());
        rv.getChildAt(0).performClick();
        idle();
        System.out.println("=== VALIDATION");
        dump(activity.getWindow().getDecorView());
        activity.findViewById(R.id.btnSubmit).performClick();
        idle();
        System.out.println("=== RESULT");
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
    }

    @Test
    public void visitor() {
        activity.findViewById(R.id.btnVisitor).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.etFirstName)).setText("Vera");
        ((EditText) activity.findViewById(R.id.etLastName)).setText("Guest");
        ((EditText) activity.findViewById(R.id.etBadge)).setText("V-77");
        activity.findViewById(R.id.btnSubmitVisitor).performClick();
        idle();
        System.out.println("=== VISITOR RESULT");
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
        activity.submitBadge("V-77");
        idle();
        System.out.println("=== VISITOR SCAN");
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
    }

    @Test
    public void pin() {
        SiteData.row(db, "badges", "id", 5, "user_id", 1, "badge_no", "1005", "pin", "4321", "pin_exempt", 0, "invalid", "");
        SiteData.prefs().edit().putString("verification_methods", "zones;pin_check;pin_not_optional").apply();
        activity.submitBadge("1005");
        idle();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("=== PIN dialog " + d);
        if (d != null) {
            dump(d.getWindow().getDecorView());
            EditText et = (EditText) findFirst(d.getWindow().getDecorView(), EditText.class);
            et.setText("1111");
            d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
    }

    static View findFirst(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = findFirst(((ViewGroup) v).getChildAt(i), c); if (f != null) return f; }
        return null;
    }

    @Test
    public void form() {
        SiteData.row(db, "activity_form_fields", "id", 1, "name", "ppe", "prompt", "Wearing PPE?", "input_field_type", 0, "is_required", 0);
        SiteData.prefs().edit().putBoolean("enable_form_field_on_entry", true).putString("form_fields_displayed", "1").apply();
        activity.submitBadge("1001");
        idle();
        System.out.println("=== FORM");
        dump(activity.getWindow().getDecorView());
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_item_submit);
        idle();
        System.out.println("=== FORM RESULT");
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
        activity.onBackPressed(); idle();
        activity.submitBadge("1001");
        idle();
        activity.onBackPressed(); idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("=== BACK dialog " + d);
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
    }

    @Test
    public void drawer() {
        SiteData.prefs().edit().putBoolean("set_manway", true).putBoolean("enable_verification", true).apply();
        activity.performNavigationItemClicks(R.id.nav_setdoor);
        idle();
        System.out.println("=== SETDOOR");
        dump(activity.getWindow().getDecorView());
        RecyclerView rv = activity.findViewById(R.id.single_fragment_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        System.out.println("rows " + rv.getChildCount());
        rv.getChildAt(0).performClick();
        idle();
        System.out.println("door " + SiteData.prefs().getInt("current_door_id", -1) + " " + SiteData.lastQueued(db));
        activity.onBackPressed(); idle();
        dump(activity.getWindow().getDecorView());
        activity.performNavigationItemClicks(R.id.nav_switchmode);
        idle();
        System.out.println("=== SWITCH");
        dump(activity.getWindow().getDecorView());
        activity.findViewById(R.id.tvVerificationMode).performClick();
        idle();
        System.out.println("mode " + XPressEntry.g_Mode + " next " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void history() {
        activity.submitBadge("1001"); idle();
        activity.onBackPressed(); idle();
        activity.submitBadge("1003"); idle();
        activity.onBackPressed(); idle();
        activity.invalidateOptionsMenu(); idle();
        org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        android.view.Menu m = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        System.out.println("menu " + m);
        View img = ((android.widget.FrameLayout) m.findItem(R.id.menu_item_counter).getActionView()).findViewById(R.id.imgMenuLastScanned);
        img.performClick(); idle();
        System.out.println("=== LOG");
        RecyclerView rv = activity.findViewById(R.id.rvUserList);
        if (rv != null) { rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY)); rv.layout(0, 0, 720, 1280); }
        dump(activity.getWindow().getDecorView());
        if (rv != null && rv.getChildCount() > 0) { rv.getChildAt(0).performClick(); idle(); System.out.println("=== REDISPLAY"); dump(activity.getWindow().getDecorView()); }
    }

    @Test
    public void drawer2() {
        SiteData.prefs().edit().putBoolean("activity_view", true).putBoolean("occupancy_view", true).putBoolean("enable_quitting", true).apply();
        activity.submitBadge("1001"); idle(); activity.onBackPressed(); idle();
        for (int id : new int[]{R.id.nav_activitylog, R.id.nav_currentoccupants, R.id.nav_switchevent, R.id.nav_setting, R.id.nav_exit}) {
            activity.performNavigationItemClicks(id); idle();
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("=== nav " + activity.getResources().getResourceEntryName(id) + " -> " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity() + " dialog " + (d != null && d.isShowing()));
        }
        android.content.Intent i = new android.content.Intent(activity, com.melbevio.xpressentry.activity.activitylog.UserLogActivity.class);
        com.melbevio.xpressentry.activity.activitylog.UserLogActivity log = Robolectric.buildActivity(com.melbevio.xpressentry.activity.activitylog.UserLogActivity.class, i).setup().get();
        idle();
        System.out.println("=== USERLOG");
        dump(log.getWindow().getDecorView());
        log.performNavigationItemClicks(R.id.nav_queued); idle();
        System.out.println("=== QUEUED");
        dump(log.getWindow().getDecorView());
        log.performNavigationItemClicks(R.id.nav_clearlog); idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("=== CLEAR dialog " + d);
        dump(d.getWindow().getDecorView());
    }

    @Test
    public void apb() {
        SiteData.prefs().edit().putBoolean("anti_passback_enabled", true).apply();
        activity.submitBadge("1001"); idle(); activity.onBackPressed(); idle();
        System.out.println("zone " + com.melbevio.xpressentry.db.DatabaseSingleton.get().findUserZoneID(1) + " " + SiteData.lastQueued(db));
        activity.submitBadge("1001"); idle();
        dump(activity.getWindow().getDecorView());
        System.out.println(SiteData.lastQueued(db));
    }
}
