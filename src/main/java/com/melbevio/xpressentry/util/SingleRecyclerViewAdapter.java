/*
 * Renders a string list as checkable rows. mSelectedPosition is the only selection state, and each
 * bind compares the row's position with it. A tap does not move the check: the listener gets the
 * position, and the caller must call selectedItem.
 */
package com.melbevio.xpressentry.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;

import java.util.ArrayList;

/**
 * Single-choice list of names: the selected row is checked (-1 for none) and a tap on a row is
 * passed to the SingleClickListener with its position.
 */
public class SingleRecyclerViewAdapter extends RecyclerView.Adapter<SingleRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is stored as given, not copied, so its owner must notify after changing it.
     */
    private ArrayList<String> mItems;
    /**
     * -1 matches no position, so no row is checked until selectedItem is called.
     */
    private int mSelectedPosition = -1;
    private SingleClickListener mClickListener;

    public SingleRecyclerViewAdapter(ArrayList<String> items) {
        mItems = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_single_choice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvName.setText(mItems.get(position));
        // The check is set on every bind, true or false, which clears a stale check left on a
        // recycled view.
        holder.tvName.setChecked(position == mSelectedPosition);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Checks the row at the position and unchecks the previous one.
     */
    public void selectedItem(int position) {
        mSelectedPosition = position;
        // A full refresh is used because the previous position is not kept, yet both the old and
        // the new checked rows must be rebound.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(SingleClickListener clickListener) {
        mClickListener = clickListener;
    }

    public interface SingleClickListener {
        void onItemClickListener(int position, View view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CheckedTextView tvName;

        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvSingleChoice);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION appears while a row is being removed or the data is being refreshed, and
            // such taps are dropped.
            if (mClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mClickListener.onItemClickListener(getAdapterPosition(), view);
            }
        }
    }
}
