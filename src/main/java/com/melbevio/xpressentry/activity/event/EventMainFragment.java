/*
 * Lists upcoming events from the local database fifty at a time and lets the user pick one to
 * begin. getEvents reads one page at the offset given by currentPage; loadFirstPage and
 * loadNextPage append the results to the ArrayList shared with EventMainAdapter and add or drop
 * its progress footer. A PaginationScrollListener drives paging through the isLoading and
 * isLastPage flags. A row tap calls changeEventData, which fills the header and remembers the
 * chosen id and name, and the begin button passes those to an EventUserFragment that replaces this
 * one.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.PaginationScrollListener;
import com.melbevio.xpressentry.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventMainFragment extends Fragment {

    public static final String TAG = "EventMainFragment";

    private static final int PAGE_START = 0;
    private static final int PAGE_SIZE = 50;

    private RecyclerView rvEvent;
    private LinearLayout llEvent;
    private EventMainAdapter mAdapter;

    private Button btnBeginEvent;
    private TextView tvEventName;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvNoEvent;

    /**
     * Id and name of the selected event; -1 means nothing is chosen yet, and the begin button does
     * nothing until a row is tapped.
     */
    private int eventID = -1;
    private String eventName = "";

    private CoreDatabase db;

    /**
     * Reported to the scroll listener as the total page count; with currentPage at 0 the page
     * check in loadFirstPage passes, so only the result size decides.
     */
    private int TOTAL_PAGES = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Zero-based page index that getEvents turns into a row offset.
     */
    private int currentPage = PAGE_START;
    /**
     * Passed to the adapter as its backing list, so both objects edit the same entries.
     */
    private ArrayList<EventModel> eventModelArrayList = new ArrayList<>();

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_main, container, false);
        tvEventName = rootView.findViewById(R.id.tvEventName);
        tvStartTime = rootView.findViewById(R.id.tvStartTime);
        tvEndTime = rootView.findViewById(R.id.tvEndTime);
        tvNoEvent = rootView.findViewById(R.id.tvNoEvent);
        btnBeginEvent = rootView.findViewById(R.id.btnBeginEvent);
        llEvent = rootView.findViewById(R.id.llEvent);
        rvEvent = rootView.findViewById(R.id.rvEvent);
        PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("user_fragment", false)
                .apply();

        mAdapter = new EventMainAdapter(eventModelArrayList, EventMainFragment.this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvEvent.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        rvEvent.setLayoutManager(linearLayoutManager);
        rvEvent.setItemAnimator(new DefaultItemAnimator());
        // Any drag event over the list reloads it from the first page.
        rvEvent.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                updateListView();
                return true;
            }
        });

    rvEvent.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {

        @Override
        protected void loadMoreItems() {
            // isLoading is reported to the listener through isLoading() until loadNextPage clears
            // it; the page number advances before the fetch reads it.
            isLoading = true;
            currentPage += 1;

            // Fetches the page 400 ms later through a Handler on the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                }
            }, 400);
        }

        @Override
        public int getTotalPageCount() {
            return TOTAL_PAGES;
        }

        @Override
        public boolean isLastPage() {
            return isLastPage;
        }

        @Override
        public boolean isLoading() {
            return isLoading;
        }
    });

    rvEvent.setAdapter(mAdapter);
        //show events end time is greater than current time
        db = DatabaseSingleton.get().getCoreDB();
        // Must run after db is assigned, because getEvents queries it.
        loadFirstPage();
        return rootView;
    }

public void onResume() {
    super.onResume();
    // Only a visible fragment hides the back button; the host activity must be a BaseActivity or
    // the cast fails.
    if (isVisible()) {
        ((BaseActivity) getActivity()).showBackButton(false);
    }
}

public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    btnBeginEvent.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (eventID == -1) return;
            EventUserFragment eventUserFragment = new EventUserFragment();
            Bundle args = new Bundle();
            args.putInt("eventID", eventID);
            args.putString("eventName", eventName);
            eventUserFragment.setArguments(args);
            // The chosen id is also saved as current_event_id in the default preferences before
            // switching screens.
            PreferenceManager
                    .getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putInt("current_event_id", eventID)
                    .apply();
            // EventUserFragment replaces the content of EntryExitVerifyLayout while this fragment
            // is hidden in the same transaction.
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.EntryExitVerifyLayout, eventUserFragment, "EventUserFragment")
                    .hide(EventMainFragment.this)
                    .commit();
            Log.i(TAG, "onClick: ");
        }
    });
}


    private ArrayList<EventModel> getEvents() {
        // Example: page 2 gives offset 100, reading rows 101 to 150 of the matches.
        int offset = this.currentPage * PAGE_SIZE;
        Date currentTime = Calendar.getInstance().getTime();

        // SQLite datetime() is the current UTC time, so stored times are compared as UTC text;
        // each row is then converted to local time and checked again below.
        String query = "SELECT events.id as id, name, description, single_scan_enabled, start_time, end_time, ticketing_enabled  from events where end_time > datetime() LIMIT " + PAGE_SIZE + " OFFSET " + offset + " ;";
        ArrayList<EventModel> events = new ArrayList<>();
        try {
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    EventModel eventModel = new EventModel();
                    int eventID = cursor.getInt(cursor.getColumnIndex("id"));
                    String eventName = cursor.getString(cursor.getColumnIndex("name"));
                    String eventEndTimeId = cursor.getString(cursor.getColumnIndex("end_time"));
                    String eventStartTimeId = cursor.getString(cursor.getColumnIndex("start_time"));

                    //convert from UTC to Local time.
                    eventStartTimeId = Utils.dateUTCToLocal(eventStartTimeId, "yyyy-MM-dd HH:mm:ss");
                    eventEndTimeId = Utils.dateUTCToLocal(eventEndTimeId, "yyyy-MM-dd HH:mm:ss");

                    // Rows whose times fail to convert, or whose end has passed after conversion,
                    // are skipped, so a page can return fewer than PAGE_SIZE events even when the
                    // query filled it.
                    if(eventStartTimeId != null && eventEndTimeId != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US);

                        Date eventStartTime = sdf.parse(eventStartTimeId);
                        Date eventEndTime = sdf.parse(eventEndTimeId);

                        if(eventEndTime.after(currentTime)) {
                            eventModel.setName(eventName);
                            eventModel.setStartTime(format.format(eventStartTime));
                            eventModel.setEndTime(format.format(eventEndTime));
                            eventModel.setId(eventID);

                            events.add(eventModel);
                        }
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        return (events);
    }

    /**
     * Called by the adapter on a row tap; fills the header and stores the id and name that the
     * begin button sends.
     */
    public void changeEventData(EventModel eventModel) {
        tvEventName.setText(eventModel.getName());
        tvStartTime.setText(getString(R.string.starts, eventModel.getStartTime()));
        tvEndTime.setText(getString(R.string.ends, eventModel.getEndTime()));
        eventID = eventModel.getId();
        eventName = eventModel.getName();
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Restarts paging from page 0; eventModelArrayList and the adapter list are one object, so the
     * adapter call only adds resetting its selection and footer flag.
     */
    public void updateListView() {
        eventModelArrayList.clear();
        this.currentPage = PAGE_START;
        isLastPage = false;
        mAdapter.clearList();
        loadFirstPage();
        mAdapter.notifyDataSetChanged();

    }


    private void loadFirstPage() {
        Log.d(TAG, "loadFirstPage: ");
        List<EventModel> events = getEvents();
        mAdapter.clearList();
        mAdapter.addAll(events);
        // Setting the adapter again makes the RecyclerView rebind everything, since addAll and
        // clearList send no notifications.
        rvEvent.setAdapter(mAdapter);
        // A full page of 50 adds the progress footer so scrolling can ask for more; a shorter page
        // ends paging.
        if (this.currentPage <= TOTAL_PAGES && events.size() >= PAGE_SIZE) {
            mAdapter.addLoadingFooter();
        } else {
            isLastPage = true;
        }
    }

    private void loadNextPage() {
        Log.d(TAG, "loadNextPage: " + this.currentPage);

        // The footer must go before appending, otherwise new events would land after the
        // placeholder.
        mAdapter.removeLoadingFooter();
        // Cleared so the scroll listener may request another page.
        isLoading = false;

        List<EventModel> events = getEvents();
        mAdapter.addAll(events);
        // Example: 50 rows remain after the footer is removed and 50 arrive, so the count is 100
        // and the inserted range starts at 50.
        mAdapter.notifyItemRangeInserted(mAdapter.getItemCount() - events.size(), events.size());
        // a full page means more events may follow
        if (events.size() >= PAGE_SIZE)
            mAdapter.addLoadingFooter();
        else
            isLastPage = true;

    }

}
