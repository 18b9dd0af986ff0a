/*
 * Turns the view's pressed state and clicks into two listener calls: a focus call whenever the
 * pressed state seen on a drawable-state change differs from the last one reported, and a click
 * call after the normal click handling. Both calls are skipped while no listener is set.
 */
package galvabex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Camera shutter: tells its listener when it is pressed or released (focus) and when it is
 * clicked (take the picture).
 */
public class ShutterButton extends ImageView {

    public interface OnShutterButtonListener {
        void onShutterButtonFocus(ShutterButton b, boolean pressed);

        void onShutterButtonClick(ShutterButton b);
    }

    private OnShutterButtonListener mListener;
    /**
     * Last pressed state reported to the listener. Drawable-state changes that leave the pressed
     * state as it was therefore send no repeated focus call.
     */
    private boolean mOldPressed;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        final boolean pressed = isPressed();
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
            if (mListener != null) {
                mListener.onShutterButtonFocus(this, pressed);
            }
        }
    }

    @Override
    public boolean performClick() {
        // super runs any ordinary OnClickListener first. Its return value is passed on unchanged,
        // whether or not a shutter listener is set.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
