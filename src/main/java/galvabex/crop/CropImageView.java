/*
 * Draws a bitmap fitted to the view and lets a touch drag one edge, a corner or the whole crop
 * window, which is kept as mCropRect in bitmap pixels. Each draw and each touch-down rebuild
 * mMatrix from the view size, the zoom and the window. Touch moves are mapped back through its
 * inverse and applied by moveEdges, which keeps the window inside the bitmap and at least MIN_CROP
 * pixels on each side. A drag that changed the window is reported at release.
 */
package galvabex.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image with a crop window the user drags by its edges or corners (or moves whole by
 * its inside). The window is kept in image pixels; zoom enlarges the image around it.
 */
public class CropImageView extends View {

    public interface OnSetCropWindowChangeListener {
        void onCropWindowChanged();
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap mBitmap;

        CropResult(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private static final float MAX_ZOOM = 8f;
    private static final int MIN_CROP = 8;

    private final Paint mBorderPaint = new Paint();
    private final Paint mShadePaint = new Paint();
    /**
     * 24 dp in screen pixels: how near an edge a touch must land to grab it.
     */
    private final float mTouchSlop;
    private Bitmap mBitmap;
    private final Rect mCropRect = new Rect();
    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private OnSetCropWindowChangeListener mWindowListener;
    private OnCropImageCompleteListener mCompleteListener;

    // edges held by the current drag; all four when the window is moved
    private boolean mLeft, mTop, mRight, mBottom;
    private float mLastX, mLastY;
    /**
     * Set by moveEdges only when a drag really changes the window.
     */
    private boolean mMoved;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3);
        mShadePaint.setColor(0x99000000);
        mTouchSlop = 24 * context.getResources().getDisplayMetrics().density;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mZoom = 1f;
        setCropRect(null);
    }

    /**
     * null or a rectangle outside the image selects the whole image.
     */
    public void setCropRect(Rect rect) {
        if (mBitmap == null) {
            return;
        }
        mCropRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        // When the rectangles overlap, Rect.intersect leaves mCropRect as the overlap, so for a
        // 100x50 bitmap (-10, 10, 60, 80) becomes (0, 10, 60, 50). With no overlap it returns
        // false and the whole image stays selected.
        if (rect != null && !mCropRect.intersect(rect)) {
            mCropRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        invalidate();
    }

    public void setOnCropWindowChangedListener(OnSetCropWindowChangeListener listener) {
        mWindowListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mCompleteListener = listener;
    }

    public void setZoomIn() {
        // Each step multiplies by 1.5 until the cap: 1, 1.5, 2.25, 3.375, 5.0625, 7.59375, then 8.
        mZoom = Math.min(mZoom * 1.5f, MAX_ZOOM);
        invalidate();
    }

    public void setZoomOut() {
        mZoom = Math.max(mZoom / 1.5f, 1f);
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, mCropRect.left, mCropRect.top, mCropRect.width(), mCropRect.height());
    }

    /**
     * Crops on a worker thread and hands the result to the OnCropImageCompleteListener on the UI
     * thread.
     */
    public void getCroppedImageAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The crop runs on the new thread, and post moves the listener call onto the UI
                // thread.
                final CropResult result = new CropResult(getCroppedImage());
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCompleteListener != null) {
                            mCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Fits the image to the view, zoomed around the crop window's centre.
     */
    private void updateMatrix() {
        // Scale that fits the whole bitmap into the view, times the zoom; a 2000x500 bitmap in a
        // 1000x500 view gives min(0.5, 1) = 0.5.
        float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight()) * mZoom;
        mMatrix.setTranslate(-mCropRect.exactCenterX(), -mCropRect.exactCenterY());
        // Unzoomed, this replaces the translate above and centres the image itself; zoomed in, the
        // window's centre lands at the view's centre.
        if (mZoom == 1f) {
            mMatrix.setTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        }
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(mBitmap, mMatrix, null);
        RectF window = new RectF(mCropRect);
        mMatrix.mapRect(window);
        // Four bands shade everything outside the window: full-width bands above and below it,
        // then side bands between its top and bottom.
        canvas.drawRect(0, 0, getWidth(), window.top, mShadePaint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, mShadePaint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, mShadePaint);
        canvas.drawRect(window, mBorderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                updateMatrix();
                RectF window = new RectF(mCropRect);
                mMatrix.mapRect(window);
                float x = event.getX();
                float y = event.getY();
                // Left wins over right, and top over bottom, when a narrow window puts both within
                // reach. Each test checks only one coordinate, and two adjacent edges make a
                // corner grab.
                mLeft = Math.abs(x - window.left) < mTouchSlop;
                mRight = !mLeft && Math.abs(x - window.right) < mTouchSlop;
                mTop = Math.abs(y - window.top) < mTouchSlop;
                mBottom = !mTop && Math.abs(y - window.bottom) < mTouchSlop;
                // With no edge near, a touch inside the window moves it whole; a touch outside is
                // refused, and the view then gets no more events of that gesture.
                if (!mLeft && !mRight && !mTop && !mBottom) {
                    if (!window.contains(x, y)) {
                        return false;
                    }
                    mLeft = mRight = mTop = mBottom = true;
                }
                mLastX = x;
                mLastY = y;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Converts the finger's screen movement into bitmap pixels; mapVectors ignores
                // translation, so only the scale counts.
                float[] delta = {event.getX() - mLastX, event.getY() - mLastY};
                Matrix inverse = new Matrix();
                mMatrix.invert(inverse);
                inverse.mapVectors(delta);
                int dx = Math.round(delta[0]);
                int dy = Math.round(delta[1]);
                // The last position advances only by the screen distance the rounded pixels cover,
                // so the rest carries over. At scale 4, a 5-pixel move gives 1.25, which rounds to
                // 1 bitmap pixel, and 1 screen pixel stays pending.
                float[] used = {dx, dy};
                mMatrix.mapVectors(used);
                mLastX += used[0];
                mLastY += used[1];
                moveEdges(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
                // Reports once per gesture, at release, and only when the window changed; cancel
                // falls to the default case and reports nothing.
                if (mMoved && mWindowListener != null) {
                    mWindowListener.onCropWindowChanged();
                }
                return true;
            default:
                return true;
        }
    }

    private void moveEdges(int dx, int dy) {
        Rect r = new Rect(mCropRect);
        // When the window moves whole, the shift is clamped so neither side leaves the bitmap.
        // With width 100 and the window at 10..90, dx 30 becomes 10 and the window lands at
        // 20..100 with its width kept.
        if (mLeft && mRight) {
            dx = Math.max(-r.left, Math.min(dx, mBitmap.getWidth() - r.right));
        }
        if (mTop && mBottom) {
            dy = Math.max(-r.top, Math.min(dy, mBitmap.getHeight() - r.bottom));
        }
        // The left edge stops at 0 and at MIN_CROP left of the old right edge: left 10, right 50
        // and dx 45 give min(55, 42) = 42; the right edge is bounded by the new left.
        if (mLeft) r.left = Math.max(0, Math.min(r.left + dx, mCropRect.right - MIN_CROP));
        if (mRight) r.right = Math.min(mBitmap.getWidth(), Math.max(r.right + dx, r.left + MIN_CROP));
        if (mTop) r.top = Math.max(0, Math.min(r.top + dy, mCropRect.bottom - MIN_CROP));
        if (mBottom) r.bottom = Math.min(mBitmap.getHeight(), Math.max(r.bottom + dy, r.top + MIN_CROP));
        if (!r.equals(mCropRect)) {
            mCropRect.set(r);
            mMoved = true;
            invalidate();
        }
    }
}
