/*
 * Shows the scan log of the current event as a paged list, newest first, fifty rows per page.
 * onCreateView sets up an ActivityLogAdapter and a pagination scroll listener, then loadFirstPage
 * fills the adapter through getEventUserss, which queries event_activities. Each later
 * scroll-triggered load advances currentPage, waits 400 ms and appends the next page through
 * loadNextPage. The isLoading, isLastPage and currentPage fields are state shared by the listener
 * and both load methods. When activities are still queued for the server, a delayed snackbar
 * reports how many.
 */
package com.melbevio.xpressentry.activity.event;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.activitylog.ActivityLogAdapter;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.classes.CrashReport;
import com.melbevio.xpressentry.classes.Mode;
import com.melbevio.xpressentry.classes.UserInfo;
import com.melbevio.xpressentry.classes.XPressEntry;
import com.melbevio.xpressentry.db.CoreDatabase;
import com.melbevio.xpressentry.db.DatabaseSingleton;
import com.melbevio.xpressentry.util.PaginationScrollListener;

import java.util.ArrayList;
import java.util.List;

public class EventLogFragment extends Fragment {

    private static final int PAGE_START = 0;
    /**
     * Set when the listener asks for more rows and cleared at the start of loadNextPage; the
     * listener reads it through isLoading().
     */
    private boolean isLoading = false;
    /**
     * Set once a query returns fewer than PAGE_SIZE rows, meaning no further page exists; nothing
     * here resets it.
     */
    private boolean isLastPage = false;
    /**
     * Stays at 1; only loadFirstPage compares currentPage against it, and the listener receives it
     * from getTotalPageCount().
     */
    private int TOTAL_PAGES = 1;
    /**
     * Zero-based page index; the query's row offset is currentPage * PAGE_SIZE.
     */
    private int currentPage = PAGE_START;
    private static final int PAGE_SIZE = 50 ;
    private ActivityLogAdapter mAdapter;
    private RecyclerView rvSearch;
    private CoreDatabase db;
    private TextView tvNoData;
    private TextView tvInfo;
    /**
     * Built empty here so the adapter created in onCreateView has a list; getEventUserss points
     * this field at a fresh list on every query.
     */
    private ArrayList<UserInfo> eventUserArrayList;


    public EventLogFragment() {
        eventUserArrayList = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_log, container, false);

        rvSearch = view.findViewById(R.id.rvUserList);
        tvNoData = view.findViewById(R.id.tvNoData);
        tvInfo =  view.findViewById(R.id.tvInfo);

        // Tapping the free space closes this fragment by popping the back stack, and does nothing
        // when the stack is empty.
        View freespace = view.findViewById(R.id.freeSpace);
        freespace.setVisibility(View.VISIBLE);
        freespace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        });

        mAdapter = new ActivityLogAdapter(eventUserArrayList,getActivity());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvSearch.setLayoutManager(linearLayoutManager);
        rvSearch.setItemAnimator(new DefaultItemAnimator());

        rvSearch.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
            @Override
            protected void loadMoreItems()
            {
                // currentPage is advanced before the delayed load so that getEventUserss computes
                // the offset of the new page; going from page 0 to 1 queries OFFSET 50.
                isLoading = true;
                currentPage++;
                // The load runs 400 ms later through a Handler on the current thread, and
                // isLoading stays true until then.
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

        rvSearch.setAdapter(mAdapter);
        // db must be assigned before loadFirstPage, because the query runs on it.
        db = DatabaseSingleton.get().getCoreDB();
        loadFirstPage();

        //Snackbar when activities are still queued to be sent to the server.
        if((DatabaseSingleton.get().getQueueCounter()) > 0)
        {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been closed during the one second delay.
                    if (!isAdded())
                        return;
                    // The queue count is read again here, so the message shows the count at
                    // display time rather than the one that triggered the snackbar.
                    String msg = Integer.toString(DatabaseSingleton.get().getQueueCounter()) + " " +
                            getString(R.string.activities_waiting_to_be_sent_to_Server);;
                    Snackbar snackbar = Snackbar
                            .make(getActivity().findViewById(android.R.id.content),
                                    msg, Snackbar.LENGTH_LONG);


                    snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.BlueViolet));
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }, 1000);

            // Hides the info text two seconds after creation; this happens only when the queue
            // held pending activities.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvInfo.setVisibility(View.GONE);
                }
            }, 2000);
        }
        return view;
    }


    @Override
    public void onResume() {
        // The host activity must be a BaseActivity or the cast fails; the back button shown here
        // is hidden again in onDetach.
        super.onResume();
        ((BaseActivity) this.getActivity()).showBackButton(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((BaseActivity) getActivity()).showBackButton(false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // loadFirstPage already ran in onCreateView; it clears the adapter before adding, so this
        // second call replaces the rows rather than duplicating them.
        loadFirstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds EventUserScannedModel rows for the current page, labelling unnamed scans as Unknown
     * with the badge number in brackets, and maps validity to ValidStatus with the same reason
     * rules as getEventUserss.
     */
    public ArrayList<EventUserScannedModel> getEventUsers() {
        int pageOffset = currentPage * PAGE_SIZE;
        String sql = "SELECT CASE WHEN user_name IS NULL OR user_name='' THEN 'Unknown (' || badge_no || ')' ELSE user_name END as user_name_1, *, strftime('%H:%M:%S',timestamp, 'localtime') as local_ts, valid from event_activities where event_id=" + XPressEntry.g_iEventID + " ORDER BY timestamp DESC LIMIT "+PAGE_SIZE+" OFFSET "+pageOffset+" ;";
        ArrayList<EventUserScannedModel> eventUsers = new ArrayList<>();
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                while (c.moveToNext()) {
                    EventUserScannedModel eventUserScanned = new EventUserScannedModel();
                    int user_id = c.getInt(c.getColumnIndex("user_id"));
                    String name = c.getString(c.getColumnIndex("user_name_1"));
                    String dateTime = c.getString(c.getColumnIndex("local_ts"));
                    String sReason = c.getString(c.getColumnIndex("invalid_reason"));
                    int valid = c.getInt(c.getColumnIndex("valid"));

                    boolean bValid = false;
                    if (valid != 0) {
                        bValid = true;
                    }

                    eventUserScanned.setName(name);
                    eventUserScanned.setId(user_id);
                    eventUserScanned.setScanTime(dateTime);
                    if (bValid)
                        eventUserScanned.setValidStatus(ValidStatus.VALID);
                    else {
                        // 0 == not on event list
                        // 1 == deny
                        // 2 == not found
                        // 3 == prior entry recorded
                        int iReason = -1;
                        switch (sReason.toLowerCase()){
                            case "not on event list":
                                iReason = 0;
                                break;
                            case "deny":
                                iReason = 1;
                                break;
                            case "not found":
                                iReason = 2;
                                break;
                            case "prior entry recorded":
                                iReason = 3;
                                break;
                        }

                        switch (iReason){
                            case 0:
                            case 1:
                            case 3:
                                if(user_id == -1)
                                    eventUserScanned.setValidStatus(ValidStatus.UNKNOWN);
                                else
                                    eventUserScanned.setValidStatus(ValidStatus.INVALID);
                                break;
                            default:
                                eventUserScanned.setValidStatus(ValidStatus.UNKNOWN);
                                break;
                        }

                    }

                    eventUsers.add(eventUserScanned);
                }

                c.close();
            }
        } catch (Exception e) {
            // On any error the stack trace goes to the crash file, and the rows read before the
            // failure are returned.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }

        return eventUsers;
    }

    /**
     * Queries one page of the current event's activities, joined to users for the picture, and
     * turns each row into a UserInfo tagged with MODE_EVENTS; the returned list also becomes
     * eventUserArrayList.
     */
    public ArrayList<UserInfo> getEventUserss() {
        // Example: currentPage 2 gives OFFSET 100, so rows 101 to 150 by descending timestamp.
        int pageOffset = currentPage * PAGE_SIZE;
        // The LEFT OUTER JOIN keeps scans that match no user; their picture is null and the CASE
        // labels them Unknown.
        String sql = "SELECT CASE WHEN user_name IS NULL OR user_name='' THEN 'Unknown' ELSE user_name END as user_name_1, *, strftime('%H:%M:%S',timestamp, 'localtime') as local_ts, valid, users.picture as picture, event_activities.badge_no as badge_no, event_activities.search as search from event_activities LEFT OUTER JOIN users on event_activities.user_id = users.id where event_id=" + XPressEntry.g_iEventID + " ORDER BY timestamp DESC LIMIT "+PAGE_SIZE+" OFFSET "+pageOffset+" ;";
        eventUserArrayList = new ArrayList<>();
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c != null) {
                while (c.moveToNext()) {
                    UserInfo eventUserScanned = new UserInfo();
                    int user_id = c.getInt(c.getColumnIndex("user_id"));
                    String name = c.getString(c.getColumnIndex("user_name_1"));
                    String dateTime = c.getString(c.getColumnIndex("local_ts"));
                    String sReason = c.getString(c.getColumnIndex("invalid_reason"));
                    String sBadgeNo = c.getString(c.getColumnIndex("badge_no"));
                    int valid = c.getInt(c.getColumnIndex("valid"));
                    // search is stored as an integer, and any nonzero value counts as true.
                    boolean search = c.getInt(c.getColumnIndex("search")) != 0 ;
                    String imagepath = c.getString(c.getColumnIndex("picture"));


                    boolean m_bValid = false;
                    if (valid != 0) {
                        m_bValid = true;
                    }

                    eventUserScanned.setsName(name);
                    eventUserScanned.setiID(user_id);
                    eventUserScanned.setTimestamp_history_log(dateTime);
                    eventUserScanned.setsImagePath(imagepath);
                    eventUserScanned.setsBadgeNo(sBadgeNo);
                    eventUserScanned.setSearch(search);
                    eventUserScanned.setMode(Mode.MODE_EVENTS);

                    // A nonzero valid column means the scan was allowed; otherwise the stored
                    // reason decides between Deny and Unknown.
                    if (m_bValid)
                        eventUserScanned.setMessageContent("Allow");
                    else {
                        // 0 == not on event list
                        // 1 == deny
                        // 2 == not found
                        // 3 == prior entry recorded
                        int iReason = -1;
                        // Matching ignores case, and a reason matching none of the four strings
                        // leaves iReason at -1. A null reason throws here, which ends the loop
                        // through the catch below.
                        switch (sReason.toLowerCase()){
                            case "not on event list":
                                iReason = 0;
                                break;
                            case "deny":
                                iReason = 1;
                                break;
                            case "not found":
                                iReason = 2;
                                break;
                            case "prior entry recorded":
                                iReason = 3;
                                break;
                        }

                        // Reasons 0, 1 and 3 show Deny unless user_id is -1; reason 2 and
                        // unrecognised reasons show Unknown. For example, reason Prior Entry
                        // Recorded with user_id 42 gives 3, and so Deny.
                        switch (iReason){
                            case 0:
                            case 1:
                            case 3:
                                if(user_id == -1)
                                    eventUserScanned.setMessageContent("Unknown");
                                else
                                    eventUserScanned.setMessageContent("Deny");
                                break;
                            default:
                                eventUserScanned.setMessageContent("Unknown");
                                break;

                        }

                    }

                    eventUserArrayList.add(eventUserScanned);

                }
                c.close();
            }
        } catch (Exception e) {
            // Errors are written to the crash file, and rows added before the failure stay in the
            // returned list.
            CrashReport.writeToFile(CrashReport.getStackTrace(e));
            e.printStackTrace();
        }
        return eventUserArrayList;
    }



    /**
     * Replaces the adapter contents with the page at currentPage, then shows either the list or
     * the no-data text.
     */
    private void loadFirstPage() {
        List<UserInfo> movies = getEventUserss();
        mAdapter.clear();
        mAdapter.addAll(movies);
        rvSearch.setAdapter(mAdapter);


        if (movies.size() > 0) {
            tvNoData.setVisibility(View.GONE);
            rvSearch.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
            rvSearch.setVisibility(View.GONE);
        }

        // A full page of 50 rows suggests more exist, so a loading footer is added; a shorter page
        // marks the end. With TOTAL_PAGES at 1, the footer can appear only while currentPage is 0
        // or 1.
        if (currentPage <= TOTAL_PAGES && movies.size() >= PAGE_SIZE) mAdapter.addLoadingFooter();
        else isLastPage = true;
    }

    /**
     * Runs after the 400 ms delay: it drops the footer, clears isLoading and appends the page at
     * the already-advanced currentPage.
     */
    private void loadNextPage() {
        mAdapter.removeLoadingFooter();
        isLoading = false;

        List<UserInfo> movies = getEventUserss();
        mAdapter.addAll(movies);

        // Uses the same end-of-data rule as loadFirstPage, but without the TOTAL_PAGES check.
        if (movies.size() >= PAGE_SIZE) mAdapter.addLoadingFooter();
        else isLastPage = true;
    }


}
