/*
 * Keeps a visibility flag in step with the field's transformation method. setPasswordVisible
 * switches between the password mask and plain text, and onTouchEvent calls it when a touch is
 * released over the end drawable that init sets up.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;

/**
 * A password field with an eye at its end: touching the eye shows the typed text, touching it
 * again hides it.
 */
public class ShowHidePasswordEditText extends AppCompatEditText {

    private boolean mPasswordVisible = false;

    public ShowHidePasswordEditText(Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Starts masked, which matches mPasswordVisible being false.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Drawable eye = ContextCompat.getDrawable(getContext(), R.drawable.ic_search_black);
        setCompoundDrawablesWithIntrinsicBounds(null, null, eye, null);
    }

    public boolean isPasswordVisible() {
        return mPasswordVisible;
    }

    public void setPasswordVisible(boolean visible) {
        mPasswordVisible = visible;
        // Saves the cursor position and restores it after the transformation change, as long as it
        // still lies within the text.
        int selection = getSelectionEnd();
        setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        if (selection >= 0 && getText() != null && selection <= getText().length()) {
            setSelection(selection);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand drawable. Example: with width 400, right padding 16 and an eye
        // 48 wide, a release at x 336 or more toggles the text and consumes the event; all other
        // touches and actions go to normal EditText handling.
        Drawable eye = getCompoundDrawables()[2];
        if (eye != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - eye.getBounds().width()) {
            setPasswordVisible(!mPasswordVisible);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
