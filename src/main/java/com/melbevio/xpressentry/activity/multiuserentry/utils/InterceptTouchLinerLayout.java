/*
 * Makes a LinearLayout report its own clicks and long presses for touches that land on its child
 * views. Every touch event passes through a gesture detector during interception. The layout never
 * claims the event, so the children still get the whole touch stream.
 */
package com.melbevio.xpressentry.activity.multiuserentry.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class InterceptTouchLinerLayout extends LinearLayout {

    private GestureDetector mGestureDetector;
    /**
     * Set by the detector and read on ACTION_UP, so a finger lifted after a long press does not
     * also count as a click.
     */
    private boolean mLongClicked;

    public InterceptTouchLinerLayout(Context context) {
        super(context);
        Initialize();
    }


    public InterceptTouchLinerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize();
    }

    public InterceptTouchLinerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize();
    }

    private void Initialize() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown makes the detector keep following this gesture;
                // without it the later long-press callback would not arrive.
                mLongClicked = false;
                return true;
            }


            @Override
            public void onLongPress(MotionEvent e) {
                mLongClicked = true;
                performLongClick();
            }

        });
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector sees each event before the click check below, so the long-press flag is
        // already up to date when ACTION_UP comes.
        mGestureDetector.onTouchEvent(ev);

        // A tap (down then up, with no long press between them) fires the layout's own click
        // listener. Long presses already went to performLongClick.
        if (ev.getAction() == MotionEvent.ACTION_UP && mLongClicked == false)
            callOnClick();

        // Returning false leaves the event with the children, so child buttons and fields keep
        // working while the layout watches.
        return false;
    }


}
