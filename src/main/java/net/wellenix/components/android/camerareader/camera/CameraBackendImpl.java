/*
 * Drives one android.hardware.Camera device for the scanner through the CameraBackend interface.
 * The constructor checks camera permission and hardware, wires a StreamController on the preview's
 * surface, relays its start and stop to the registered session listeners, and watches the
 * preview's layout. setCamera opens a device and configures it for the current preview size, and
 * each later change in layout size reconfigures it through _configure. _configure sets
 * orientation, preview and picture sizes, focus mode and the Preview's parameters. Frame requests
 * go through the StreamController and reach callers with the orientation from the last
 * configuration.
 */
package net.wellenix.components.android.camerareader.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ComponentActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.wellenix.components.android.camerareader.CameraBackend;
import net.wellenix.components.android.camerareader.CameraNotAvailableException;
import net.wellenix.components.android.camerareader.InvalidCameraAccessException;
import net.wellenix.components.android.camerareader.Preview;

public class CameraBackendImpl implements CameraBackend
{
	private static final String _TAG = CameraBackendImpl.class.getName();

	/**
	 * Open device or null; stop and setCamera reset it together with _cameraId, which is -1 while
	 * no camera is open.
	 */
	private Camera _camera;
	private int _cameraId;
	/**
	 * Degrees from the last _configure; each delivered frame reports this value.
	 */
	private int _orientation;
	/**
	 * The requested flash state, kept even with no camera open or without the matching device
	 * mode, so setCamera can reapply it.
	 */
	private boolean _flashState;
	/**
	 * True when _configure chose AUTO focus or found neither EDOF nor AUTO; it gates requestFocus.
	 */
	private boolean _manualFocusEnabled;

	private final StreamController _streamCtl;
	/**
	 * A HashSet, so adding a listener twice registers it once, and notification order is
	 * unspecified.
	 */
	private final Set<SessionStateChangeListener> _listeners = new HashSet<>();

	protected final ComponentActivity context;
	protected final Preview preview;

	/**
	 * Chooses preview and picture sizes; the two-argument constructor supplies DefaultConfig.
	 */
	private final Config config;

	public CameraBackendImpl(@NonNull ComponentActivity context, @NonNull Preview preview)
			throws InvalidCameraAccessException, CameraNotAvailableException
	{
		this (context, preview, new DefaultConfig());
	}

	public CameraBackendImpl(@NonNull ComponentActivity context, @NonNull Preview preview, @NonNull Config config)
			throws InvalidCameraAccessException, CameraNotAvailableException
	{
		this.context = context;
		this.preview = preview;

		this.config = config;

		this._cameraId = -1;
		this._orientation = 0;
		this._camera = null;
		this._flashState = false;
		this._manualFocusEnabled = false;

		_streamCtl = new StreamController(preview.getSurfaceView().getHolder(), new StreamController.StreamStateChangeListener()
		{
			@Override
			public void onStart()
			{
				// Stream start and stop are relayed to every listener, with this backend as the
				// source.
				for (SessionStateChangeListener listener: _listeners) {
					listener.onStart(CameraBackendImpl.this);
				}
			}
			@Override
			public void onStop()
			{
				for (SessionStateChangeListener listener: _listeners) {
					listener.onStop(CameraBackendImpl.this);
				}
			}
		});

		// Permission is checked before hardware, so a device lacking both reports
		// InvalidCameraAccessException.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			throw new InvalidCameraAccessException("Camera permissions have not been granted.");
		}
		PackageManager packageManager = context.getPackageManager();
		// Fails only when neither the back nor the front camera feature is present.
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
			!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
		{
			throw new CameraNotAvailableException("Camera is not available.");
		}

		// Attach layout change listener.
		preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// Last size passed to _configure; starting at 0 makes the first positive layout always
			// configure.
			private int _w = 0;
			private int _h = 0;
			@Override
			public void onLayoutChange(
					View v,
					int left,
					int top,
					int right,
					int bottom,
					int oldLeft,
					int oldTop,
					int oldRight,
					int oldBottom
			)
			{
				// Calculate layout size.
				int w = right - left;
				int h = bottom - top;
				// Zero-size layouts are skipped. For example, a first layout of 1080x1920
				// configures and stores that pair, and a later pass with the same size does
				// nothing.
				if (w > 0 && h > 0) {
					// A layout whose width or height differs from the last configured pair
					// reconfigures.
					if (w != _w || h != _h) {
						// If no camera is open yet, _configure returns early but the size is still
						// recorded, which is why setCamera configures with the preview size
						// itself.
						CameraBackendImpl.this._configure(w, h);
						_w = w;
						_h = h;
					}
				}
			}
		});
	}

	@Override
	public int getCamerasNumber()
	{
		return Camera.getNumberOfCameras();
	}
	
	@Override
	public void start()
	{
		_streamCtl.start();
	}
	
	@Override
	public void stop()
	{
		// The stream controller is cleared before the camera is released, in the same order
		// setCamera uses when it detaches before releasing.
		_streamCtl.clear();
		if (_camera != null) {
			Utils.releaseCamera(_camera);
			_camera = null;
			_cameraId = -1;
		}
	}
	
	@Override
	public boolean setCamera(int camera)
	{
		final int cameraNum = Camera.getNumberOfCameras();
		
		// An index at or beyond getNumberOfCameras() is rejected without touching the open camera;
		// with 2 cameras, 2 returns false.
		if (camera >= cameraNum) {
			Log.e(_TAG, "Wrong camera number has been selected. Available values should be in range [0, " +
				cameraNum + "), but " + camera + " has been selected." 
			);
			return false;
		}
		// The previous camera is detached and released before the new one opens, so a failed open
		// leaves no camera open.
		if (_camera != null) {
			_streamCtl.detachCamera(_camera);
			Utils.releaseCamera(_camera);
			_camera = null;
			_cameraId = -1;
		}
		
		final Camera cam = Utils.openCamera(camera);
		
		if (cam == null) {
			return false;
		}
		_camera = cam;
		_cameraId = camera;

		// Reconfigure the recently opened camera
		// with the actual camera parameters.
		_configure(preview.getWidth(), preview.getHeight());

		// Restart the capture session.
		_streamCtl.attachCamera(_camera);
		// Reapplies the stored flash state, since the flash mode is a parameter of the newly
		// opened device.
		setFlashState(_flashState);

		return true;
	}
	
	@Override
	public void setFlashState(boolean on)
	{
		_flashState = on;

		if (_camera != null) {
			final Camera.Parameters params = _camera.getParameters();
			if (params != null) {
				List<String> supportedFlashModes = params.getSupportedFlashModes();
				if (supportedFlashModes != null) {
					if (on) {
						// Torch mode keeps the light on during preview; a device without it keeps
						// its current flash mode.
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							_camera.setParameters(params);
						}
					} else {
						if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							_camera.setParameters(params);
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean getFlashState()
	{
		return _flashState;
	}
	
	@Override
	public void requestFocus()
	{
		// With EDOF focus, or before any configuration, focus requests are ignored.
		if (_manualFocusEnabled) {
			_streamCtl.requestFocus();
		}
	}
	
	@Override
	public void requestFrame(byte[] buffer, final FrameHandler handler)
	{
		StreamController.FrameHandler backendHandler = new StreamController.FrameHandler()
        {
        	@Override
        	public void onFrame(byte[] data, int width, int height, int fmt)
        	{
        		// _orientation is read when the frame arrives, so a reconfiguration between
        		// request and delivery is reflected.
        		handler.onFrame(CameraBackendImpl.this, data, width, height, fmt, _orientation);
        	}
        };
        
		// A refused request reports failure at once, inside this call, without any frame.
		if (!_streamCtl.requestFrame(buffer, backendHandler)) {
			handler.onFailed();
		}
	}
	
	@Override
	public void addSessionStateChangeListener(SessionStateChangeListener listener)
	{
		_listeners.add(listener);
	}
	
	@Override
	public void removeSessionStateChangeListener(SessionStateChangeListener listener)
	{
		_listeners.remove(listener);
	}
	
	private void _configure(int w, int h)
	{
		// Without a camera or a positive size nothing changes; both the layout listener and
		// setCamera call this, so either may come first.
		if (_camera == null || w <= 0 || h <= 0) {
			return;
		}
		// Setup current display rotation.
		final Display display = context.getWindowManager().getDefaultDisplay();
		final Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(_cameraId, info);

		// Combines the camera's mounting with the current display rotation; the result is used for
		// the display and for preview-size selection.
		_orientation = Utils.getCameraOrientation(info, display);
		try { _camera.setDisplayOrientation(_orientation); }
		catch (Exception e) {
			Log.e(_TAG, "Can't setup camera display orientation."); 
			e.printStackTrace();
		}
		// Setup preview size.
		final Camera.Parameters params_for_preview = _camera.getParameters();
		final List<Camera.Size> prev_sizes = params_for_preview.getSupportedPreviewSizes();
		// With DefaultConfig, orientation 90 or 270 inverts the preferred aspect, so a 1080x1920
		// portrait layout becomes 1920/1080 ≈ 1.78, matching landscape sensor sizes.
		final Camera.Size bestPrevSize = this.config.selectDesiredPreviewSize(prev_sizes, w, h, _orientation);
		// No size aborts the remaining steps, so picture size, focus and the Preview's parameters
		// stay as they were.
		if (bestPrevSize == null) {
			Log.e(_TAG, "The preview size has not been selected.");
			return;
		}
		try {
			params_for_preview.setPreviewFormat(ImageFormat.NV21);
			params_for_preview.setPreviewSize(bestPrevSize.width, bestPrevSize.height);
			_camera.setParameters(params_for_preview);
		} catch (Exception e) {
			Log.e(_TAG, "Can't setup preview size."); 
			e.printStackTrace();
		}
		// Setup picture size.
		final Camera.Parameters params_for_pic = _camera.getParameters();
		// Parameters are re-read so this is the preview size the device holds, even if the
		// setParameters above failed; a 1920x1080 preview gives a picture aspect of about 1.78.
		final Camera.Size prevSize = params_for_pic.getPreviewSize();
		final List<Camera.Size> pic_sizes = params_for_pic.getSupportedPictureSizes();
		final float prevAspect = (float)prevSize.width / (float)prevSize.height;
		final Camera.Size bestPicSize = this.config.selectDesiredImageSize(pic_sizes, prevAspect);
		if (bestPicSize == null) {
			Log.e(_TAG, "The picture size has not been selected.");
			return;
		}
		// Each setParameters step has its own catch, so a rejected setting is logged and the later
		// steps still run.
		try {
			params_for_pic.setPictureSize(bestPicSize.width, bestPicSize.height);
			_camera.setParameters(params_for_pic);
		} catch (Exception e) {
			Log.e(_TAG, "Can't setup picture size."); 
			e.printStackTrace();
		}
		// Setup focus.
		final Camera.Parameters params_for_focus = _camera.getParameters();
		final List<String> foc_modes =  params_for_focus.getSupportedFocusModes();
		// With no focus-mode list, _manualFocusEnabled keeps its previous value.
		if (foc_modes != null) {
			// EDOF needs no focus requests; AUTO and the fallback rely on requestFocus.
			if (foc_modes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
				params_for_focus.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
				Log.v(_TAG, "Focus mode: EDOF");
				_manualFocusEnabled = false;
			} else if (foc_modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				params_for_focus.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				Log.v(_TAG, "Focus mode: AUTO (MANUAL)");
				_manualFocusEnabled = true;
			} else {
				Log.v(_TAG, "Focus mode: MANUAL");
				_manualFocusEnabled = true;
			}
			try {
				_camera.setParameters(params_for_focus);
			} catch (Exception e) {
				Log.e(_TAG, "Can't setup autofocus."); 
				e.printStackTrace();
			}
		}
		
		Log.v(_TAG, "Setup preview size: " + prevSize.width + "x" + prevSize.height);
		
		// Gives the Preview the preview size and orientation; this is reached only when both size
		// selections succeed.
		preview.setPreviewParameters(prevSize.width, prevSize.height, _orientation);
	}
}
