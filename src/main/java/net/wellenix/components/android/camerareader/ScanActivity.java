/*
 * Runs a full-screen camera scanning screen. onCreate picks and builds a camera backend, onResume
 * creates a Recognizer, chooses a camera and starts the session, and onPause stops both. Frames
 * flow in a loop: the session's start requests the first frame, each frame goes to the Recognizer,
 * and its completion callback requests the next one with the finished buffer. Subclasses customize
 * the screen through the empty hooks for the view finder, camera choice, recognizer setup and
 * completion, and return a result through finish(extra, parcelable). Failures end the activity
 * with one of the ERROR_ result codes.
 */
package net.wellenix.components.android.camerareader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

@SuppressWarnings("unused")
public class ScanActivity extends FragmentActivity
{	
	private static final String _TAG = ScanActivity.class.getName();
	
	/**
	 * Null only when onCreate finished the activity before building a backend; every public
	 * control method checks for that and does nothing or returns false.
	 */
	private CameraBackend _backend;
	/**
	 * Recreated in each onResume and set to null in onPause, so frames arriving while paused are
	 * not decoded.
	 */
	private Recognizer _recognizer;
	
	// Extensions
	public static final String PARAM_PREFERRED_CAMERA_API = "camera_api";
	/**
	 * Used both as an intent extra and as the saved-state key, so a recreated activity keeps the
	 * flash state it had.
	 */
	public static final String EXTRA_FLASH_STATE = "flash_state";
	/**
	 * Values for the PARAM_PREFERRED_CAMERA_API extra; any other value, including the default -1,
	 * leaves the choice to the platform level in onCreate.
	 */
	public static final int CAMERA_API_V1 = 1;
	public static final int CAMERA_API_V2 = 2;
	// Standard values
	public static final int RESULT_OK = -1;
	public static final int RESULT_FIRST_USER = 5;
	/**
	 * Result codes set before finish(): 2 for no usable camera, 3 for a camera index out of range,
	 * 4 for an InvalidCameraAccessException or a camera that setCamera could not open.
	 */
	public static final int ERROR_CAMERA_NOT_AVAILABLE = 2;
	public static final int ERROR_INVALID_CAMERA_NUMBER = 3;
	public static final int ERROR_INVALID_CAMERA_ACCESS = 4;
	
	private final CameraBackend.FrameHandler _frameHandler = new CameraBackend.FrameHandler()
	{
		@Override
		public void onFrame(CameraBackend backend, byte[] data, int width, int height, int fmt, int orientation)
		{
			Log.v(_TAG, "The new frame has been received.");
			// Skipping decode also means no completion callback and so no next frame request,
			// which ends the frame loop once onPause has cleared the recognizer.
			if (_recognizer != null) {
				Log.v(_TAG, "Process the frame...");
				// Convert the frame and process it.
				_recognizer.decode(data, width, height, fmt, orientation);
			}
		}
		@Override
		public void onFailed()
		{
			Log.w(_TAG, "Can't capture the frame!");
		}
	};
	
	private final CameraBackend.SessionStateChangeListener _sessionListener = new CameraBackend.SessionStateChangeListener()
	{
		@Override
		public void onStart(CameraBackend backend)
		{
			Log.v(_TAG, "Camera session has been started. Request the first frame...");
			
			// A null buffer starts the loop; later requests pass back the buffer the Recognizer
			// finished with.
			backend.requestFrame(null, _frameHandler);
		}
		
		@Override
		public void onStop(CameraBackend backend)
		{
			Log.v(_TAG, "Camera session has been stopped.");
		}
	};
	
	protected void onRecognitionComplete()
	{
		
	}
	
	protected void setupRecognizer(Recognizer recognizer)
	{
		
	}
	
	protected View getViewFinder(LayoutInflater inflater)
	{
		return null;
	}
	
	protected int selectCamera(int camerasNum)
	{
		return 0;
	}
	
	public boolean setCamera(int camera)
	{
		if (_backend != null)
			return _backend.setCamera(camera);
		
		return false;
	}
	
	public void setFlashState(boolean on)
	{
		if (_backend != null)
			_backend.setFlashState(on);
	}
	
	public boolean getFlashState()
	{
		if (_backend != null)
			return _backend.getFlashState();
		
		return false;
	}
	
	public void makeFocus()
	{
		if (_backend != null)
			_backend.requestFocus();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (_backend != null) {
			// Saves the requested flash state, which onCreate reads back in preference to the
			// intent extra.
			outState.putBoolean(EXTRA_FLASH_STATE, _backend.getFlashState());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int cameraApi = -1;
		boolean flashState = false;

		if (intent != null) {
			cameraApi = intent.getIntExtra(PARAM_PREFERRED_CAMERA_API, -1);
			flashState = intent.getBooleanExtra(EXTRA_FLASH_STATE, false);
			// The saved state wins over the intent extra, but it is only read when an intent
			// exists.
			if (savedInstanceState != null) {
				flashState = savedInstanceState.getBoolean(EXTRA_FLASH_STATE);
			}
		}
		
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove notification bar
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		LayoutInflater inflater = getLayoutInflater();

		View viewFinder = getViewFinder(inflater);
		SurfaceView surfaceView = new SurfaceView(this);

		Preview preview = new Preview(this, surfaceView, viewFinder);
		preview.setBackgroundColor(Color.BLACK);
		preview.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));

		setContentView(preview);

		try {
			// From Android 10 (Q) on, camera2 is the default and v1 is used only on explicit
			// request; below it, v1 is the default. For example, no extra on API 30 gives camera2,
			// and CAMERA_API_V2 on API 28 also gives camera2.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				if (cameraApi == CAMERA_API_V1) {
					_backend = new net.wellenix.components.android.camerareader.camera.CameraBackendImpl(this, preview);
					Log.v(_TAG, "Camera API v1.");
				} else {
					_backend = new net.wellenix.components.android.camerareader.camera2.CameraBackendImpl(this, preview);
					Log.v(_TAG, "Camera API v2.");
				}
			} else {
				if (cameraApi == CAMERA_API_V2) {
					_backend = new net.wellenix.components.android.camerareader.camera2.CameraBackendImpl(this, preview);
					Log.v(_TAG, "Camera API v2.");
				} else {
					_backend = new net.wellenix.components.android.camerareader.camera.CameraBackendImpl(this, preview);
					Log.v(_TAG, "Camera API v1.");
				}
			}
		} catch (InvalidCameraAccessException e) {
			// Each failure returns right after finish(), so _backend stays null and no listener or
			// flash setup runs.
			e.printStackTrace();
			setResult(ERROR_INVALID_CAMERA_ACCESS);
			finish();
			return;
		} catch (CameraNotAvailableException e) {
			e.printStackTrace();
			setResult(ERROR_CAMERA_NOT_AVAILABLE);
			finish();
			return;
		}

		// Registered here, before onResume calls start(), so the session's onStart can request the
		// first frame.
		_backend.addSessionStateChangeListener(_sessionListener);
		// Set before any camera is open; the v1 backend stores the value and reapplies it in
		// setCamera.
		_backend.setFlashState(flashState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A new Recognizer for each resume, because onPause stops and drops the previous one.
		_recognizer = new Recognizer(new Recognizer.ICompleteListener()
		{
			@Override
			public void onComplete(byte[] data)
			{
				Log.v(_TAG, "The frame processing has completed.");
				onRecognitionComplete();
				
				// Acquire next frame.
				if (_backend != null) {
					// Hands the buffer just processed back to the backend with the next frame
					// request.
					_backend.requestFrame(data, _frameHandler);
				}
			}
		});
		
		// The hook runs before start(), so subclasses can configure the recognizer first.
		setupRecognizer(_recognizer);
		_recognizer.start();
		
		if (_backend != null) {
			int camerasCount = _backend.getCamerasNumber();
			// Zero cameras finishes with ERROR_CAMERA_NOT_AVAILABLE before any camera is opened.
			if (camerasCount <= 0) {
				Log.e(_TAG, "The device doesn't have a camera.");
				setResult(ERROR_CAMERA_NOT_AVAILABLE);
				finish();
				return;
			}
			Log.v(_TAG, "Number of available cameras: " + camerasCount);
			int cameraNumber = selectCamera(camerasCount);
			// With 2 cameras the valid choices are 0 and 1; a choice of 2 finishes with
			// ERROR_INVALID_CAMERA_NUMBER.
			if (cameraNumber >= camerasCount) {
				Log.e(_TAG,
					"Wrong camera number has been selected. Available values should be in range [0, " +
					camerasCount + "), but " + cameraNumber + " has been selected."
				);
				setResult(ERROR_INVALID_CAMERA_NUMBER);
				finish();
				return;
			} if (!setCamera(cameraNumber)) {
				setResult(ERROR_INVALID_CAMERA_ACCESS);
				finish();
				return;
			}
			
			// Started last, after the camera is set; the session's onStart then requests the first
			// frame.
			_backend.start();
		}
	}
	
	@Override
	protected void onPause()
	{
		if (_backend != null) {
			// Stops the camera session first, then stops and clears the recognizer; onResume
			// builds a new one.
			_backend.stop();
		}
		
		if (_recognizer != null) {
			_recognizer.stop();
			_recognizer = null;
		}
		super.onPause();
	}
	
	/**
	 * Returns RESULT_OK with the parcelable under the given extra key, then closes the activity;
	 * -1 is the same value as Activity.RESULT_OK.
	 */
	protected void finish(String extra, Parcelable parcelable) {
		final Intent intent = new Intent();
		intent.putExtra(extra, parcelable);
		setResult(RESULT_OK, intent);

		finish();
	}
}
