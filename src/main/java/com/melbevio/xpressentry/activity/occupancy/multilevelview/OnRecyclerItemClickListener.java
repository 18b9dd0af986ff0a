package com.melbevio.xpressentry.activity.occupancy.multilevelview;

import android.view.View;

/**
 * Has a single method, so it can be supplied as a lambda.
 */
public interface OnRecyclerItemClickListener {

    /**
     * call back for click events.
     * the view , clicked - item - and position.
     *
     * @param view     : View
     * @param item     : RecyclerViewItem
     * @param position : int
     */
    void onItemClick(View view, RecyclerViewItem item, int position);
}
