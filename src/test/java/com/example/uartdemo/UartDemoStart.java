/*
 * Runs the UART demo as a walkthrough that prints its results rather than asserting them. It makes
 * choices on the settings screen and follows the started intent into the main screen. It then
 * sends text through the app's port, echoes it back from the far end in text mode and again in hex
 * mode, and finally dumps the visible text views and a PNG of the window. The far end used is port
 * 3, matching spinner position 3. The idle helper advances the main looper by 100 ms so queued UI
 * work runs.
 */
package com.example.uartdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pci.pca.readcard.SerialPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the UART demo: its launcher screen (settings) picks COM3, 115200 baud and the RFID rail, OK opens the
 * main screen on the stand-in serial port, text typed there is sent, the far end echoes it back (as text, then
 * as hex), and the main screen's text and a PNG of it (target/uartdemo-main.png) are the output.
 */
@RunWith(UartDemoTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UartDemoStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.uartdemo");
        // setup() runs create, start and resume, so the spinners exist before their selections are
        // changed.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_serialPort)).setSelection(3);
        ((Spinner) settings.findViewById(R.id.spinner_baud)).setSelection(5);
        ((Spinner) settings.findViewById(R.id.spinner_power)).setSelection(2);
        // Lets the spinners' selection callbacks run before OK is pressed, so the activity acts on
        // the new choices.
        idle();
        settings.findViewById(R.id.button_ok).performClick();
        // Pressing OK only records the started intent. The main screen is then built from that
        // intent by hand.
        Intent next = shadowOf(settings).getNextStartedActivity();
        System.out.println("settings -> port " + next.getIntExtra("port", -1) + ", baud "
                + next.getIntExtra("baud", -1) + ", power " + next.getStringExtra("power"));

        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The far end of port 3 shows what the main screen did with the intent's extras: its baud
        // rate and whether the rfid rail is powered.
        SerialPort far = SerialPort.farEnd(3);
        System.out.println("far end: COM3 open at " + far.getBaud() + " baud, rfid rail on: " + far.isPowered("rfid"));
        ((EditText) main.findViewById(R.id.editTextSend)).setText("Hello UART");
        main.findViewById(R.id.btnSend).performClick();
        // A single read of up to 64 bytes. n is the number actually read, and exactly those bytes
        // are echoed back.
        byte[] buf = new byte[64];
        InputStream fromApp = far.farInput();
        int n = fromApp.read(buf);
        System.out.println("far end read: " + new String(buf, 0, n));
        OutputStream toApp = far.farOutput();
        // In text mode the receive box shows the echoed text followed by CR LF.
        toApp.write(buf, 0, n);
        EditText recv = main.findViewById(R.id.editTextRecv);
        await(recv, "Hello UART\r\n");
        // Ticking the receive checkbox switches the display to hex. The second echo is then
        // appended as two hex digits per byte, for example 'H' as 48 and 'e' as 65.
        main.findViewById(R.id.checkBoxRecv).performClick();
        toApp.write(buf, 0, n);
        await(recv, "Hello UART\r\n48656C6C6F2055415254");

        System.out.println("main screen:");
        print(main.getWindow().getDecorView());
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the PNG lands under target in the working directory.
        File png = new File("target/uartdemo-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Polls up to 200 times, 10 ms apart, and returns silently if the text never matches. A
     * mismatch then shows only in the printed output.
     */
    private static void await(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void print(View view) {
        // Prints only shown TextViews, which includes EditText and Button as subclasses. Other
        // views are skipped unless they are groups, whose children are walked depth-first in
        // order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
