package net.wellenix.components.android.camerareader;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Implementation of a preview on the view.
 * Handles the adjustment of size and orientation after the start of the preview.
 */
public final class Preview extends FrameLayout {

    private final View _viewFinder;
    private final SurfaceView _surfaceView;

    private int _surfaceW = 0;
    private int _surfaceH = 0;
    private int _surfaceOrientation = 0;

    /**
     * Constructor.
     * Assembles the view hierarchy: surface view and view finder.
     *
     * @param context       Context.
     * @param surfaceView   Surface view for video preview.
     * @param viewFinder    Custom user interface that can be a frame on the implementation side.
     */
    public Preview(Context context, SurfaceView surfaceView, View viewFinder) {
        super(context);

        _viewFinder = viewFinder;
        _surfaceView = surfaceView;

        // The surface view is added first so a view finder added after it draws on top.
        addView(surfaceView);
        if (viewFinder != null) {
            addView(viewFinder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns a link to the surface view that is used by the class.
     */
    public SurfaceView getSurfaceView() {
        return _surfaceView;
    }

    /**
     * Sets the preview parameters after the preview start.
     *
     * @param w     Preview width.
     * @param h     Preview height.
     * @param or    Preview orientation.
     */
    public void setPreviewParameters(int w, int h, int or) {
        _surfaceW = w;
        _surfaceH = h;
        _surfaceOrientation = or;
        // The surface buffer is set to the preview size, and requestLayout() runs onMeasure()
        // again with the new aspect ratio.
        _surfaceView.getHolder().setFixedSize(_surfaceW, _surfaceH);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;

        // Each child is centred. A child larger than this view gets negative offsets and is
        // clipped equally on both sides. For example, a width of 1080 and a child of 1000 give
        // left = 40.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            final int childLeft = (width - childWidth) / 2;
            final int childTop = (height - childHeight) / 2;
            child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
        }
    }

    @Override
    protected void onMeasure(int wspec, int hspec) {
        super.onMeasure(wspec, hspec);
        // Clamping to 1 avoids dividing by zero before setPreviewParameters() is called. The ratio
        // is then 1, a square.
        float w = Math.max(_surfaceW, 1);
        float h = Math.max(_surfaceH, 1);
        float ratio = w / h;
        // At 90 or 270 degrees the preview is rotated, so width and height swap. For example,
        // 1280x720 gives a ratio of 0.5625.
        if (_surfaceOrientation == 90 || _surfaceOrientation == 270) {
            ratio = 1 / ratio;
        }

        int width = MeasureSpec.getSize(wspec);
        int height = MeasureSpec.getSize(hspec);

        // Fits the largest box with this ratio inside the available space. For example, 1080x1920
        // at ratio 1.78 gives newW 3413, which is over 1080, so the height becomes 607.
        int newW = (int) (ratio * height);
        if (newW > width) {
            height = (int) (width / ratio);
        } else {
            width = newW;
        }
        wspec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        hspec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        _surfaceView.measure(wspec, hspec);
        if (_viewFinder != null) {
            _viewFinder.measure(wspec, hspec);
        }
    }
}
