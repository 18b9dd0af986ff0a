/*
 * Turns touches on a RecyclerView into click and long-click callbacks carrying the touched child
 * and its adapter position. onInterceptTouchEvent feeds each event over a child to a
 * GestureDetector and reports a click when the detector says it consumed a tap. The detector's own
 * long-press callback reports long clicks. Interception always returns false, so the RecyclerView
 * and its children still receive every event.
 */
package com.melbevio.xpressentry.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.classes.SwipeUtil;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    private GestureDetector gestureDetector;
    private RecyclerTouchListener.ClickListener clicklistener;

    public RecyclerTouchListener(Context context, final RecyclerView recycleView, final RecyclerTouchListener.ClickListener clicklistener)
    {

        this.clicklistener = clicklistener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Returning true here makes the detector report the tap, which
                // onInterceptTouchEvent turns into onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                // Long presses are reported only while SwipeUtil.testDx equals 0; any other value
                // suppresses them.
                if (SwipeUtil.testDx == 0)
                {
                    View child = recycleView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clicklistener != null)
                    {
                        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a
                        // child whose position is not known.
                        clicklistener.onLongClick(child, recycleView.getChildAdapterPosition(child));
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {

        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only sees events that land on a child while a
        // listener is set, so touches over empty space never reach it.
        if (child != null && clicklistener != null && gestureDetector.onTouchEvent(e))
        {
            clicklistener.onClick(child, rv.getChildAdapterPosition(child));
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b)
    {
    }

    public interface ClickListener
    {

        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

}
