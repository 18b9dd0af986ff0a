/*
 * Fits the text into the view's inner area by binary-searching the text size between a minimum and
 * the size the view had at construction. Each try is measured with a StaticLayout wrapped to the
 * inner width. Text and size changes start the search. Found sizes are cached by text length, and
 * the cache is cleared when the width, the minimum or the cache setting changes.
 */
package galvabex.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * EditText that shrinks its text, down to a minimum size, until the text fits the view. With the
 * size cache enabled, a size once found for a text length and width is reused.
 */
public class AutoFitEditText extends EditText {

    private final float mMaxTextSize;
    private float mMinTextSize;
    private boolean mEnableSizeCache = true;
    private final SparseArray<Float> mSizeCache = new SparseArray<>();

    public AutoFitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        // The minimum starts equal to the maximum, so the text is not shrunk until setMinTextSize
        // lowers it.
        mMinTextSize = mMaxTextSize;
    }

    public void setEnableSizeCache(boolean enable) {
        mEnableSizeCache = enable;
        mSizeCache.clear();
        adjustTextSize();
    }

    /**
     * In pixels.
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = Math.min(minTextSize, mMaxTextSize);
        mSizeCache.clear();
        adjustTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        adjustTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSizeCache.clear();
        adjustTextSize();
    }

    private void adjustTextSize() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout the inner size is zero or less, so the search waits for onSizeChanged.
        if (width <= 0 || height <= 0 || mMaxTextSize == 0) {
            return;
        }
        CharSequence text = getText();
        // The cache is keyed by length alone, so two texts of equal length share a size until it
        // is cleared.
        Float size = mEnableSizeCache ? mSizeCache.get(text.length()) : null;
        if (size == null) {
            // largest size that fits, searched between the minimum and the size the view was given
            float low = mMinTextSize;
            float high = mMaxTextSize;
            TextPaint paint = new TextPaint(getPaint());
            // low always holds a fitting size or the minimum. For 10..40, a try at 25 that fits
            // raises low to 25, and a try at 32.5 that overflows lowers high. The loop stops at a
            // range of 0.5 px or less; if even the minimum overflows, the minimum is used.
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                paint.setTextSize(mid);
                StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                if (layout.getHeight() <= height) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = low;
            if (mEnableSizeCache) {
                mSizeCache.put(text.length(), size);
            }
        }
        // The size is set in pixels and only when it differs from the current one.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
