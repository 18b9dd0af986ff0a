package net.wellenix.components.android.camerareader.camera;

import android.hardware.Camera;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The interface allows you to provide a preferred sizes for
 * preview frames and snapshots.
 */
public interface Config
{
	/**
	 * @param preferredWidth desired preview width.
	 * @param preferredHeight desired preview height.
	 * @param orientation current camera image orientation
	 * @return the best matched size.
	 */
	Camera.Size selectDesiredPreviewSize(
			@NonNull List<Camera.Size> sizes,
			int preferredWidth,
			int preferredHeight,
			int orientation);

	/**
	 * @param aspect image aspect ratio.
	 * @return the best matched size.
	 */
	Camera.Size selectDesiredImageSize(
			@NonNull List<Camera.Size> sizes,
			float aspect);
}
