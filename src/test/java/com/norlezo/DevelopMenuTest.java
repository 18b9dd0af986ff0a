/*
 * Opens the develop menu activity under Robolectric and checks its toolbar title and that its
 * first fragment is a preference screen containing the file-format preference. A second test
 * clicks the clear-image-folder preference while Environment's public-directory lookup is replaced
 * by a shadow that returns a plain file, and expects the "File is not exist." toast.
 */
package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DevelopMenuTest {

    @Test
    public void developMenuOpensWithItsPreferences() {
        DevelopMenu menu = Robolectric.buildActivity(DevelopMenu.class).setup().get();
        assertEquals("NORLEZO ID", menu.mToolbar.getTitle().toString());
        // Takes the fragment at index 0, so the preference screen must be the first fragment the
        // activity adds.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) menu.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(fragment.findPreference("pref_lfd_file_format"));
    }

    @Test
    @Config(shadows = DevelopMenuTest.ShadowPlainFilePictures.class)
    public void clearImageFolderReportsNoFilesWhenThePicturesFolderCannotBeListed() {
        DevelopMenu menu = Robolectric.buildActivity(DevelopMenu.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) menu.getSupportFragmentManager().getFragments().get(0);
        // The click is made on the preference itself, so no view tree is needed for the toast to
        // be raised.
        Preference clear = fragment.findPreference("clear_image_folder");
        clear.performClick();
        assertEquals("File is not exist.", ShadowToast.getTextOfLatestToast());
    }

    /** Puts a plain file where the Pictures folder is expected: it exists, but listFiles() gives null. */
    @Implements(Environment.class)
    public static class ShadowPlainFilePictures extends ShadowEnvironment {
        /**
         * The requested directory type is ignored; every call returns a fresh temporary file, for
         * which exists() is true but listFiles() returns null because it is not a directory.
         */
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            try {
                // deleteOnExit removes the file when the JVM ends, and an IOException from
                // creating it is rethrown unchecked so the test fails.
                File file = File.createTempFile("Pictures", null);
                file.deleteOnExit();
                return file;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
