/*
 * Checks the UART demo's main screen against the far end of its serial port: sending text and hex,
 * showing received bytes, and whether the settings screen's choices reach the opened port.
 * openMain builds the main screen straight from an intent carrying only the port extra. Each test
 * uses a different port index, and bytes are read and written at the far end of that index.
 * Received text is awaited by polling while idling the main looper.
 */
package com.example.uartdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.pci.pca.readcard.SerialPort;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(UartDemoTestRunner.class)
public class UartDemoTest {

    private static Activity openMain(int port) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("port", port);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    private static byte[] readFar(SerialPort far) throws Exception {
        byte[] buf = new byte[64];
        // Trims the 64-byte buffer to the length returned by one read.
        return Arrays.copyOf(buf, far.farInput().read(buf));
    }

    @Test
    public void sendsTextAndHexToThePort() throws Exception {
        Activity main = openMain(1);
        SerialPort far = SerialPort.farEnd(1);
        EditText send = main.findViewById(R.id.editTextSend);
        send.setText("AT");
        main.findViewById(R.id.btnSend).performClick();
        assertArrayEquals("AT".getBytes(), readFar(far));

        // With hex sending on, the two complete pairs arrive as 0x0A and 0xFF, upper and lower
        // case alike. The lone trailing 7 is not among the bytes read.
        main.findViewById(R.id.checkBoxSend).performClick();
        send.setText("0aFF7");
        main.findViewById(R.id.btnSend).performClick();
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, readFar(far));
    }

    @Test
    public void hexSendOfTextThatIsNoHexSendsNothingAndKeepsTheScreen() throws Exception {
        Activity main = openMain(4);
        SerialPort far = SerialPort.farEnd(4);
        EditText send = main.findViewById(R.id.editTextSend);
        main.findViewById(R.id.checkBoxSend).performClick();
        send.setText("hello");
        // "hello" is not hex, so nothing reaches the port. The next read therefore sees only the
        // 0x0A from the following send.
        main.findViewById(R.id.btnSend).performClick();
        send.setText("0A");
        main.findViewById(R.id.btnSend).performClick();
        assertArrayEquals(new byte[] { 0x0A }, readFar(far));
    }

    @Test
    public void bytesFromThePortShowInTheReceiveBox() throws Exception {
        Activity main = openMain(2);
        EditText recv = main.findViewById(R.id.editTextRecv);
        SerialPort.farEnd(2).farOutput().write("OK".getBytes());
        // In text mode the received bytes are shown followed by CR LF.
        awaitText(recv, "OK\r\n");
        main.findViewById(R.id.checkBoxRecv).performClick();
        SerialPort.farEnd(2).farOutput().write(new byte[] { 0x01, (byte) 0xAB });
        // In hex mode, 0x01 and 0xAB are shown as 01AB, appended directly after the earlier line.
        assertEquals("OK\r\n01AB", awaitText(recv, "OK\r\n01AB"));
    }

    @Test
    public void settingsChoicesOpenThePortTheyName() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_serialPort)).setSelection(7);
        ((Spinner) settings.findViewById(R.id.spinner_baud)).setSelection(6);
        ((Spinner) settings.findViewById(R.id.spinner_power)).setSelection(6);
        // Lets the selection callbacks for positions 7, 6 and 6 run before OK is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settings.findViewById(R.id.button_ok).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Pressing OK also finishes the settings screen.
        assertTrue(settings.isFinishing());

        Robolectric.buildActivity(MainActivity.class, next).setup();
        SerialPort far = SerialPort.farEnd(7);
        // Baud position 6 gives 230400, and power position 6 turns on three rails at once: irda,
        // 3v3 and zigbee.
        assertEquals(230400, far.getBaud());
        assertTrue(far.isPowered("irda") && far.isPowered("3v3") && far.isPowered("zigbee"));
    }

    private static String awaitText(EditText view, String text) throws InterruptedException {
        // Up to 200 polls, 10 ms apart. The final text is returned either way, so callers assert
        // on it.
        for (int i = 0; i < 200 && !text.contentEquals(view.getText()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
