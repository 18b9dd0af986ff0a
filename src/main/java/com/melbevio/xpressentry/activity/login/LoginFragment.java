/*
 * Shows the login prompt and the server connection status. The prompt text pulses without end
 * through a reversing enlarge animation. LoginActivity updates the status view through
 * updateStatus, and a tap on that view can start a server update when a preference allows it. The
 * fragment assumes its host is a LoginActivity, which onHiddenChanged casts to.
 */
package com.melbevio.xpressentry.activity.login;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;
import com.melbevio.xpressentry.activity.common.ConnectionStatusView;

/**
 * A class extending {@link Fragment} to represent Login Screen
 */
public class LoginFragment extends Fragment {

    public static final String TAG = "LoginFragment";

    private SharedPreferences prefs;
    private ConnectionStatusView connectionStatusView;
    private TextView tvPresentBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container,
                false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        tvPresentBadge = (TextView) view.findViewById(R.id.tv_present_badge);

        connectionStatusView = (ConnectionStatusView) view.findViewById(R.id.connectionStatusView);
        connectionStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any click triggers the update, but only when update_lists_on_double_click is
                // true. The default is false, so taps do nothing until the preference is set.
                if (prefs.getBoolean("update_lists_on_double_click", false))
                    ((BaseActivity) getActivity()).updateFromServer();
            }
        });

        setAnimation();
        return view;
    }

    private void setAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.enlarge);
        // REVERSE with INFINITE makes the text grow and shrink back without end, for as long as
        // the view is alive.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        tvPresentBadge.startAnimation(animation);
    }

    public void updateStatus(String status) {
        connectionStatusView.updateStatus(status);
    }

    /**
     * Restores the action bar state when the fragment becomes visible again
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only when the fragment is shown again, passing true so the up arrow is hidden.
        if (!hidden) {

            ((LoginActivity) getActivity()).hideAndShowMenu(true);
        }

    }
}
