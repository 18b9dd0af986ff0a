package com.melbevio.xpressentry.activity.occupancy.multilevelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView over a MultiLevelAdapter that opens and closes item groups in place: the children
 * of an item are inserted into (or removed from) the adapter's own list right below it, so an
 * adapter that keeps the same list object sees the change at once.
 */
public class MultiLevelRecyclerView extends RecyclerView {

    private boolean mToggleItemOnClick = true;
    private boolean mAccordion = false;

    public MultiLevelRecyclerView(Context context) {
        this(context, null);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiLevelRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // A tap on a row toggles its group when toggling on click is on; the touch is not
                // consumed, so the row's own click handlers still run.
                if (child != null && gestureDetector.onTouchEvent(e) && mToggleItemOnClick) {
                    toggleItemsGroup(rv.getChildAdapterPosition(child));
                }
                return false;
            }
        });
    }

    public void setToggleItemOnClick(boolean toggleItemOnClick) {
        mToggleItemOnClick = toggleItemOnClick;
    }

    /**
     * With accordion on, opening an item closes the other open items of the same level.
     */
    public void setAccordion(boolean accordion) {
        mAccordion = accordion;
    }

    /**
     * Opens every item whose level is one of the given levels, top to bottom, so the children it
     * opens are reached and opened too when their level is listed. Call after setAdapter.
     */
    public void openTill(int... levels) {
        List<RecyclerViewItem> list = getItemList();
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            RecyclerViewItem item = list.get(i);
            if (!item.isExpanded() && item.hasChildren() && contains(levels, item.getLevel())) {
                expand(list, i);
            }
        }
    }

    /**
     * Opens the item at the position when it is closed, closes it (and its open descendants) when
     * it is open. Items without children and invalid positions are left alone.
     */
    public void toggleItemsGroup(int position) {
        List<RecyclerViewItem> list = getItemList();
        if (list == null || position < 0 || position >= list.size()) return;
        RecyclerViewItem item = list.get(position);
        if (!item.hasChildren()) return;
        if (item.isExpanded()) {
            collapse(list, position);
            return;
        }
        if (mAccordion) {
            for (int i = 0; i < list.size(); i++) {
                RecyclerViewItem other = list.get(i);
                if (other != item && other.isExpanded() && other.getLevel() == item.getLevel()) {
                    int removed = collapse(list, i);
                    if (i < position) position -= removed;
                }
            }
        }
        expand(list, position);
    }

    private void expand(List<RecyclerViewItem> list, int position) {
        RecyclerViewItem item = list.get(position);
        List<RecyclerViewItem> children = item.getChildren();
        list.addAll(position + 1, children);
        item.setExpanded(true);
        getAdapter().notifyItemRangeInserted(position + 1, children.size());
    }

    // Removes every row below the item that is deeper than it and marks them closed, so a later
    // open shows only the direct children. Returns the number of rows removed.
    private int collapse(List<RecyclerViewItem> list, int position) {
        RecyclerViewItem item = list.get(position);
        int end = position + 1;
        while (end < list.size() && list.get(end).getLevel() > item.getLevel()) {
            list.get(end).setExpanded(false);
            end++;
        }
        List<RecyclerViewItem> descendants = list.subList(position + 1, end);
        int count = descendants.size();
        descendants.clear();
        item.setExpanded(false);
        getAdapter().notifyItemRangeRemoved(position + 1, count);
        return count;
    }

    private List<RecyclerViewItem> getItemList() {
        if (!(getAdapter() instanceof MultiLevelAdapter)) return null;
        return ((MultiLevelAdapter) getAdapter()).getRecyclerViewItemList();
    }

    private static boolean contains(int[] levels, int level) {
        for (int l : levels) {
            if (l == level) return true;
        }
        return false;
    }
}
