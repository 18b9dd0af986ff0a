package com.melbevio.xpressentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.standin.server.StandInServer;
import com.melbevio.xpressentry.activity.common.StartupActivity;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.XPEDatabaseHelper;
import com.melbevio.xpressentry.util.XPEPanicAlertHelper;
import com.melbevio.xpressentry.utils.location.LocationService;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start runner share: the device as a reader has it at its first start.
 */
public final class TestSupport {

    public static final String DEVICE_ID = "5e1f0a2b3c4d6e7f";

    private TestSupport() {
    }

    /**
     * The device's shared storage (CrashReport writes there), then the grants the start screen
     * asks for one by one: storage, all-files access and the overlay.
     */
    public static void grantStartPermissions() {
        resetApp();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // every device has an ANDROID_ID; the app registers the reader under it (its GUID)
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Each test gets a new application and data folder, but the app's singletons are static: they
     * (the database, the local broadcast hub, ...) are let go so that this test's database and screens
     * are used, as after a restart.
     */
    public static void resetApp() {
        try {
            DatabaseSingleton.get().closeConnection();
            for (Class<?> owner : new Class<?>[]{XPEDatabaseHelper.class, XPEPanicAlertHelper.class,
                    LocalBroadcastManager.class}) {
                for (String name : new String[]{"mInstance", "instance"}) {
                    try {
                        Field field = owner.getDeclaredField(name);
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (NoSuchFieldException ignored) {
                        // the other name
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        XPressEntry.g_bUpdatingLists = false;
        XPressEntry.g_bPostAsyncRunning = false;
        XPressEntry.g_bConnectedToServer = false;
        XPressEntry.g_sVersionHash = "";
        LocationService.mLastLocation = null;
        LocationService.m_bLocationIsAway = false;
    }

    /** Runs the main looper while background tasks talk to the stand-ins, until done or 20 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Types the stand-in server's address, HTTP port (HTTPS off), its setup login with the given
     * password and, when given, a reader name into the reader-setup form, then presses Connect.
     */
    public static void typeServerAndConnect(StartupActivity setup, StandInServer server, String password, String readerName) {
        ((CheckBox) setup.findViewById(R.id.chk_https)).setChecked(false);
        ((EditText) setup.findViewById(R.id.et_ip_address)).setText(server.getAddress());
        ((EditText) setup.findViewById(R.id.et_port)).setText(String.valueOf(server.getPort()));
        ((EditText) setup.findViewById(R.id.et_login)).setText(server.getSetupLogin()[0]);
        ((EditText) setup.findViewById(R.id.et_password)).setText(password);
        if (readerName != null) {
            ((EditText) setup.findViewById(R.id.et_reader_name)).setText(readerName);
        }
        setup.findViewById(R.id.btn_connect).performClick();
    }

    /** Draws the activity's window at 720x1280 into target/NAME.png (the test needs native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Each text found under root lies inside the area the code colours and is coloured unlike it. */
    public static void assertDrawnOn(View root, int areaId, int... textIds) {
        View area = root.findViewById(areaId);
        for (int id : textIds) {
            TextView text = root.findViewById(id);
            View parent = text;
            while (parent != area && parent.getParent() instanceof View) {
                parent = (View) parent.getParent();
            }
            assertEquals(area, parent);
            assertNotEquals(((ColorDrawable) area.getBackground()).getColor(), text.getCurrentTextColor());
        }
    }

    /** Lays the list out at 720x1280 and gives its first row. */
    public static View firstRow(Activity activity, int recyclerId) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(0);
    }
}
