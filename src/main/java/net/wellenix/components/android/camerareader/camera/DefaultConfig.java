package net.wellenix.components.android.camerareader.camera;

import android.hardware.Camera;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Default Config: picks the size whose aspect is nearest the target, weighted by how large the
 * size is.
 */
class DefaultConfig implements Config
{
    private final static String _TAG = DefaultConfig.class.getName();

    /**
     * @param sizes is a list of available preview sizes
     * @param preferredWidth desired preview width.
     * @param preferredHeight desired preview height.
     * @param orientation current camera image orientation
     * @return the best matched size, or null if the list is empty.
     */
    @Override
    public Camera.Size selectDesiredPreviewSize(
            @NonNull List<Camera.Size> sizes,
            int preferredWidth,
            int preferredHeight,
            int orientation
    )
    {
        Log.v(_TAG, String.format("Desired preview size: %d x %d", preferredWidth, preferredHeight));

        // Calculate preferred preview ratio with regards to current orientation.
        float preferredPrevAspect = (float)preferredWidth / (float)preferredHeight;
        // At 90 or 270 the view's width and height are swapped relative to the camera frame. For
        // example, a 1080x1920 view gives 0.5625, inverted to 1.778.
        if (orientation == 90 || orientation == 270) {
            preferredPrevAspect = 1.0f / preferredPrevAspect;
        }
        Log.v(_TAG, "Best preview aspect: " + preferredPrevAspect);

        // Check whether the list is empty.
        if (sizes.size() == 0) {
            Log.e(_TAG, "The available preview sizes list is empty.");
            return null;
        }

        // Choose the preview size that has an aspect closest to the preferred aspect
        // or has the largest size if there are many with the same aspect.
        float maxPrevScore = 0;
        // Kept if no score exceeds 0. Equal scores keep the earlier size.
        Camera.Size bestPrevSize = sizes.get(0);
        for (Camera.Size size: sizes) {
            float aspect = (float) size.width / (float) size.height;
            float aspectDelta = Math.abs(aspect - preferredPrevAspect);
            // score = (1 - relative aspect error) * sqrt(2*w*h). With a target of 1.778, 1920x1080
            // scores about 2036 and 1280x960 scores 0.75 * 1568 ≈ 1176.
            float score = 1.0f - aspectDelta / Math.max(aspect, preferredPrevAspect);
            score *= (float) Math.sqrt(size.width * size.height + size.width * size.height);
            Log.v(_TAG, String.format("Preview score: [%d x %d] : %f", size.width, size.height, score));
            if (score > maxPrevScore) {
                maxPrevScore = score;
                bestPrevSize = size;
            }
        }
        Log.v(_TAG, String.format("Best preview size: [%d x %d] : %f", bestPrevSize.width, bestPrevSize.height, maxPrevScore));

        return bestPrevSize;
    }

    /**
     * @param sizes is a list of available picture sizes
     * @param bestAspect desired image aspect ratio.
     * @return the best matched size, or null if the list is empty.
     */
    @Override
    public Camera.Size selectDesiredImageSize(
            @NonNull List<Camera.Size> sizes,
            float bestAspect
    )
    {
        Log.v(_TAG, "Best image aspect: " + bestAspect);

        // Check whether the list is empty.
        if (sizes.size() == 0) {
            Log.e(_TAG, "The available image sizes list is empty.");
            return null;
        }

        // Choose the picture size that has an aspect closest to the preview aspect and has the largest size.
        float maxPicScore = 0;
        Camera.Size bestPicSize = sizes.get(0);
        for (Camera.Size size: sizes) {
            float aspect = (float) size.width / (float) size.height;
            float aspectDelta = Math.abs(aspect - bestAspect);
            float score = 1.0f - aspectDelta / Math.max(aspect, bestAspect);
            // Weighted by the diagonal. With a target of 1.778, 4000x3000 scores 0.75 * 5000 =
            // 3750 and beats 1920x1080 at about 2203, so resolution can outweigh aspect.
            score *= (float) Math.sqrt(size.width * size.width + size.height * size.height);
            Log.v(_TAG, String.format("Image score: [%d x %d] : %f", size.width, size.height, score));
            if (score > maxPicScore) {
                maxPicScore = score;
                bestPicSize = size;
            }
        }
        Log.v(_TAG, String.format("Best image size: [%d x %d] : %f", bestPicSize.width, bestPicSize.height, maxPicScore));

        return bestPicSize;
    }
}
