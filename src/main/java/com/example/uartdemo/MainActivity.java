/*
 * Opens a serial port using the port, baud and power option from the launching Intent, powers the
 * matching rails, then runs ReadThread to block on the port's input. Each chunk read goes to
 * onDataReceived, which posts it to the UI thread as hex or text and plays a sound via Util.
 * onClickSend writes the send box either raw or parsed from hex, using flags that the two
 * checkboxes toggle. onDestroy reverses the power-on, closes the streams and port, and exits the
 * process.
 */
package com.example.uartdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pci.pca.readcard.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

	private EditText msg_send, msg_recv;
	private CheckBox send_check_hex, recv_check_hex;
	private ReadThread mReadThread = null;
	private Button btn_trig;

	private Boolean send_hex = false, recv_hex = false;
	private int port = 13, baud = 9600;
	private String power = "";
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;

	/**
	 * Masking with 0xFF turns negative bytes into 0..255, and one-digit results get a leading
	 * zero, so byte -1 becomes "FF" and 5 becomes "05"; only the first len bytes are used.
	 */
	public static String Bytes2HexString(byte[] b, int len) {
		String ret = "";
		for (int i = 0; i < len; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * Each ASCII hex digit is parsed by Byte.decode with a "0x" prefix; the first is shifted into
	 * the high nibble and XOR merges in the low one, so 'A','5' gives 0xA0 ^ 0x05 = 0xA5. A
	 * non-hex character throws NumberFormatException.
	 */
	public static byte uniteBytes(byte src0, byte src1) {
		byte b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		byte ret = (byte) (b0 ^ b1);
		return ret;
	}

	public static byte[] HexString2Bytes(String src) {
		int off = 0;

		// Integer division drops an odd trailing character, so "ABC" yields the single byte 0xAB.
		byte[] ret = new byte[src.length() / 2];
		byte[] bs = src.getBytes();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = uniteBytes(bs[off], bs[off + 1]);
			off += 2;
		}
		return ret;
	}

	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Interruption is only checked between reads, so it does not break a blocked read; the
			// loop also ends when the stream is null or read throws.
			while (!isInterrupted()) {
				int size;
				try {
					// A new buffer per read is needed because the UI-thread runnable uses it
					// later; a shared array could be overwritten by the next read before it is
					// shown.
					byte[] buffer = new byte[1024];
					if (mInputStream == null)
						return;
					size = mInputStream.read(buffer);
					if (size > 0) {
						onDataReceived(buffer, size);
						Util.play(1, 0);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	protected void onDataReceived(final byte[] buffer, final int size) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (msg_recv != null) {
					// Hex chunks are appended with no separator, while text chunks are decoded in
					// the default charset and each followed by CRLF.
					if (recv_hex == true) {
						String hex_string = Bytes2HexString(buffer, size);
						msg_recv.append(hex_string);
					} else {
						msg_recv.append(new String(buffer, 0, size) + "\r\n");
					}
				}
			}
		});
	}

	private class OnClickListenerImpl implements View.OnClickListener {

		public void onClick(View v) {
			if (send_check_hex == v) {
				Log.e("", "send_check_hex");
				if (send_check_hex.isChecked()) {
					send_hex = true;
				} else {
					send_hex = false;
				}
			} else if (recv_check_hex == v) {
				if (recv_check_hex.isChecked()) {
					recv_hex = true;
				} else {
					recv_hex = false;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mReadThread != null){
			mReadThread.interrupt();
		}
		// A null port means onCreate finished early without powering anything or opening streams,
		// so only the superclass teardown runs.
		if (mSerialPort == null) {
			super.onDestroy();
			return;
		}

		// Mirrors the power-on branches in onCreate, keyed by the same power string.
		if ("3.3V".equals(power)) {
			mSerialPort.power3v3off();
			mSerialPort.scaner_poweroff();

		} else if ("psam power".equals(power)) {
			mSerialPort.psampoweroff();

		}else if ("scanner power".equals(power)) {
			mSerialPort.scaner_poweroff();

		}else if ("5V".equals(power)) {
			mSerialPort.power3v3off();

		} else if ("rfid power".equals(power)) {
			mSerialPort.rfidPoweroff();

		} else if ("usbOTGpower".equals(power)) {
			mSerialPort.usbOTGpowerOff();

		} else if ("irda power".equals(power)) {
			mSerialPort.irdapoweroff();
			mSerialPort.power3v3off();
			mSerialPort.zigbeepoweroff();
		}
		try {
			mInputStream.close();
			mOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSerialPort.close(port);
		Log.e("", "close .......");
		super.onDestroy();
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		msg_send = (EditText) findViewById(R.id.editTextSend);
		msg_recv = (EditText) findViewById(R.id.editTextRecv);
		Log.e("tttt======",1024L*1024*1024*8+"");
		send_check_hex = (CheckBox) findViewById(R.id.checkBoxSend);
		recv_check_hex = (CheckBox) findViewById(R.id.checkBoxRecv);
		btn_trig = (Button) findViewById(R.id.btnTrig);
		 
		send_check_hex.setOnClickListener(new OnClickListenerImpl());
		recv_check_hex.setOnClickListener(new OnClickListenerImpl());
		Util.initSoundPool(this);
		
		

		Intent i = getIntent();
		port = i.getIntExtra("port", 0);
		baud = i.getIntExtra("baud", 9600);
		// Null if the extra is absent; since the literal is on the left in each equals check
		// below, a null power matches no branch.
		power = i.getStringExtra("power");
		Log.e("", "port = " + port + " ; baud = " + baud + "; power = "+ power );


		try {
			mSerialPort = new SerialPort(port, baud, 0);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		// Either exception leaves mSerialPort null, so the activity closes rather than running
		// without a port.
		if (mSerialPort == null) {
			finish();
			return;
		}
		
		if ("3.3V".equals(power)) {
			mSerialPort.power3v3on();
			Log.e("power", "3.3V");
			Log.e("power", "scanner");
			mSerialPort.scaner_poweron();
			
		} else if ("psam power".equals(power)) {
			Log.e("power", "psam power");
			mSerialPort.psampoweron();
			
		}else if ("scanner power".equals(power)) {
			Log.e("power", "scanner" );
			mSerialPort.scaner_poweron();
	
		}else if ("5V".equals(power)) {
			Log.e("power", "5V" );
			mSerialPort.power3v3on();
			
		} else if ("rfid power".equals(power)) {
			Log.e("power", "rfid power" );
			mSerialPort.rfidPoweron();
		
		} else if ("usbOTGpower".equals(power)) {
			mSerialPort.usbOTGpowerOn();
		
		} else if ("irda power".equals(power)) {
			mSerialPort.irdapoweron();
			mSerialPort.power3v3on();
			mSerialPort.zigbeepoweron();
		}

		// Must come before ReadThread starts, because the thread returns at once while
		// mInputStream is null.
		mOutputStream = mSerialPort.getOutputStream();
		mInputStream = mSerialPort.getInputStream();

		mReadThread = new ReadThread();
		mReadThread.start();
	}

	public void onClickSend(View v) throws IOException {
		// A bad hex digit throws from uniteBytes and is caught here, so nothing is written; text
		// mode sends the string's bytes in the default charset.
		if (send_hex) {
			try {
				mOutputStream.write(this.HexString2Bytes(msg_send.getText()
						.toString()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			Log.e("", msg_send.getText().toString());
		} else {
			mOutputStream.write(msg_send.getText().toString().getBytes());
		}

	}

	public void onClickTrig(View v) throws IOException {
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
