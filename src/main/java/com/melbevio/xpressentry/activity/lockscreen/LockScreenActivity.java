/*
 * Hosts the lock screen: it lays out the screen, sets up the drawer from the base class, and adds
 * a LockScreenFragment, where unlocking happens, into the lock screen container.
 */
package com.melbevio.xpressentry.activity.lockscreen;

import android.os.Bundle;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.activity.common.BaseActivity;

/**
 * This class represents Lock Activity
 */
public class LockScreenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockscreen);
        super.drawerinit();

        LockScreenFragment frag = new LockScreenFragment();

        getFragmentManager().beginTransaction()
                .add(R.id.LockScreenLayout, frag, LockScreenFragment.TAG)
                .commit();


    }

    /**
     * Left empty so the back key does nothing and the lock screen stays up until it is unlocked.
     */
    @Override
    public void onBackPressed() {
    }

}
