/*
 * Shows a fixed list of seven languages in a RecyclerView, and tapping one stores its code under
 * "lang_code" in the default shared preferences, then starts StartupActivity. onCreate captures
 * the hosting activity, and onCreateView inflates the layout and loads preferences before init
 * builds the list and attaches the adapter. The inner adapter writes through the fragment's prefs
 * field, which it reassigns from its own context on every bind.
 */
package com.melbevio.xpressentry.activity.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

public class ChooseLanguageFragment extends Fragment {

    /**
     * Hosting activity, captured in onCreate before onCreateView runs; it is the context for the
     * preferences, the adapter and the layout manager.
     */
    private Activity activity;
    private SharedPreferences prefs;

    /**
     * The same list instance is handed to the adapter, which keeps the reference without copying,
     * so changes here show up in the adapter.
     */
    private List<LanguageInfo> languageListInfo = new ArrayList<LanguageInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View feedbackView = inflater.inflate(R.layout.dialog_chooselanguage, container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        init(feedbackView);

        return feedbackView;
    }



    private void init(View feedbackView) {
        RecyclerView rvdataList = feedbackView.findViewById(R.id.recyclerLanguageList);

        // The field outlives the view, so clearing it keeps the list at seven entries when
        // onCreateView runs again.
        languageListInfo.clear();

        // Each entry pairs a display name with the code saved to preferences; the order added here
        // is the order shown.
        LanguageInfo languageInfo = new LanguageInfo();
        languageInfo.setLanguage("English");
        languageInfo.setLanguageCode("en");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("French");
        languageInfo.setLanguageCode("fr");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("Portuguese");
        languageInfo.setLanguageCode("pt");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("Spanish");
        languageInfo.setLanguageCode("es");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("German");
        languageInfo.setLanguageCode("de");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("Hindi");
        languageInfo.setLanguageCode("hi");
        languageListInfo.add(languageInfo);

        languageInfo = new LanguageInfo();
        languageInfo.setLanguage("Japanese");
        languageInfo.setLanguageCode("ja");
        languageListInfo.add(languageInfo);

        LanguageListAdapter adapter = new LanguageListAdapter(languageListInfo, activity);
        // A vertical linear layout manager is required, or the RecyclerView lays out no rows.
        rvdataList.setLayoutManager(new LinearLayoutManager(activity));
        rvdataList.setAdapter(adapter);
    }

    public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> {

        private static final int LOADING = -22;
        private static final int ITEM = -11;
        private static final int PENDING_MUSTER_TIMEOUT = 3000;
        ViewHolder currentViewHolder;
        View currentView;
        public View layout;
        private List<LanguageInfo> languageListInfo;
        Context mContext;

        public LanguageListAdapter(List<LanguageInfo> _languageList, Context mContext) {
            languageListInfo = _languageList;
            this.mContext = mContext;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list, parent, false);
            currentViewHolder = new ViewHolder(currentView);
            return currentViewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Reassigns the enclosing fragment's prefs field from the adapter's context, which is
            // the hosting activity.
            prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            viewHolder.tvLanguage.setText(languageListInfo.get(position).getLanguage());

            // Rebinding a recycled holder replaces its earlier listener, so each row acts on the
            // position it was last bound to.
            viewHolder.ll_Language.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the activity started next already reads the new code.
                    prefs.edit().putString("lang_code", languageListInfo.get(position).getLanguageCode()).apply();

                    // Starts StartupActivity with default intent flags; this code does not finish
                    // the current activity.
                    Intent restartApp = new Intent(LanguageListAdapter.this.mContext, StartupActivity.class);
                    LanguageListAdapter.this.mContext.startActivity(restartApp);
                }
            });

        }

        // Return the size of your data set (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Follows the shared list, which holds seven entries after init.
            return languageListInfo.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView tvLanguage;
            final LinearLayout ll_Language;


            /**
             * Looks up the label and the clickable row once per holder, so binding does not search
             * the view tree again.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                tvLanguage = itemView.findViewById(R.id.tvLanguage);
                ll_Language = itemView.findViewById(R.id.ll_Language);

            }

            @Override
            public void onClick(View v) {

            }
        }
    }

}
