package com.melbevio.xpressentry;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbevio.standin.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The app's start, run by Robolectric (not part of the test suite): starts the stand-in back-end on a free
 * 127.0.0.1 port and prints what to type into the reader-setup form, then launches the launcher activity
 * named in the manifest as a first-time user would, prints the screen's visible text and writes
 * a picture of it to target/start-screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        System.out.println("== stand-in server: address " + server.getAddress() + ", HTTP port " + server.getPort()
                + " (HTTPS off), login " + server.getSetupLogin()[0] + ", password " + server.getSetupLogin()[1]);
        android.content.Context context = RuntimeEnvironment.getApplication();
        TestSupport.grantStartPermissions();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(main, 0);
        ComponentName launcher = new ComponentName(context, launchers.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                        Class.forName(launcher.getClassName()).asSubclass(Activity.class), new Intent().setComponent(launcher))
                .setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getShortClassName() + " ==");
        printText(root);
        System.out.println("== screenshot: " + TestSupport.screenshot(activity, "start-screen").getAbsolutePath());
    }

    static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            } else if (hint != null) {
                System.out.println("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
