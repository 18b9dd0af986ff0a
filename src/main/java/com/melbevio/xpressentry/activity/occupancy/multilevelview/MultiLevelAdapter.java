/*
 * Base RecyclerView adapter over RecyclerViewItem objects, where each item's level serves as its
 * view type so subclasses can build one kind of holder per level. Item count and view types are
 * read directly from the stored list, which setRecyclerViewItemList can replace.
 */
package com.melbevio.xpressentry.activity.occupancy.multilevelview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class MultiLevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<RecyclerViewItem> recyclerViewItemList;

    public MultiLevelAdapter(List<?> recyclerViewItemList) {
        // Only the first element is checked. An empty list is accepted, and later elements
        // are cast unchecked.
        if (recyclerViewItemList.isEmpty() || recyclerViewItemList.get(0) instanceof RecyclerViewItem) {
            // The caller's list is kept by reference, so later changes to it change what the
            // adapter reports; this class does not notify the RecyclerView of them.
            this.recyclerViewItemList = (List<RecyclerViewItem>) recyclerViewItemList;
        } else throw new IllegalArgumentException("Please Add Items Of Class extending " +
                "RecyclerViewItem");
    }

    void setRecyclerViewItemList(List<RecyclerViewItem> recyclerViewItemList) {
        this.recyclerViewItemList = recyclerViewItemList;
    }

    @Override
    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return recyclerViewItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Because levels become view types, onCreateViewHolder receives a level value as its
        // viewType.
        return recyclerViewItemList.get(position).getLevel();
    }

    List<RecyclerViewItem> getRecyclerViewItemList() {
        return recyclerViewItemList;
    }
}
