/*
 * Customizes the MultiScanActivity scanner for MRZ documents. The chosen camera index is kept in a
 * private preferences file and checked against the device's camera count. The library's viewfinder
 * is placed inside a custom layout with back, next-camera and flash buttons. Each newly decoded
 * document beeps, and the screen finishes with the data once MRZ fields can be extracted from it.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.misccomm.misccommLog;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;

import net.wellenix.components.android.multiscan.MultiScanActivity;
import net.wellenix.components.android.multiscan.common.DocumentData;
import net.wellenix.components.android.multiscan.components.mrz.MRZComponent;

public class MRZCustomScanActivity extends MultiScanActivity {

	private static final String _PREFS_NAME = "CustomScanActivitySettings";
	
	/**
	 * Created in onCreate and released in onDestroy.
	 */
	private ToneGenerator _beep;
	
	/**
	 * Set from the count passed to selectCamera; the next-camera button uses it to wrap around.
	 */
	private int _number_of_cameras = 0;
	private int _current_camera = 0;

	private ImageView _iv_info;
	private Button _btn_back;
	
    private DocumentData _result;

	private final Handler _handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_beep = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME / 2);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		_beep.release();
	}

	@Override
	protected int selectCamera(int numOfCameras) {
		_number_of_cameras = numOfCameras;
		SharedPreferences settings = getSharedPreferences(_PREFS_NAME, 0);
		_current_camera = settings.getInt("camera", 0);
		if (_current_camera >= _number_of_cameras) {
			_current_camera = 0;
			settings.edit().putInt("camera", _current_camera).apply();
		}
		return _current_camera;
	}

	@Override
	protected View getViewFinder(LayoutInflater inflater) {
		
		// Inflated without a parent; the caller attaches the returned view.
		View v = inflater.inflate(R.layout.activity_mrz_viewfinder, null);
		
		View vf = super.getViewFinder(inflater);
		
		// The library viewfinder fills the old_vf frame when one is supplied; otherwise the custom
		// layout shows without it.
		if (vf != null) {
			FrameLayout fl = (FrameLayout) v.findViewById(R.id.old_vf);
			fl.addView(vf, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
		_iv_info = (ImageView) v.findViewById(R.id.iv_info);
		
		_btn_back = (Button) v.findViewById(R.id.btn_back);
		_btn_back.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
		_btn_back.setVisibility(View.VISIBLE);

		v.findViewById(R.id.btn_next_camera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles through the cameras; with two cameras, 0 goes to 1, then 1 wraps back to
				// 0.
				_current_camera++;
				if (_current_camera >= _number_of_cameras) _current_camera = 0;
				
				try {
					// The index is saved only when setCamera reports success, so a failed switch
					// is not remembered across launches.
					if (setCamera(_current_camera)) {
						SharedPreferences settings = getSharedPreferences(_PREFS_NAME, 0);
						settings.edit().putInt("camera", _current_camera).apply();
					}
				} catch (Exception e) {
					CrashReport.writeToFile(CrashReport.getStackTrace(e));
					misccommLog.logd(e.toString());
				}
			}
		});
		
		v.findViewById(R.id.btn_flash).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the flash by inverting the current state.
				setFlashState(!getFlashState());
			}
		});
		
		return v;
	}
	
	@Override
	protected void onData(DocumentData data) {
		// Only data that differs from the last result is handled, so repeated reports of the same
		// document do not beep again. The first result always counts as new, because _result
		// starts null.
		if (!data.equals(_result)) {
			_result = data;

			if (MRZComponent.extractDataFromDocument(data) != null) {
				finish(data);
			}

			// The beep plays for each new document, whether or not MRZ extraction succeeded.
			_beep.startTone(93, 200);
		}
	}
}
