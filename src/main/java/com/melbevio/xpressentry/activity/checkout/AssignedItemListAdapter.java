/*
 * Adapts a list of AssignedItem entries to rows showing each item's name and number, and lets the
 * owning screen insert, remove, clear and briefly highlight rows. The list is kept by reference,
 * so every change made through add, removeAt or clear changes the caller's list and is followed by
 * the matching RecyclerView notification. Highlighting has two steps: highlightItem records a
 * position in row_index and requests a full rebind, and onBindViewHolder then paints that row
 * green once and resets the index. add and removeAt both return the list size after the change.
 */
package com.melbevio.xpressentry.activity.checkout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.multiuserentry.MultiUserItem;

import java.util.List;

public class AssignedItemListAdapter extends RecyclerView.Adapter<AssignedItemListAdapter.MyViewHolder> {

    /**
     * The constructor stores the caller's list reference, not a copy.
     */
    List<AssignedItem> assignedItemList;
    ItemClickListener itemClickListener;
    Context context;
    private SharedPreferences prefs;
    /**
     * The position to paint green on its next bind, where -1 means no row is pending.
     */
    int row_index = -1;


    public AssignedItemListAdapter(List<AssignedItem> userList, Context context) {
        this.assignedItemList = userList;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_assigned_item_entry, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        if (assignedItemList == null) {
            return;
        }
        AssignedItem assignedItem = assignedItemList.get(position);


        holder.tvItemName.setText(assignedItem.getItemName());
        holder.tvItemNumber.setText(assignedItem.getItemNumber());

        // This is a one-shot highlight: after highlightItem(3), the rebind paints row 3 green and
        // resets row_index to -1, so any later bind of row 3 restores the default. The else branch
        // is needed because holders are recycled, and a reused green holder would otherwise stay
        // green on another row.
        if (row_index == position) {
            holder.viewForeground.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.color_entry_county_green)));
            row_index = -1;
        } else {
            holder.viewForeground.setBackground(holder.defaultBackground);
        }


    }

    private void setStatus(TextView tvFirstName, TextView tvLastName, TextView tvItemNumber, AssignedItem assignedItem) {

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvItemNumber, 1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
    }


    @Override
    public int getItemCount() {
        return assignedItemList.size();
    }

    /**
     * Inserts at position and shifts later items down; position must lie between 0 and the current
     * size, or List.add throws.
     */
    public int add(AssignedItem assignedItem, int position) {

        int i = 0;
        for (AssignedItem item : assignedItemList) {
            if (item.getItemNumber() == null) i++;
            else break;
        }

        assignedItemList.add(position, assignedItem);
        notifyItemInserted(position);
        return getActiveListSize();


    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out; in that case
     * row_index is left unchanged and no green is applied here.
     */
    public void highlightItem(int position, RecyclerView rvItemList, Context context) {
        MyViewHolder holder = (MyViewHolder) rvItemList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            row_index = position;
            holder.viewForeground.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.color_entry_county_green)));
        }
        // The full rebind runs onBindViewHolder, which applies the green from row_index and then
        // clears it.
        notifyDataSetChanged();


    }


    /**
     * Returns the number of items left, so removing from a three-item list returns 2.
     */
    public int removeAt(int position) {
        assignedItemList.remove(position);
        notifyItemRemoved(position);
        return getActiveListSize();
    }

    public void updateItem(MultiUserItem user, int position) {
        notifyItemChanged(position);

    }

    /**
     * Returns 0 when there is no list instead of failing.
     */
    private int getActiveListSize() {

        if (assignedItemList != null) {
            return assignedItemList.size();
        }

        return 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvItemName, tvItemStatus, tvItemNumber;
        public LinearLayout viewForeground;
        Drawable defaultBackground;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvItemName = itemView.findViewById(R.id.tvItemName);
            tvItemNumber = itemView.findViewById(R.id.tvItemNumber);
            viewForeground = itemView.findViewById(R.id.viewForeground);
            // The layout's own background is saved before any green is applied, so binding can
            // restore it later.
            defaultBackground = viewForeground.getBackground();
        }

    }


    //** This method clears all list objects *//
    public void clear() {
        // The size is read before clearing, because afterwards it is 0 and the removal range would
        // be empty.
        int size = assignedItemList.size();
        assignedItemList.clear();
        notifyItemRangeRemoved(0, size);
    }


    public void changeColor(TextView tvChinNumber, TextView tvFirstName, TextView tvLastName, LinearLayout layout, AssignedItem assignedItem) {
    }

    /**
     * Fades the layout in over 50 ms after a 20 ms delay, with five reversed repeats, so it makes
     * six passes that alternate fading in and out.
     */
    private void animateView(LinearLayout layout) {
        Animation anim = new AlphaAnimation(0.00f, 1.00f);
        anim.setDuration(50); //You can manage the blinking time with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        layout.startAnimation(anim);
    }


    public interface ItemClickListener {
        void onItemClick(int position, AssignedItem assignedItem);
    }


    /**
     * The fragment is stored as the ItemClickListener, so it must implement that interface.
     */
    public void setItemClickListener(EntryExitItemFragment activity) {
        this.itemClickListener = activity;

    }


}
