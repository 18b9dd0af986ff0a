/*
 * A ViewGroup that claims every touch gesture for itself and lays out no children.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class customViewGroup extends ViewGroup
{
    public customViewGroup(Context context)
    {
        super(context);
    }

    // Swallows all touch events
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        Log.v("customViewGroup", "**********Intercepted");
        // Returning true sends the rest of each gesture to this view's own onTouchEvent instead of
        // to any child.
        return true;
    }

    /**
     * Left empty because this group positions no children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }

}
