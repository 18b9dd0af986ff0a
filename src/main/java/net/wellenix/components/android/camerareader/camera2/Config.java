package net.wellenix.components.android.camerareader.camera2;

import android.util.Size;

/**
 * Chooses the preview and capture sizes for the camera2 backend.
 */
public interface Config {
    /**
     * Select the best preview size.
     * @param sizes The available surface sizes.
     * @param width Desired surface width in pixels.
     * @param height Desired surface height in pixels.
     * @param orientation The current camera orientation.
     * @return Selected surface size.
     */
    public Size selectDesiredPreviewSize (Size[] sizes, int width, int height, int orientation);

    /**
     * Select the best image capture size.
     * @param sizes The available image capture sizes.
     * @param aspect The identified for the preview image aspect.
     * @param maxDimensionSize The maximum supported dimension size for both width and height.
     * @return The selected capture size.
     */
    public Size selectDesiredImageSize (Size[] sizes, float aspect, int maxDimensionSize);
}
