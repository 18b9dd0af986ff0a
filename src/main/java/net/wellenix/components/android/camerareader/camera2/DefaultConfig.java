/*
 * Picks sizes by scoring each candidate as its diagonal length, reduced by the relative gap
 * between its aspect ratio and the target. The highest score among candidates within the size
 * limit wins, so larger sizes with a matching shape are preferred.
 */
package net.wellenix.components.android.camerareader.camera2;

import android.util.Log;
import android.util.Size;

class DefaultConfig implements Config {
    @Override
    public Size selectDesiredPreviewSize(Size[] sizes, int width, int height, int orientation) {
        Log.v(_TAG, String.format("Desired preview size: %d x %d", width, height));
        float aspectRatio = (float)width / (float)height;
        // For a camera turned 90 or 270 degrees the view aspect is inverted to compare with
        // sensor-oriented sizes: a 1080x1920 view gives 0.5625, which becomes about 1.778.
        if (orientation == 90 || orientation == 270) {
            aspectRatio = 1f / aspectRatio;
        }

        Log.v(_TAG, "Best preview aspect: " + aspectRatio);
        Size bestSize = null;
        float bestScore = 0;
        if (sizes.length == 0) {
            Log.e(_TAG, "The available preview sizes list is empty.");
            return null;
        }

        // sizes[0] is returned when every candidate exceeds the limit, so the result can then be
        // larger than requested.
        bestSize = sizes[0];
        for (Size size: sizes) {
            // The limit is the longer desired side; for a 1080x1920 view it is 1920, so 1920x1080
            // stays in.
            if (Math.max(size.getWidth(), size.getHeight()) > Math.max(width, height)) continue;

            final float angle = (float)Math.sqrt(size.getWidth() * size.getWidth() + size.getHeight() * size.getHeight());
            final float sizeAspect = ((float)size.getWidth()) / ((float)size.getHeight());
            // With target 1.778, 1920x1080 has a diagonal of about 2202.9 and a matching aspect,
            // so it scores about 2202.9; 1440x1080 has aspect 1.333, a penalty of 0.25 and a
            // diagonal of 1800, so it scores 1350.
            final float score = angle * (1f - Math.abs(sizeAspect - aspectRatio) / Math.max(sizeAspect, aspectRatio));

            Log.v(_TAG, String.format("Preview score: [%d x %d] : %f", size.getWidth(), size.getHeight(), score));
            // The strict comparison keeps the earlier size on ties.
            if (score > bestScore) {
                bestScore = score;
                bestSize = size;
            }
        }

        Log.v(_TAG, String.format("Best preview size: [%d x %d] : %f", bestSize.getWidth(), bestSize.getHeight(), bestScore));
        return bestSize;
    }

    @Override
    public Size selectDesiredImageSize(Size[] sizes, float aspect, int maxDimensionSize) {
        Log.v(_TAG, "Best image aspect: " + aspect);
        Size bestSize = null;
        float bestScore = 0;
        if (sizes.length == 0) {
            Log.e(_TAG, "The available image sizes list is empty.");
            return null;
        }

        bestSize = sizes[0];
        for (Size size: sizes) {
            // Scoring matches the preview selection, but the cap comes from the caller instead of
            // the desired size.
            if (Math.max(size.getWidth(), size.getHeight()) > maxDimensionSize) continue;

            final float sizeAspect = ((float)size.getWidth()) / ((float)size.getHeight());
            final float angle = (float)Math.sqrt(size.getWidth() * size.getWidth() + size.getHeight() * size.getHeight());
            final float score = angle * (1f - Math.abs(sizeAspect - aspect) / Math.max(sizeAspect, aspect));

            Log.v(_TAG, String.format("Image score: [%d x %d] : %f", size.getWidth(), size.getHeight(), score));
            if (score > bestScore) {
                bestScore = score;
                bestSize = size;
            }
        }

        Log.v(_TAG, String.format("Best image size: [%d x %d] : %f", bestSize.getWidth(), bestSize.getHeight(), bestScore));
        return bestSize;
    }
    private static final String _TAG = DefaultConfig.class.getName();
}
