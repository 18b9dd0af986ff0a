package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevelopMenuTest {

    @Test
    public void developMenuOpensWithItsPreferences() {
        DevelopMenu menu = Robolectric.buildActivity(DevelopMenu.class).setup().get();
        assertEquals("NORLEZO ID", menu.mToolbar.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) menu.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(fragment.findPreference("pref_lfd_file_format"));
    }
}
