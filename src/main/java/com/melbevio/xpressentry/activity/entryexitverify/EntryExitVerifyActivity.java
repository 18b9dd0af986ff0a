/*
 * Turns badge input into user validation for the entry, exit and verification screen, and records
 * each outcome. Input comes from keyboard-wedge key events, ZXing barcode scans, OCR and MRZ
 * camera captures, and driver-licence data. Most paths reach one of the submitBadge overloads,
 * which hand a Bundle to UserValidationAsyncTask; unknown MRZ or licence holders can go to the
 * visitor form instead. Fingerprint and PIN checks are driven by broadcast receivers registered in
 * onResume and removed in onPause, and they fill in the shared uaoFromFingerprintObject.
 * finishScanFromAsync then queues a ServerRequest and shows the result fragment, while the global
 * XPressEntry.g_Mode decides door versus zone behaviour throughout.
 */
package com.melbevio.xpressentry.activity.entryexitverify;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melbevio.xpressentry.AndroidDeviceType;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.LogHistoryType;
import com.melbevio.xpressentry.activity.activitylog.UserLogFragment;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.FingerprintStatusFragment;
import com.melbevio.xpressentry.activity.common.UserResultFragment;
import com.melbevio.xpressentry.activity.common.UserValidationAsyncTask;
import com.melbevio.xpressentry.activity.common.UserValidationFragment;
import com.melbevio.xpressentry.activity.vehicledriverentry.VehicleEntryActivity;
import com.melbevio.xpressentry.biometrics.fingerprint.global.AbortedException;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Fingerprint;
import com.melbevio.xpressentry.biometrics.fingerprint.global.FingerprintBundle;
import com.melbevio.xpressentry.biometrics.fingerprint.global.Matcher;
import com.melbevio.xpressentry.broadcast.IntentAction;
import com.melbevio.xpressentry.broadcast.NiceBroadcastReceiver;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.ServerRequest;
import com.melbevio.xpressentry.classes.ServerSync;
import com.melbevio.xpressentry.classes.UserActivityObject;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.WiegandBadgeInput;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.db.UpdateDBResult;
import com.melbevio.xpressentry.decode.HexBinaryConverter;
import com.melbevio.xpressentry.util.PreferenceUtils;
import com.melbevio.xpressentry.util.Tryer;
import com.melbevio.xpressentry.util.Utils;
import com.melbevio.xpressentry.util.XPETimerUtils;
import com.melbevio.xpressentry.util.XPID200CameraUtil;
import com.melbevio.xpressentry.util.camera.CameraActivity;
import com.melbevio.xpressentry.util.camera.ImageCropActivity;
import com.melbevio.xpressentry.utils.location.DoorsMapActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.wellenix.components.android.multiscan.common.DocumentData;
import net.wellenix.components.android.multiscan.components.mrz.MRZComponent;
import net.wellenix.components.android.multiscan.components.mrz.MRZData;

import galvabex.activity.CaptureOcrActivity;

public class EntryExitVerifyActivity extends BaseActivity {

	/**
	 * Request code for CameraActivity; onActivityResult sends an OK result to
	 * handleImageCaptureResult, which starts cropping.
	 */
	static final int REQUEST_IMAGE_CAPTURE = 2;
	/**
	 * Request code for ImageCropActivity; OK delivers the cropped image to the visitor form,
	 * result code 1 restarts the camera.
	 */
	private static final int REQ_GET_CROPPED_IMAGE = 3;
	/**
	 * Holds the last barcode value after the regex prefix and postfix are applied in
	 * onActivityResult.
	 */
	private String scanBadge;
	/**
	 * Re-entry guard for the String and UserInfo submitBadge overloads; each sets it while working
	 * and clears it on every exit path, including the early toast return.
	 */
	private boolean bWorking = false;
	/**
	 * Read once in onCreate from "visitor_name_entry"; when true, MRZ or licence holders not found
	 * in the database open the visitor form instead of validation.
	 */
	private boolean m_bVisitorEnabled;
	/**
	 * True between onResume and onPause; onBackPressed runs its fragment navigation only while it
	 * is true, because FragmentManager rejects commits after the activity state is saved.
	 */
	private boolean bSafeTransitionState = true;
	/**
	 * Static and set in onCreate, so the static openValidationFragment can reach the current
	 * activity's fragments.
	 */
	private static FragmentManager fragmentManager;

	DrawerLayout drawer_layout;
	public static String mTagID = "";
	/**
	 * Fingerprint template decoded from the hex text after the comma of a card's raw scan; it
	 * becomes the only match candidate when bFingerprintFromCard is set.
	 */
	private byte[] CardScanTemplate;
	private ImageView imgLastScanned;
	private BroadcastReceiver mBadgeReceiver;
	private tableUpdatesBroadcastReceiver mTableUpdatesBroadcastReceiver;
	/**
	 * Activity record received with FINGERPRINT_VERIFY_USER and shared by the receiver thread,
	 * startFingerprintScan and the card-PIN dialog, which all write its allow flag and messages
	 * before finishScanFromAsync reports it.
	 */
	private UserActivityObject uaoFromFingerprintObject;

	/**
	 * Does nothing unless the validation fragment is present; then it cancels every pending
	 * callback on the inherited mHandler and pops the top back-stack entry at once.
	 */
	public static void openValidationFragment() {
		try {
			if (fragmentManager != null) {
				final Fragment frag = fragmentManager.findFragmentByTag("entry_validation_fragment");
				if (frag != null && mHandler != null) {
					mHandler.removeCallbacksAndMessages(null);
					fragmentManager.popBackStackImmediate();
				}
			}
		} catch (Exception ex) {
			CrashReport.writeToFile(CrashReport.getStackTrace(ex));
			logE("openValidationFragment: ", ex);
			ex.printStackTrace();
		}
	}

	private static void logD(Object msg) {
		Utils.logD(EntryExitVerifyActivity.class, msg);
	}

	private static void logE(Object msg) {
		Utils.logE(EntryExitVerifyActivity.class, msg);
	}

	private static void logD(Object msg, Throwable error) {
		Utils.logD(EntryExitVerifyActivity.class, msg, error);
	}

	private static void logE(Object msg, Throwable error) {
		Utils.logE(EntryExitVerifyActivity.class, msg, error);
	}

	/**
	 * Starts the shared timer; on expiry goBackFragment runs, returning from the current fragment.
	 */
	public void setTimer(int time) {
		XPETimerUtils.get().setTimer(this, time, new XPETimerUtils.TimerCallback() {
			@Override
			public void onFinish() {
				goBackFragment();
			}
		}).startTimer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// fragmentManager is captured first so the static openValidationFragment works as soon as
		// the activity exists.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_entry_exit_verify);
		fragmentManager = getFragmentManager();

		// A mode outside the four screen modes is replaced by the saved "iMode" preference, so the
		// screen never starts in a vehicle or fingerprint mode left in the global.
		if (XPressEntry.g_Mode != Mode.MODE_ENTRY && XPressEntry.g_Mode != Mode.MODE_EXIT
				&& XPressEntry.g_Mode != Mode.MODE_VERIFICATION && XPressEntry.g_Mode != Mode.MODE_AUTO_ENTRY_EXIT) {
			XPressEntry.g_Mode = Mode.integerToMode(prefs.getInt("iMode", -1));
		}

		super.drawerinit();
		drawer_layout = findViewById(R.id.drawer_layout);
		PreferenceManager.setDefaultValues(this, R.xml.pref_zones, false);
		// The main fragment is added before switchModeUI, which looks it up by tag and, if it is
		// not found, only stores the mode in g_Mode.
		addFragment(new EntryExitVerifyFragment(), "EntryExitVerifyFragment");
		switchModeUI(XPressEntry.g_Mode);
		m_bVisitorEnabled = prefs.getBoolean("visitor_name_entry", false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.base_menu, menu);
		mPlayMenuItem = menu.findItem(R.id.menu_item_search);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The counter action view's image acts as a toggle: it opens the activity log, or goes
		// back when the log is already shown.
		imgLastScanned = ((FrameLayout) menu.findItem(R.id.menu_item_counter).getActionView())
				.findViewById(R.id.imgMenuLastScanned);
		imgLastScanned.setPadding(5, 5, 5, 5);

		imgLastScanned.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getFragmentManager().findFragmentByTag("activity_log") == null) {
					FragmentManager fragmentManager = getFragmentManager();

					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, 0, 0,
							R.animator.exit_to_right);
					UserLogFragment fragment = UserLogFragment.newInstance(true, LogHistoryType.ACTIVITY_HISTORY);

					// The log is added under the "activity_log" tag with a back-stack entry, so
					// back or a second tap removes it again.
					fragmentTransaction.replace(R.id.slideContainer, fragment, "activity_log")
							.addToBackStack("EntryExitVerifyFragment").commit();

				} else {
					onBackPressed();
				}
			}
		});
		changeLastScanImage();
		return super.onPrepareOptionsMenu(menu);
	}

	public void changeLastScanImage() {
		showLastScannedUserImage(imgLastScanned);

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Keyboard-wedge readers send text as ACTION_MULTIPLE events that collect in
		// m_KeyboardInput, and the submit key's ACTION_UP submits the buffer. For example,
		// "12345\r" gives a buffer of "12345", and the key-up then calls submitBadge("12345") and
		// empties the buffer.
		if (WiegandBadgeInput.checkValidSubmitKey(event)) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Log.i("key pressed", String.valueOf(event.getKeyCode()));
				submitBadge(m_KeyboardInput);
				m_KeyboardInput = "";
				return true;
			}
		} else {
			// Submit-key down events and other single keys fall through to the default dispatch.
			if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters().length() > 0) {

				String sKeyCharaters = event.getCharacters();
				m_KeyboardInput += sKeyCharaters.replace("\r", "");
				return true;
			}

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only entry and exit swap with each other; verification and auto modes, or a set "lock_mode"
	 * preference, leave the mode unchanged.
	 */
	public void changeEntryExitMode(View view) {
		if (!this.prefs.getBoolean("lock_mode", false)) {
			if (XPressEntry.g_Mode == Mode.MODE_ENTRY) {
				switchModeUI(Mode.MODE_EXIT);
			} else if (XPressEntry.g_Mode == Mode.MODE_EXIT) {
				switchModeUI(Mode.MODE_ENTRY);
			}
		}
	}

	public void barcodeScan(View view) {
		if(XPressEntry.bdisableScanSync){
		  return;
		}
		try {
			// The helper receives this method and its argument by reflection, and the ZXing scan
			// starts only when it returns true; the scan result comes back through
			// onActivityResult.
			if (XPID200CameraUtil.IsXPID200BarcodeOff(this,
					EntryExitVerifyActivity.class.getMethod("barcodeScan", View.class), this, new Object[] { view })) {
				IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.setOrientationLocked(false);
				integrator.initiateScan();
			}
		} catch (Exception ex) {
			logE("barcodeScan: ", ex);
		}
	}

	/**
	 * When permission is missing, the camera starts later from onRequestPermissionsResult under
	 * REQUEST_CAMERA_PERMISSION_CODE.
	 */
	public void dispatchTakePictureIntent(View v) {
		if (ContextCompat.checkSelfPermission(EntryExitVerifyActivity.this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA },
					REQUEST_CAMERA_PERMISSION_CODE);
		} else {
			startCameraActivityForResult();
		}
	}

	private static final int REQUEST_CAMERA_PERMISSION_CODE = 146;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Each camera request code resumes its own capture when granted; only the first result is
		// checked because each request asks for a single permission, and unknown codes go to
		// BaseActivity.
		switch (requestCode) {
		case REQUEST_CAMERA_PERMISSION_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startCameraActivityForResult();
			} else {
				Toast.makeText(this, R.string.permission_denied_to_camera, Toast.LENGTH_SHORT).show();
			}
			break;

		case XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startOcrCaptureActivityForResult();
			} else {
				Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
			}
			break;
		case XPressEntry.REQ_CODE_MRZ_CAMERA_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startMrzCaptureActivityForResult();
			} else {
				Toast.makeText(this, getString(R.string.permission_denied_to_camera), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 61937 is the request code that startOcrCaptureActivityForResult uses, so this branch
		// receives the OCR activity's SCAN_RESULT.
		if (requestCode == 61937) { // OCR scan
			if (resultCode == RESULT_OK) {
				String scanResult = data.getStringExtra("SCAN_RESULT");
				submitBadge(scanResult);
			}
		} else if (requestCode == XPressEntry.IDSCAN_MRZ_ACTIVITY) {
			if (resultCode == RESULT_OK) {

				if (data != null) {
					DocumentData documentData = (DocumentData) data.getSerializableExtra("data");

					if (documentData != null) {
						MRZData mrzData = MRZComponent.extractDataFromDocument(documentData);

						if (mrzData != null) {
							Bundle bundle = new Bundle();

							String sNumber = "";
							String sIssuer = "";

							// The last DocumentNumber and IssuingState fields win, and a missing
							// field stays empty. For example, issuer "ABC" and number "X123" give
							// badge "ABCX123", using the same issuer-first layout as
							// driver-licence badges.
							for (MRZData.MRZField field : mrzData.fields.values()) {
								if (field.type == MRZData.MRZFieldType.DocumentNumber) {
									sNumber = field.value;
								} else if (field.type == MRZData.MRZFieldType.IssuingState) {
									sIssuer = field.value;
								}
							}

							// badge number is the issuing state followed by the document number
							String badgeNo = sIssuer + sNumber;

							bundle.putString("badge_no", badgeNo);
							bundle.putBoolean("search", false);
							bundle.putSerializable("mrz_data", mrzData);

							// Known MRZ holders, and unknown ones when visitor entry is off, go to
							// validation with badge_no; only unknown holders with visitor entry on
							// open the visitor form with the MRZ data attached.
							if (XPressEntry.isMRZUserInDB(badgeNo)) {
								bundle.putString("badge_no", badgeNo);
								submitBadge(bundle);
							} else if (m_bVisitorEnabled) {
								logD("submitBadge: Open Visitor Form to enroll");
								bSafeTransitionState= true;
								openVisitorFragment(bundle);
							} else {
								bundle.putString("badge_no", badgeNo);
								submitBadge(bundle);
							}
						}
					}
				}

				// An error description is also checked on success, so the licence-expiring notice
				// can appear alongside a completed scan.
				String errorDescription = data.getStringExtra("error_description");

				if (!TextUtils.isEmpty(errorDescription)) {
					showIDScanLicenseExpiring(errorDescription);
				}
			} else if (resultCode == 6) {
				String errorDescription = data.getStringExtra("error_description");
				if (!TextUtils.isEmpty(errorDescription)) {
					showIDScanLicenseExpiring(errorDescription);
				}
			}
		} else {

			// IntentIntegrator returns null for request codes other than its own, which lets the
			// camera and crop results reach the else branch.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (scanResult != null) {
				// handle scan result
				if (scanResult.getContents() == null) {
					Toast.makeText(this, getString(R.string.cancelled), Toast.LENGTH_LONG).show();
				} else if (!scanResult.getContents().startsWith("@")) {
					String sc = scanResult.getContents();

					// An empty result after the regex still reaches submitBadge, whose empty check
					// drops it after the toast.
					sc = XPressEntry.getInstance().applyRegexPostfixPrefix(sc, true);

					if (TextUtils.isEmpty(sc)) {
						Toast.makeText(this, getString(R.string.please_present_a_valid_badge), Toast.LENGTH_SHORT)
								.show();
					}

					scanBadge = sc;

					// A badge is submitted only when the "mode" preference string is non-empty.
					if (!prefs.getString("mode", "").equals("")) {
						submitBadge(sc);
					}
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);

				if (requestCode == REQUEST_IMAGE_CAPTURE) {
					if (resultCode == RESULT_OK) {
						handleImageCaptureResult(resultCode, data);
					}
				} else if (requestCode == REQ_GET_CROPPED_IMAGE) {
					if (resultCode == RESULT_OK) {
						handleImageCropResult(resultCode, data);
					} else if (resultCode == 1) { // recapture requested
						prepareRecapture();
					}
				}
			}
		}

		// The XPID200 barcode reader is restarted after every activity result, whichever branch
		// ran.
		if (XPressEntry.IsXPID200()) {
			XPID200CameraUtil.RestartXPID200Barcode(this);
		}
	}

	/**
	 * Maps the badge to its user_id in a subquery and reports whether any fingerprint row exists
	 * for that user. LIMIT 1 keeps the count at 0 or 1, and a query failure is logged and yields
	 * false.
	 */
	private boolean availFPforUser(String badge) {
		boolean bFP = false;
		CoreDatabase db = DatabaseSingleton.get().getCoreDB();
		String sql = "select user_id from badges where badge_no = ?";

		String sql2 = "SELECT * from fingerprints where user_id = (" + sql + ") ORDER by user_id ASC LIMIT 1";
		try {

			Cursor cursor = db.rawQuery(sql2, new String[] { badge });

			if (null != cursor) {
				if (cursor.getCount() > 0) {
					bFP = true;
				}
				cursor.close();
			}
		} catch (Exception ex) {
			CrashReport.writeToFile(CrashReport.getStackTrace(ex));
			ex.printStackTrace();
		}
		return bFP;
	}

	/**
	 * hide=true removes the up arrow, and false shows it.
	 */
	public void hideAndShowMenu(boolean hide) {
		if (getSupportActionBar() != null) {
			if (!hide) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			} else {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	private void setDoorZone() {

		// Uses a full-screen single-choice dialog that picks the door in entry or exit mode and
		// the zone in verification mode; other modes return without a dialog.
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);

		LinkedHashMap<Integer, String> map;
		int currentId;

		if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT) {
			builderSingle.setTitle(getString(R.string.set_door));
			map = DatabaseSingleton.get().getAllDoors();
			currentId = prefs.getInt("current_door_id", -1);
		} else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
			builderSingle.setTitle(getString(R.string.set_zone));
			map = DatabaseSingleton.get().getAllZonesHash(null, null, null);
			currentId = prefs.getInt("current_verify_zone_id", -1);
		} else {
			return;
		}

		// lstKeys follows the LinkedHashMap's insertion order, as does the adapter, so list
		// position maps back to the id. For example, with {7:"Gate A", 9:"Gate B"} and saved id 9,
		// position 1 is preselected; an id that is not in the map gives -1, so nothing is checked.
		final ArrayList<Integer> lstKeys = new ArrayList<Integer>(map.keySet());
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.select_dialog_singlechoice);
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			arrayAdapter.add(entry.getValue());
		}

		builderSingle.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		builderSingle.setSingleChoiceItems(arrayAdapter, lstKeys.indexOf(currentId),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int zoneId = lstKeys.get(which);
						if (XPressEntry.g_Mode == Mode.MODE_ENTRY || XPressEntry.g_Mode == Mode.MODE_EXIT) {
							prefs.edit().putInt("current_door_id", zoneId).apply();
						} else if (XPressEntry.g_Mode == Mode.MODE_VERIFICATION) {
							prefs.edit().putInt("current_verify_zone_id", zoneId).apply();
						} else {
							return;
						}

						// The UI is re-run so the fragment shows the newly chosen door or zone.
						switchModeUI(XPressEntry.g_Mode);

						dialog.dismiss();
					}
				});
		builderSingle.show();
	}

	@Override
	protected void onResume() {
		int defaultModeInteger = -1;
		// Preferences are reloaded only when already set; otherwise the fallback mode integer
		// stays -1, and g_Mode is restored only when it is null.
		if (prefs != null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			defaultModeInteger = prefs.getInt("iMode", -1);
		}

		if (XPressEntry.g_Mode == null) {
			XPressEntry.g_Mode = Mode.integerToMode(defaultModeInteger);
		}

			// The fingerprint receiver is registered only on devices with a fingerprint unit; both
			// receivers are removed again in onPause.
			if(AndroidDeviceType.DEVICE_TYPE.fp!=null) {
				XPressEntry.register(fpBroadcastReceiver);
			}
			XPressEntry.register(pinBroadcastReceiver);

		bSafeTransitionState = true;
		// The receiver is created once and reused, so onPause unregisters the same instance that
		// was registered here.
		if (mTableUpdatesBroadcastReceiver == null) {
			mTableUpdatesBroadcastReceiver = new tableUpdatesBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melbevio.xpressentry.action.TABLES_UPDATED");
		LocalBroadcastManager.getInstance(EntryExitVerifyActivity.this).registerReceiver(mTableUpdatesBroadcastReceiver,
				filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mTableUpdatesBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(EntryExitVerifyActivity.this)
					.unregisterReceiver(mTableUpdatesBroadcastReceiver);
		}
		XPressEntry.unregister(fpBroadcastReceiver, pinBroadcastReceiver);
		if (mBadgeReceiver != null) {
			LocalBroadcastManager.getInstance(EntryExitVerifyActivity.this).unregisterReceiver(mBadgeReceiver);
		}

		// Cleared last, after every receiver is removed, so onBackPressed stops navigating while
		// the activity is paused.
		bSafeTransitionState = false;
	}

	/**
	 * Reacts to table-update broadcasts. When this device's reader row was inserted or updated, it
	 * reloads that reader's door, and unless "set_manway" is set, it stores the door and refreshes
	 * the screen when it changed.
	 */
	public class tableUpdatesBroadcastReceiver extends BroadcastReceiver {
		@Override
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().contentEquals("com.melbevio.xpressentry.action.TABLES_UPDATED")) {
				if (intent.hasExtra("lists")) {
					ArrayList<UpdateDBResult> list = (ArrayList<UpdateDBResult>) intent
							.getSerializableExtra("lists");
					if (list != null) {
						for (UpdateDBResult result : list) {
							if (result.TableName.equals("readers")) {
								ArrayList<Integer> updatedReaders = result.UpdatedList;
								// addAll merges the inserted ids into the result's own
								// UpdatedList. For example, updated [3] and inserted [5] become
								// [3, 5], so reader 5 is matched.
								updatedReaders.addAll(result.InsertedList);
								if (prefs == null) {
									prefs = PreferenceManager
											.getDefaultSharedPreferences(context.getApplicationContext());
								}
								XPressEntry fDevice = XPressEntry.getInstance();
								int currentReaderId = fDevice.getReaderId();
								if (updatedReaders.contains(currentReaderId)) {
									int door_id = prefs.getInt("current_door_id", -1);
									int newDoorId = DatabaseSingleton.get().getReaderDoorID(currentReaderId);
									if (!prefs.getBoolean("set_manway",false) && door_id != newDoorId) {
										prefs.edit().putInt("current_door_id", newDoorId).apply();
										((EntryExitVerifyActivity) activity).switchModeUI(XPressEntry.g_Mode);
									}
								}
							}
						}
					}
				}
			}

		}

	}

	/**
	 * A null subjectData submits nothing. A search result goes through openUserValidation as
	 * "user_details" with isBack true, while a direct submission uses "userData" with isBack
	 * false.
	 */
	public void submitBadge(UserInfo subjectData, boolean isEntrySearch) {
		if (bWorking) {

			Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG)
					.show();
			bWorking = false;
			return;
		}

		// user data exits in device db
		if (subjectData != null) {
			bWorking = true;

			UserValidationFragment userValidationFragment = new UserValidationFragment();
			Bundle bundle = new Bundle();

			bundle.putBoolean("search", isEntrySearch);

			if (isEntrySearch) {
				bundle.putParcelable("user_details", subjectData);
				bundle.putBoolean("isBack", true);
				openUserValidation(bundle);
			} else {

				bundle.putParcelable("userData", subjectData);
				bundle.putBoolean("isBack", false);

				userValidationFragment.setArguments(bundle);
				changeFragment(userValidationFragment, "entry_validation_fragment", true);
			}
		}

		bWorking = false;
	}

	/**
	 * The global facility code is taken and cleared before any early return, so it applies to one
	 * submission at most.
	 */
	public void submitBadge(Bundle bundle)  {
		String localIdforFP="";
		String localFacilityCode = XPressEntry.g_FacilityCode;
		XPressEntry.g_FacilityCode = "";

		if(bundle.containsKey("badge_no")){
			localIdforFP = bundle.getString("badge_no");
		}

		// Nothing is submitted while the fingerprint reader is capturing.
		if(AndroidDeviceType.DEVICE_TYPE.fp!=null){
			if(AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader()!=null) {
				if (AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isCapturing()) {
					return;
				}
			}
		}

		UserValidationAsyncTask userValidation = new UserValidationAsyncTask(this, bundle);
		// The task gets the badge and facility code as parameters; THREAD_POOL_EXECUTOR lets it
		// run alongside other AsyncTasks instead of queuing on the serial default.
		userValidation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localIdforFP, localFacilityCode);
	}

	public void submitBadge(String subjectData) {
		if (bWorking) {
			Toast.makeText(getApplicationContext(), getString(R.string.please_input_tag_id), Toast.LENGTH_LONG)
					.show();
			bWorking = false;
			return;
		}

		// An empty string is ignored, and input starting with "@" or "%" is treated as
		// driver-licence data.
		if (!subjectData.equals("")) {
			bWorking = true;
			// user swipe card DL
			if ((subjectData.startsWith("@") || subjectData.startsWith("%"))) {
				if (dlParser != null && dlParser.checkValidLicenseNumber(subjectData)) {
					DoDriversLicenseParse();
				} else {
					// When the parser rejects the data, a space is inserted after "ANSI" in the
					// first eight characters and the data is checked again. For example,
					// "@xxANSI1234" becomes "@xxANSI 1" + "234".
					if (subjectData.length() >= 8 && subjectData.substring(0, 8).contains("ANSI")) {
						subjectData = subjectData.substring(0, 8).replaceAll("ANSI", "ANSI ")
								+ subjectData.substring(8);

						if (dlParser != null && dlParser.checkValidLicenseNumber(subjectData)) {
							DoDriversLicenseParse();
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG)
									.show();
							bWorking = false;
							return;
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.trying_to_parse_Driver_License_failed), Toast.LENGTH_LONG)
								.show();
						bWorking = false;
						return;
					}

				}
			} else {
				// checking for other card types
				Bundle bundle = new Bundle();

				bundle.putString("badge_no", subjectData);
				bundle.putBoolean("search", false);

				submitBadge(bundle);
			}
		}

		bWorking = false;
	}

	/**
	 * Builds the visitor and validation Bundle from dlParser, which has just accepted the licence
	 * data; address fields are added only when "extended_visitor_fields" is set.
	 */
	protected void DoDriversLicenseParse() {
		Bundle bundle = new Bundle();

		bundle.putString("firstName", dlParser.getFirstName());
		bundle.putString("lastName", dlParser.getsLastName());
		bundle.putString("license", dlParser.getsLicenseNumber());
		bundle.putString("state", dlParser.getsIssuedBy());
		bundle.putString("issueBy", dlParser.getsIssuedBy());
		bundle.putString("expirationDate", dlParser.getExpirationDate());
		bundle.putString("invalidLicenseStatus", dlParser.invalidLicenseStatus());
		bundle.putBoolean("validLicense", dlParser.isValidLicense());

		if (prefs.getBoolean("extended_visitor_fields", false)) {
			bundle.putString("address1", dlParser.getsAddress1());
			bundle.putString("address2", dlParser.getsAddress2());
			bundle.putString("city", dlParser.getsCity());
			bundle.putString("zip", dlParser.getsZip());
		}

		bundle.putBoolean("is_driver_license", true);

		// The badge number is the issuer followed by the licence number; the visitor-form path
		// gets no badge_no.
		if (dlParser.isLicenseUserInDB()) {
			logD("submitBadge: Validate User");
			bundle.putString("badge_no", dlParser.getsIssuedBy()+dlParser.getsLicenseNumber());

			submitBadge(bundle);
		} else if (m_bVisitorEnabled) {
			logD("submitBadge: Open Visitor Form to enroll");
			openVisitorFragment(bundle);
		} else {
			bundle.putString("badge_no", dlParser.getsIssuedBy()+dlParser.getsLicenseNumber());
			submitBadge(bundle);
		}
	}

	/**
	 * A null bundle leaves the validation fragment without arguments.
	 */
	private void openUserValidation(Bundle bundle) {
		UserValidationFragment userValidationFragment = new UserValidationFragment();
		if (bundle != null) {
			userValidationFragment.setArguments(bundle);
		}

		changeFragment(userValidationFragment, "entry_validation_fragment", true);
	}

	public void disableValidationClick() {
		// Posted to the UI thread because startFingerprintScan calls this from a worker thread.
		runOnUiThread(() -> {
			Fragment frag;
			if ((frag = getFragmentManager().findFragmentByTag("entry_validation_fragment")) != null) {
				((UserValidationFragment) frag).changeOnClickSecondaryValidation();
			}

		});
	}

	@Override
	public void updateUI(Intent intent) {

		// A reader-profile update refreshes the view and the last-scan image, other actions update
		// the status, and both refresh the view; nothing happens when the main fragment is absent.
		super.updateUI(intent);

		logD("updateUI: Start");
		EntryExitVerifyFragment frag = (EntryExitVerifyFragment) getFragmentManager()
				.findFragmentByTag("EntryExitVerifyFragment");
		if (frag != null) {
			if (intent.getAction().equals("com.melbevio.xpressentry.action.update_reader_profile")) {
				frag.updateView();
				changeLastScanImage();
			} else {
				frag.updateStatus(intent.getAction());
			}
			frag.updateView();

			// A pending handheld wipe runs a full reset and closes this task's activities.
			if (XPressEntry.bwipeHandheldSync) {
				XPressEntry.RunFullResetAndUpdate(true);
				activity.finishAffinity();
			}
		}

	}

	public void openVisitorFragment(Bundle bundle) {
		Fragment fragment = getFragmentManager().findFragmentByTag("EntryExitVerifyFragment");
		EntryExitVerifyFragment entryExitVerifyFragment = null;

		// Delegates to the main fragment, passing its root view.
		if (fragment != null) {
			entryExitVerifyFragment = (EntryExitVerifyFragment) fragment;
			entryExitVerifyFragment.openVisitorFragment(entryExitVerifyFragment.getView(), bundle);
		} else {
			Fragment fragmentV = getFragmentManager().findFragmentByTag("VisitorFragment");
			if (fragmentV != null) {
				entryExitVerifyFragment.openVisitorFragment(entryExitVerifyFragment.getView(), bundle);
			}
		}
	}

	public void switchModeUI(Mode modeId) {
		logD("switchModeUI: Start");
		EntryExitVerifyFragment frag = (EntryExitVerifyFragment) getFragmentManager()
				.findFragmentByTag("EntryExitVerifyFragment");
		// When the main fragment is absent, the mode is only stored globally and applied when the
		// fragment later switches.
		if (frag != null) {
			frag.switchModeUI(modeId, frag.getView());
		} else {
			XPressEntry.g_Mode = modeId;
		}
	}

	@Override
	public void popBackFragmentBaseActivity() {
		Fragment frag = getFragmentManager().findFragmentById(R.id.EntryExitVerifyLayout);
		// While the fingerprint status screen is on top, back aborts the capture instead of
		// popping; startFingerprintScan records an AbortedException as a cancelled capture and
		// finishes the scan.
		if (frag instanceof FingerprintStatusFragment) {
			if(AndroidDeviceType.DEVICE_TYPE.fp!=null) {
				Tryer.tryCatch(()-> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().abortCapture());
			}

		} else {
			super.popBackFragmentBaseActivity();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment f = getFragmentManager().findFragmentById(R.id.EntryExitVerifyLayout);
		if(f instanceof FingerprintStatusFragment) {
			if(AndroidDeviceType.DEVICE_TYPE.fp!=null) {
				Tryer.tryCatch(()->AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().abortCapture());
			}
		}else {
			// The back button is hidden first and shown again only when the form-field prompt
			// appears.
			super.showBackButton(false);
			if (bSafeTransitionState) {
				if (getFragmentManager() != null) {
					final Fragment fragmentLog = getFragmentManager().findFragmentByTag("activity_log");
					// On the secondary form, unless the activity log is visible, "yes" submits the
					// request without form data and "no" just closes the prompt.
					if (f instanceof FormFieldFragment && (fragmentLog == null || !fragmentLog.isVisible())) {
						super.showBackButton(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(XPressEntry.getInstance().getFormFieldTitle());
						builder.setMessage(R.string.submit_badge_without_form_filled);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((FormFieldFragment) f).enqueueRequestWithoutFormData();
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					} else if (f instanceof VisitorFragment) {
						Fragment fragment = getFragmentManager().findFragmentByTag("VisitorFragment");
						if (fragment != null && fragment.isVisible()) {
							backFromVisitor();
						}
					} else {
						// An open drawer is closed first, and any other screen goes back through
						// back(null).
						if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
							drawer.closeDrawer(Gravity.START);
						} else {
							back(null);
						}
					}
				}

			}
		}

	}

	private final NiceBroadcastReceiver fpBroadcastReceiver = new NiceBroadcastReceiver((context, intent) ->{
		// requireNonNull makes an action that IntentAction cannot map throw instead of being
		// skipped.
		IntentAction action = Objects.requireNonNull(IntentAction.from(intent.getAction()));
		switch (action){
			case FINGERPRINT_START_SCAN: {
				// Capture blocks until a finger is read, so the scan runs on its own thread.
				new Thread(this::startFingerprintScan).start();
				break;
			}
			case FINGERPRINT_PRESENT_FINGER: {
				showFingerprintStatus(uaoFromFingerprintObject, Mode.MODE_SCAN_FINGERPRINT);
				break;
			}

			case FINGERPRINT_VERIFY_USER: {
				new Thread(()->{
					uaoFromFingerprintObject = (UserActivityObject) intent.getExtras().getSerializable("uao");
					// The card flag is reset for each user, so an earlier card template is never
					// matched for the next one.
					bFingerprintFromCard = false;
					// With "validate_biometric_from_card" set, the hex text after the first comma
					// of the raw scan is card data. Text shorter than 40 characters is a card PIN;
					// longer text is a fingerprint template to match. For example, "12345,ABCD"
					// gives "ABCD", which goes to the PIN dialog.
					if((uaoFromFingerprintObject.getRawScan().contains(","))
							&& (prefs.getBoolean("validate_biometric_from_card",false) == true)){
						String fpHexData = uaoFromFingerprintObject.getRawScan().substring(
								uaoFromFingerprintObject.getRawScan().indexOf(",") + 1);
						if (fpHexData.length()<40) {
							validateBadgePIN(fpHexData);
							return;
						}else{
							CardScanTemplate = HexBinaryConverter.hexStringToByteArray(fpHexData);
							bFingerprintFromCard = true;
						}
					}

					// While the device draws power from the dock, the scan is refused and recorded
					// as a failure.
					if (!mEthernetDockConnection.isPowerConnected()) {
						startFingerprintScan();
					} else {
						FingerprintPermissionFailed("Unplug from dock to scan fingerprints.",false, uaoFromFingerprintObject);
					}
				}).start();
				break;
			}
		}
	}, IntentAction.toIntentFilter(IntentAction.FINGERPRINT_VERIFY_USER, IntentAction.FINGERPRINT_START_SCAN,IntentAction.FINGERPRINT_PRESENT_FINGER));

	/**
	 * Each VERIFY_USER_PIN broadcast opens the PIN dialog for the record carried in its "uao"
	 * extra.
	 */
	private final NiceBroadcastReceiver pinBroadcastReceiver = new NiceBroadcastReceiver((context, intent) ->	validatePIN((UserActivityObject) intent.getExtras().getSerializable("uao")), IntentAction.VERIFY_USER_PIN.toIntentFilter());

	private boolean bFingerprintFromCard =false;

	/**
	 * Compares a masked numeric entry of at most 16 digits with the record's PIN. An empty or
	 * different entry marks the record denied, and either way finishScanFromAsync records and
	 * shows the result. The dialog cannot be cancelled, so OK is the only way out.
	 */
	private void validatePIN(UserActivityObject finalUao) {
		String pinCode1 =finalUao.getPin();
		final EditText edittext = new EditText(activity);
		edittext.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		edittext.setSelection(edittext.getText().length());
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(16);
		edittext.setFilters(filterArray);
		androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
		alert.setMessage(R.string.please_enter_valid_pin);
		alert.setCancelable(false);
		edittext.setTextSize(30);

		alert.setView(edittext);

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String pinCode2 = edittext.getText().toString().trim();
				if(TextUtils.isEmpty(pinCode2) || !(pinCode1.equals(pinCode2))){
					finalUao.setBAllow(false);
					String message ="PIN VALIDATION FAILED";
					finalUao.setActivityResultText(message);
					finalUao.setMessageContent(message);
				}
				finishScanFromAsync(finalUao);
			}
		});

		androidx.appcompat.app.AlertDialog dialogPIN = alert.show();
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
		edittext.requestFocus();
		// The message view exists only after show, so the larger text size is applied afterwards.
		TextView textView = (TextView) dialogPIN.findViewById(android.R.id.message);
		textView.setTextSize(30);
	}

	private void validateBadgePIN(String cardPinCode1) {
		// The card PIN is length-prefixed: the first byte is a count and the following bytes are
		// the characters. For example, a first byte of 3 copies indices 1 to 3. A negative count,
		// or one not below the array length, leaves the PIN empty, which no accepted entry can
		// match.
		byte[] array = HexBinaryConverter.hexStringToByteArray(cardPinCode1);
		byte[] numbers = new byte[0];
		if (array != null && array.length > 0 && array[0] >= 0 && array[0] < array.length) {
			numbers = Arrays.copyOfRange(array, 1 , array[0]+1 );
		}

		String pinCode1="";
		try {
			// Bytes are decoded as ASCII.
			pinCode1 = new String(numbers,"ASCII");  // unicode values will be decoded as '?'
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		final EditText edittext = new EditText(activity);
		edittext.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		edittext.setSelection(edittext.getText().length());

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(16);
		edittext.setFilters(filterArray);

		androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(activity);
		alert.setMessage(R.string.please_enter_valid_pin);
		alert.setCancelable(false);
		edittext.setTextSize(30);

		alert.setView(edittext);

		String finalPinCode = pinCode1;
		// An empty entry and a mismatch both toast and mark the shared record denied; the record
		// is then finished in every case.
		alert.setPositiveButton(R.string.button_ok, (dialog, whichButton) -> {
			String pinCode2 = "";
			if(!TextUtils.isEmpty(edittext.getText().toString().trim()) ){
				pinCode2 = edittext.getText().toString().trim();
				if(!(finalPinCode.equals(pinCode2))){
					Toast.makeText(this, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
					uaoFromFingerprintObject.setBAllow(false);
					String message ="PIN VALIDATION FAILED";
					uaoFromFingerprintObject.setActivityResultText(message);
					uaoFromFingerprintObject.setMessageContent(message);
				}

			}else{
				Toast.makeText(this, R.string.please_enter_valid_pin, Toast.LENGTH_SHORT).show();
				uaoFromFingerprintObject.setBAllow(false);
				String message ="PIN VALIDATION FAILED";
				uaoFromFingerprintObject.setActivityResultText(message);
				uaoFromFingerprintObject.setMessageContent(message);
			}

			finishScanFromAsync(uaoFromFingerprintObject);
		});

		// This runs on the receiver's worker thread, so the dialog is shown on the UI thread.
		runOnUiThread(() -> {
			androidx.appcompat.app.AlertDialog dialogPinCode = alert.show();

			TextView textView = (TextView) dialogPinCode.findViewById(android.R.id.message);
			textView.setTextSize(30);
		});
	}


	/**
	 * Optionally powers the reader off, then marks the record denied with the message and finishes
	 * it like any other scan.
	 */
	private void FingerprintPermissionFailed(String message, boolean powerOFF, UserActivityObject uao) {
		if(powerOFF) {
			if(AndroidDeviceType.DEVICE_TYPE.fp!=null) {
				Tryer.tryCatch(()-> AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().powerOff());
			}
		}
		uao.setBAllow(false);
		uao.setMessageContent(message);
		uao.setActivityResultText(message);
		finishScanFromAsync(uao);
	}

	public void finishScanFromAsync(UserActivityObject uao) {
		// The host name is resolved from the record's host id so it travels with the request.
		String hostName = DatabaseSingleton.get().findHostName(uao.getHostID());
		// The "updateImage" broadcast goes through the system, not LocalBroadcastManager.
		sendBroadcast(new Intent("updateImage"));

		// queue the user activity log for the server
		ServerSync sync = new ServerSync(getApplicationContext());

		ServerRequest serverRequest = new ServerRequest();
		serverRequest.setRequestName(uao.getRequestName());
		serverRequest.setUserId(uao.getUserID());
		serverRequest.setDoorID(uao.getDoorID());
		serverRequest.setReaderID(uao.getReaderID());
		serverRequest.setBadgeNo(uao.getBadgeNo());
		serverRequest.setMode(uao.getiMode());
		serverRequest.setMessageContent(uao.getMessageContent());
		serverRequest.setRawBadgeData(uao.getRawScan());
		serverRequest.setHostName(hostName);

		// The request copies the record's fields and is handed to ServerSync before the result
		// screen appears.
		sync.enqueueRequest(serverRequest);

		showUserResult(uao);
	}

	/**
	 * Runs on a worker thread and always ends in the finally block, which finishes the record on
	 * the UI thread. This includes the early return for an empty candidate list, but not the
	 * return for a null record. A successful match sets only the result text and leaves the allow
	 * flag as validation set it.
	 */
	private void startFingerprintScan() {
			ResetFingerprintTimer();
			disableValidationClick();

			prefs.getInt("fp_max_retries " ,0);
				final UserActivityObject uao = uaoFromFingerprintObject;
				if (uao == null) {
					logD("uao == null. Even without a badge, we should have a uao from a lookup");
					return;
				}
					logD("beginning fingerprint processes");

					try {
						if(!AndroidDeviceType.DEVICE_TYPE.fp.readerType.getReader().isInitialized()){
							showFingerprintStatus(uao, Mode.MODE_INITIALIZING_FINGERPRINT);
						}
						// Kiosk mode is switched off before capture starts.
						PreferenceUtils.setKioskModeActive(false,getApplicationContext());
						FingerprintBundle.CaptureAndExtractResult result = AndroidDeviceType.DEVICE_TYPE.fp.powerCaptureAndExtract();

						logD("successfully captured and extracted. Now match...");
						// signals a capture that matched none of the stored templates
						class NoMatchException extends Exception {}
						try {
							Matcher matcher = AndroidDeviceType.DEVICE_TYPE.fp.getMatcherType().getMatcher();
							Matcher.MatchType matchType = Matcher.MatchType.ONE_TO_N;
							Fingerprint[] against;
							// A card template is matched alone under id -1; otherwise the
							// candidates are the user's stored templates for the capture's
							// algorithm.
							if(bFingerprintFromCard){
									against = new Fingerprint[]{new Fingerprint(-1,result.algorithm,CardScanTemplate)};
							}else{
								against = DatabaseSingleton.get().getUserFingerprints(uaoFromFingerprintObject.getUserID(),result.algorithm);
							}

							if (against.length == 0) {
								String message = "FP No Readable Templates Found";
								uao.setMessageContent(message);
								uao.setActivityResultText(message);
								uao.setBAllow(false);
								return;
							}

							Fingerprint[] matches = matcher.matches(   matchType,
									result.algorithm,
									result.cloneTemplate(),
									Arrays.stream(against),
									Fingerprint.class
							);

							if (matches.length > 0) {
								String message = "Access Granted: FP Match Success";
								uao.setActivityResultText(message);
								logD("success");
							} else {
								throw new NoMatchException();
							}
						} catch (Throwable t) {
							// Any matching error and a no-match are both recorded as "FP Match
							// Failure".
							if (!(t instanceof NoMatchException)) {
								t.printStackTrace();
							}
							String message = "FP Match Failure";
							uao.setMessageContent(message);
							uao.setActivityResultText(message);
							uao.setBAllow(false);
						}
					} catch(Throwable t){
						// Capture errors are split three ways: abort becomes cancelled, the exact
						// message "timed out" becomes a timeout, and anything else is written to
						// the crash report as a capture failure.
						if(t instanceof AbortedException){
							logD("successfully aborted fingerprint capture");
							String message = getString(R.string.capture_cancelled);
							uao.setActivityResultText(message +"\n"+t.getMessage());
							uao.setMessageContent(message);
							uao.setBAllow(false);
						}else if("timed out".equalsIgnoreCase(t.getMessage())){
							logD("Capture timed out");
							String message = getString(R.string.capture_timed_out);
							uao.setActivityResultText(message +"\n"+t.getMessage());
							uao.setMessageContent(message);
							uao.setBAllow(false);
						} else {
							CrashReport.writeToFile(CrashReport.getStackTrace(t));
							t.printStackTrace();
							String message = getString(R.string.fp_capture_failure);
							uao.setActivityResultText(message +"\n"+t.getMessage());
							uao.setMessageContent(message);
							uao.setBAllow(false);
						}
					}finally {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ResetFingerprintTimer();
								logD("finished fingerprint processes");
								finishScanFromAsync(uao);
							}
						});
					}
	}

	/**
	 * Without camera permission, capture resumes in onRequestPermissionsResult under the OCR
	 * request code.
	 */
	public void ocrScan(View view) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, XPressEntry.REQ_CODE_OCR_CAMERA_PERMISSION);
		} else {
			startOcrCaptureActivityForResult();
		}
	}

	/**
	 * Works like ocrScan but with the MRZ request code.
	 */
	public void mrzScan(View view) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, XPressEntry.REQ_CODE_MRZ_CAMERA_PERMISSION);
		} else {
			startMrzCaptureActivityForResult();
		}
	}

	public void openSearch(View view) {
		// Opens the user search screen under the "SearchUserFragment" tag.
		Fragment fragment = new SearchUserFragment();
		changeFragment(fragment, "SearchUserFragment", true);
	}

	private void startOcrCaptureActivityForResult() {
		try {
			// getDeclaredMethod is used because the method is private, and the null parameter list
			// selects the no-argument form.
			if (XPID200CameraUtil.IsXPID200BarcodeOff(this,
					EntryExitVerifyActivity.class.getDeclaredMethod("startOcrCaptureActivityForResult", null), this,
					null)) {
				Intent intent = new Intent(this, CaptureOcrActivity.class);

				// 61937 is the request code that onActivityResult reads SCAN_RESULT from.
				startActivityForResult(intent, 61937);
			}
		} catch (Exception ex) {
			logE("startOcrCaptureActivityForResult: ", ex);
		}
	}

	private void startCameraActivityForResult() {
		try {
			// The same barcode guard as barcodeScan decides whether the camera may open.
			if (XPID200CameraUtil.IsXPID200BarcodeOff(this,
					EntryExitVerifyActivity.class.getDeclaredMethod("startCameraActivityForResult", null), this, null)) {
				Intent intent = new Intent(this, CameraActivity.class);

				startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logE("startCameraActivityForResult: ", e);
		}
	}

	/**
	 * Reads the image URI string from CAMERA_RESULT and passes it to cropping with AFTER_CAMERA
	 * true; a missing string shows an error toast.
	 */
	private void handleImageCaptureResult(int resultCode, Intent data) {
		String imageUriString = data.getStringExtra("CAMERA_RESULT");
		if (imageUriString != null) {
			Uri photoURI = Uri.parse(imageUriString);
			startCrop(photoURI, true);
		} else {
			Toast.makeText(this, getString(R.string.error_on_getting_image), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The crop activity receives the image URI as a string and the afterCamera flag; its result
	 * returns under REQ_GET_CROPPED_IMAGE.
	 */
	private void startCrop(Uri uri, boolean afterCamera) {
		Intent intent = new Intent(this, ImageCropActivity.class);
		intent.putExtra("CAMERA_IMAGE", uri.toString());
		intent.putExtra("AFTER_CAMERA", afterCamera);
		startActivityForResult(intent, REQ_GET_CROPPED_IMAGE);
	}

	/**
	 * Reads the cropped image URI from CROP_RESULT and hands it to the visitor form.
	 */
	private void handleImageCropResult(int resultCode, Intent data) {
		String imageUriString = data.getStringExtra("CROP_RESULT");
		if (imageUriString != null) {
			Uri imageUri = Uri.parse(imageUriString);
			showCapturedImage(imageUri);
		} else {
			Toast.makeText(this, getString(R.string.error_on_getting_cropped_image), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Requires the visitor form to be attached under the "VisitorFragment" tag.
	 */
	private void showCapturedImage(Uri imageUri) {
		VisitorFragment visitorFragment = (VisitorFragment) getFragmentManager().findFragmentByTag("VisitorFragment");
		visitorFragment.setBitmapPhoto(imageUri);
	}

	/**
	 * Crops the visitor form's current photo again, with AFTER_CAMERA false; with no photo it only
	 * shows a toast.
	 */
	public void cropPhoto(View v) {
		VisitorFragment fragment = (VisitorFragment) getFragmentManager().findFragmentByTag("VisitorFragment");
		Uri imageUri = fragment.getImageUri();
		if (imageUri != null) {
			startCrop(imageUri, false);
		} else {
			Toast.makeText(this, getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Started when the crop screen returns result code 1.
	 */
	private void prepareRecapture() {
		startCameraActivityForResult();
	}

	public void backFromVisitor() {
		// Passing a null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every back-stack entry;
		// the main fragment is then committed back into EntryExitVerifyLayout.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStackImmediate(null, 1);
		}

		Fragment fragment = getFragmentManager().findFragmentByTag("EntryExitVerifyFragment");
		if (fragment != null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.EntryExitVerifyLayout, fragment, "EntryExitVerifyFragment").commit();
		}
	}

	public void showFingerprintStatus(final UserActivityObject uao, final Mode modeId) {
		// The shared timer is disposed so the status screen is not closed automatically during
		// capture.
		XPETimerUtils.get().disposeTimer();
		Fragment frag = getFragmentManager().findFragmentByTag(FingerprintStatusFragment.TAG);
		// An existing status fragment is reused: its arguments are replaced and its display is
		// rebuilt.
		if (frag == null) {
			frag = FingerprintStatusFragment.newInstance(uao, modeId);
		} else {
			frag.setArguments(FingerprintStatusFragment.createArgs(uao, modeId));
			((FingerprintStatusFragment) frag).buildDisplay(uao, modeId);
		}
		changeFragment(frag, FingerprintStatusFragment.TAG, true);
	}

	public void showUserResult(UserActivityObject uaoObj) {
		// Passes 1 to UserResultFragment, whereas showFormFieldUserResult passes 2.
		Fragment frag = UserResultFragment.newInstance(uaoObj, 1);
		changeFragment(frag, UserResultFragment.TAG, true);
	}

	public void openSecondaryValidation(Bundle bundle) {
		// The form is shown under "secondaryValidationFrag"; onBackPressed asks whether to submit
		// without it.
		FormFieldFragment formFieldFragment = new FormFieldFragment();
		formFieldFragment.setArguments(bundle);
		changeFragment(formFieldFragment, "secondaryValidationFrag", true);
	}

	public void showFormFieldUserResult(UserActivityObject uaoObj) {
		Fragment frag = UserResultFragment.newInstance(uaoObj, 2);
		changeFragment(frag, UserResultFragment.TAG, true);
	}

	public void gpsLocationStatus(View view) {
		// Opens DoorsMapActivity for the GPS location status.
		Intent intent = new Intent(this, DoorsMapActivity.class);
		startActivity(intent);
	}

	/**
	 * The request argument is ignored; every call opens the vehicle screen.
	 */
	public void showVehicleDriverResult(UserActivityObject uao, int request) {
		openVehicleEntryActivity(uao);
	}

	public void openVehicleEntryValidation(UserActivityObject userActivityObject) {
	}

	public void openVehicleEntryActivity(UserActivityObject uao) {
		// Entry maps to vehicle entry, and every other mode maps to vehicle exit.
		XPressEntry.g_Mode = XPressEntry.g_Mode == Mode.MODE_ENTRY ? Mode.MODE_VEHICLE_ENTRY
				: Mode.MODE_VEHICLE_EXIT;
		((BaseActivity) activity).switchingModes = true;
		Intent intent = new Intent(activity, VehicleEntryActivity.class);
		intent.putExtra("uao", uao);
		startActivity(intent);
		// switchingModes is set before finishAffinity closes this activity and those below it in
		// the task, so only the vehicle screen remains.
		activity.finishAffinity();
	}
}
