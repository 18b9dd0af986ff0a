/*
 * Displays events as tappable name rows in a RecyclerView, with a progress row at the end while
 * another page loads. The list is the same ArrayList held by EventMainFragment, so changes made
 * through either object show in both. The progress row is a blank EventModel appended to that list
 * and flagged by isLoadingAdded. Tapping a row moves the highlight to it and passes its model to
 * the fragment's changeEventData.
 */
package com.melbevio.xpressentry.activity.event;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class EventMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; only these
     * two are ever returned.
     */
    private static final int ITEM = -11;
    private static final int LOADING = -22;

    private ArrayList<EventModel> eventModelList;
    private EventMainFragment eventMainFragment;

    /**
     * Adapter position of the highlighted row, or -1 for none; clearList resets it.
     */
    private int selectedPos = -1;
    private boolean isLoadingAdded = false;
    public View layout;
    private SharedPreferences prefs;

    EventMainAdapter(ArrayList<EventModel> eventModelList, EventMainFragment eventMainFragment) {
        this.eventModelList = eventModelList;
        this.eventMainFragment = eventMainFragment;
        this.prefs = PreferenceManager
                .getDefaultSharedPreferences(eventMainFragment.getActivity());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM: {

                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event, parent, false);
                return new Holder(itemView);
            }
            case LOADING: {
                View v1 = inflater.inflate(R.layout.item_progress, parent, false);
                return new LoadingVH(v1);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // The progress row holds a blank placeholder model, so there is nothing to bind.
        if (getItemViewType(position) == LOADING) {
            return;
        }

        final Holder musterHolder = (Holder) holder;
        final EventModel eventModel = eventModelList.get(position);
        holder.itemView.setSelected(selectedPos == position);
        musterHolder.tvEventName.setText(eventModel.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redraws the old and the new selected row so only one stays highlighted; the
                // position is read at click time because it may have shifted since binding.
                notifyItemChanged(selectedPos);
                selectedPos = musterHolder.getAdapterPosition();
                notifyItemChanged(selectedPos);
                eventMainFragment.changeEventData(eventModel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return eventModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 50 events plus the footer the list holds 51 entries and only position
        // 50 is LOADING.
        return (position == eventModelList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void addLoadingFooter() {
        isLoadingAdded = true;
        add(new EventModel());
    }

    public void removeLoadingFooter() {
        isLoadingAdded = false;
        // The footer is taken to be the last entry; on an empty list the removal throws and is
        // logged rather than propagated.
        int position = eventModelList.size() - 1;
        try {
            eventModelList.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }


    }

    /**
     * Sends no notification; callers issue the matching notify call or reset the adapter.
     */
    public void addAll(List<EventModel> eventResults) {
        eventModelList.addAll(eventResults);
    }

    /**
     * Also empties the fragment's list, since both refer to the same ArrayList; no notification is
     * sent here.
     */
    public void clearList() {
        eventModelList.clear();
        isLoadingAdded = false;
        selectedPos = -1;
    }

    public void add(EventModel r) {
        eventModelList.add(r);
        notifyItemInserted(eventModelList.size() - 1);
    }

    protected class Holder extends RecyclerView.ViewHolder {
        LinearLayout llParent;
        TextView tvEventName;

        Holder(View itemView) {
            super(itemView);
            // Records the most recently created row view in the adapter's public layout field.
            layout = itemView;

            llParent = itemView.findViewById(R.id.llParent);
            tvEventName = itemView.findViewById(R.id.tvEventName);
        }
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }
}
