/*
 * Drives the misccomm service end to end in one test method. The service factory starts on a
 * background looper thread, after the "misccommd" local socket name is mapped to a daemon
 * listening on a loopback port. The test then checks barcode settings reaching the daemon, scan
 * output as a broadcast or as clipboard text, stripe reads before and after opening, XML backup
 * and restore of both configurations, and a permission refusal. The steps depend on their order:
 * values changed after the backup are what the restore must undo. The await helper idles the main
 * looper between checks so work queued there can run.
 */
package com.android.internal.misccomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The service as a device runs it: misccommFactory on its own looper thread, misccomm connected to the
 * misccommd stand-in, callers going through misccommManager and the published IMiscComm binder.
 * misccommFactory starts once per process, so the jobs run in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowPublishingServiceManager.class})
public class MisccommServiceTest {

    @Test
    public void readersAreConfiguredScansDeliveredAndSettingsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front. The last step denies the scanner one again to
        // check the refusal.
        shadowOf(app).grantPermissions("android.permission.MSR_OPERATION", "android.permission.SCANNER_OPERATION");
        // Removes any BCR config file at that path, so the service starts without one left from an
        // earlier run.
        new File(BCRConfig.BCRCONFIG_PATH).delete();
        misccommd daemon = new misccommd();
        // Must come before the factory runs; otherwise the shadowed connect finds no port for
        // "misccommd" and throws IOException.
        ShadowLocalSocket.map("misccommd", daemon.getPort());
        HandlerThread thread = new HandlerThread("misccomm service");
        thread.start();
        CountDownLatch started = new CountDownLatch(1);
        // The factory is made on the handler thread's looper. The latch lets the test wait up to
        // 10 s for that call to return.
        new Handler(thread.getLooper()).post(() -> {
            misccommFactory.makeMiscComm(app);
            started.countDown();
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // Every check below goes through this manager and, where useful, compares its answers with
        // what the daemon recorded.
        misccommManager bcr = misccommManager.getDefault();

        // barcode reader: enabled once misccomm has connected, then configured on the device
        assertTrue(await(() -> bcr.BCREnable() == 0));
        // Status 1 is checked only after BCREnable has returned 0 inside the polling loop.
        assertEquals(1, bcr.BCRGetStatus());
        assertEquals(0, bcr.BCRSetReadMode(BCRConfig.BCRReadMode.BCR_READMODE_MULTIPLE));
        // intSetting reads back the value the daemon holds for that setting number. This proves
        // the read mode reached the device and not just the service.
        assertEquals(BCRConfig.BCRReadMode.BCR_READMODE_MULTIPLE, daemon.intSetting(42));
        CODABAR_Option codabar = new CODABAR_Option();
        codabar.CODABAR_ABCCX_Conversion = 1;
        assertEquals(0, bcr.BCRSetCODABAROptions(codabar));
        // Setting CODABAR_ABCCX_Conversion to 1 must show up as value 1 in the daemon's setting
        // 16.
        assertEquals(1, daemon.intSetting(16));

        // a scan is broadcast with the suffix (intent output), or put on the clipboard
        bcr.BCRSetOutputMode(BCRConfig.BCROutputMode.BCR_OUTPUT_MODE_INTENT);
        assertTrue(daemon.scan(bytes("4006381333931")));
        // scannerData returns the newest broadcast with the scanner data action, so this polls
        // until at least one has arrived.
        assertTrue(await(() -> scannerData(app) != null));
        // The broadcast bytes are the scanned text plus a trailing carriage return: 13 digits in,
        // 14 bytes out.
        assertArrayEquals(bytes("4006381333931\r"), scannerData(app).getByteArrayExtra("data"));
        bcr.BCRSetOutputMode(BCRConfig.BCROutputMode.BCR_OUTPUT_MODE_CLIPBOARD);
        assertTrue(daemon.scan(bytes("ABC-123")));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip text carries the same trailing carriage return as the broadcast did.
        assertTrue(await(() -> clipboard.hasPrimaryClip()
                && "ABC-123\r".equals(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()))));

        // stripe reader: a read before the reader is open is refused by the device (DEV_NOT_OPEN)
        assertEquals(0, bcr.setMsrEnable());
        byte[] card = bytes("%B4111111111111111^DOE/JOHN^2512?;4111111111111111=2512?");
        assertTrue(daemon.swipe(card));
        // The card has been swiped, but this read yields null. After msrOpen, the same bytes come
        // back from the next read.
        assertNull(bcr.readMsrDataCmd());
        assertEquals(0, bcr.msrOpen());
        assertEquals(0, bcr.setMsrPrefixSuffix(misccommManager.MsrPrefixSuffixType.PREFIX_FOR_TRACK_2, "T2:"));
        assertEquals("T2:", bcr.getMsrFix(misccommManager.MsrPrefixSuffixType.PREFIX_FOR_TRACK_2));
        // The track 2 prefix is stored as a setting, yet the returned bytes equal the raw swipe
        // with no "T2:" added.
        assertArrayEquals(card, bcr.readMsrDataCmd());

        // both configurations saved as XML and loaded back onto the device
        File bcrFile = new File(app.getFilesDir(), "bcr.xml");
        File msrFile = new File(app.getFilesDir(), "msr.xml");
        assertTrue(bcr.BCRBackupSettings(bcrFile.getPath()));
        assertEquals(0, bcr.backupMsrConfigCmd(msrFile.getPath()));
        // Read mode, CODABAR options and the track 2 prefix are all reset after the backup. The
        // checks that follow can pass only if the restore brings the saved values back.
        bcr.BCRSetReadMode(BCRConfig.BCRReadMode.BCR_READMODE_SINGLE);
        bcr.BCRSetCODABAROptions(new CODABAR_Option());
        bcr.setMsrPrefixSuffix(misccommManager.MsrPrefixSuffixType.PREFIX_FOR_TRACK_2, "");
        assertTrue(bcr.BCRRestoreSettings(bcrFile.getPath()));
        assertEquals(0, bcr.restoreMsrConfigCmd(msrFile.getPath()));
        // The restore is checked on both sides: the manager's getters, and the daemon's settings
        // 42 and 16.
        assertEquals(BCRConfig.BCRReadMode.BCR_READMODE_MULTIPLE, bcr.BCRGetReadMode());
        assertEquals(BCRConfig.BCRReadMode.BCR_READMODE_MULTIPLE, daemon.intSetting(42));
        assertEquals(1, bcr.BCRGetCODABAROptions().CODABAR_ABCCX_Conversion);
        assertEquals(1, daemon.intSetting(16));
        assertEquals("T2:", bcr.getMsrFix(misccommManager.MsrPrefixSuffixType.PREFIX_FOR_TRACK_2));

        // a caller without the scanner permission is refused
        shadowOf(app).denyPermissions("android.permission.SCANNER_OPERATION");
        // With only the scanner permission withdrawn, BCRSetNotificationFile must throw
        // SecurityException rather than return an error code.
        assertThrows(SecurityException.class, () -> bcr.BCRSetNotificationFile("/sdcard/alert.ogg"));
        daemon.close();
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // Walks every recorded broadcast and keeps the last match, so the newest scan wins. Returns
    // null when no broadcast has the scanner data action.
    private static Intent scannerData(Application app) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.scanner.data".equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    private static boolean await(Supplier<Boolean> condition) throws InterruptedException {
        // Wall-clock deadline. Returns false when the condition never held within the window, and
        // callers assert on that result.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            // Idling first runs whatever is queued on the main looper, so the condition sees its
            // effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.get()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
