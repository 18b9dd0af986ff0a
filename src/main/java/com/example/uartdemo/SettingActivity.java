/*
 * Collects a serial port number, baud rate and power option from three spinners. On OK it starts
 * MainActivity with them as the "port", "baud" and "power" Intent extras and finishes itself,
 * while Cancel just finishes. Each spinner's selection listener turns the chosen position into the
 * value kept in a field, so the fields hold the last selection and start at port 0, baud 9600 and
 * power "3.3V".
 */
package com.example.uartdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

public class SettingActivity extends Activity {
	private Spinner spinnerSerialPort, spinnerBaudRate, spinnerPower;
	private Button buttonCancel, buttonOK;
	private ArrayAdapter<String> adapterSerialPort, adapterBaud,
			adapterPower;
	/**
	 * These names are only displayed; the port number sent is the list position, so "COM5" at
	 * position 5 becomes port 5.
	 */
	private final String[] strSerialPort = { "COM0", "COM1", "COM2", "COM3",
			"COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "COM10", "COM11",
			"COM12", "COM13", "COM14" };
	private final String[] strBaud = { "1200", "9600", "19200", "38400",
			"57600", "115200", "230400" };
	/**
	 * Display labels only; the power listener maps each position to the string MainActivity
	 * compares against, so these labels and that switch must stay in the same order.
	 */
	private final String[] strPower = { "3.3V", "psam power", "RFID power",
			"scanner power", "5V", "usbOTGpower", "irda power", };
	private int port = 0, baud = 9600;
	private String power="3.3V";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();


	}

	private void initView() {
		spinnerSerialPort = (Spinner) findViewById(R.id.spinner_serialPort);
		spinnerBaudRate = (Spinner) findViewById(R.id.spinner_baud);
		spinnerPower = (Spinner) findViewById(R.id.spinner_power);
		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonOK = (Button) findViewById(R.id.button_ok);
		// adapter设置
		adapterSerialPort = new ArrayAdapter<String>(this,
				android.R.layout.simple_selectable_list_item, strSerialPort);
		adapterBaud = new ArrayAdapter<String>(this,
				android.R.layout.simple_selectable_list_item, strBaud);
		adapterPower = new ArrayAdapter<String>(this,
				android.R.layout.simple_selectable_list_item, strPower);
		// adapters设置
		spinnerSerialPort.setAdapter(adapterSerialPort);
		spinnerBaudRate.setAdapter(adapterBaud);
		spinnerPower.setAdapter(adapterPower);
		// button监听添加
		MyOnClick ocListener = new MyOnClick();
		buttonCancel.setOnClickListener(ocListener);
		buttonOK.setOnClickListener(ocListener);
		// spinner设置监听
		spinnerSerialPort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long arg3) {
				port = position;
				Log.i("port", "" + port);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spinnerBaudRate
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View view,
							int position, long arg3) {
						// Positions follow strBaud's order, so position 5 becomes 115200; a
						// position outside 0 to 6 leaves baud unchanged.
						switch (position) {
						case 0:
							baud = 1200;
							break;
						case 1:
							baud = 9600;
							break;
						case 2:
							baud = 19200;
							break;
						case 3:
							baud = 38400;
							break;
						case 4:
							baud = 57600;
							break;
						case 5:
							baud = 115200;
							break;
						case 6:
							baud = 230400;
							break;
						}
						Log.i("baud", "" + baud);
					}

					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
		spinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long arg3) {
				// Position 2 stores "rfid power" in lower case, the form MainActivity matches,
				// rather than the displayed label.
				switch (position) {
				case 0:
					power = "3.3V";
					break;
				case 1:
					power = "psam power";
					break;
				case 2:
					power = "rfid power";
					break;
				case 3:
					power = "scanner power";
					break;
				case 4:
					power = "5V";
					break;
				case 5:
					power = "usbOTGpower";
					break;
				case 6:
					power = "irda power";
					break;
				}
				Log.i("baud", "" + power);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	private void listener() {
		MyOnClick oc = new MyOnClick();
		buttonCancel.setOnClickListener(oc);
		buttonOK.setOnClickListener(oc);
	}

	private class MyOnItemSelect implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	private class MyOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.button_ok:
				// These three extras are the ones MainActivity.onCreate reads under the same keys;
				// finishing here takes this screen off the back stack.
				i = new Intent(SettingActivity.this,MainActivity.class);
				i.putExtra("port", port);
				i.putExtra("baud", baud);
				i.putExtra("power", power);
				startActivity(i);
				finish();
				break;
			case R.id.button_cancel:
				finish();
				break;
			}
		
		}
	}
}
