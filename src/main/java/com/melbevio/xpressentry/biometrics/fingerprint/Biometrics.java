/*
 * Returns the match security level from preferences, read as an int or, if that throws, as a
 * parsed string, with 5 as the fallback.
 */
package com.melbevio.xpressentry.biometrics.fingerprint;

import com.melbevio.xpressentry.classes.XPressEntry;

public class Biometrics {

    /**
     * Get the security level (for matching)
     *
     * @return the security level
     */
    public static int getSecurityLevel() {
        int securityLevel = 5;
        boolean r = true;

        try {
            securityLevel = XPressEntry.prefs().getInt("bio_match_quality", 5);
        } catch (Exception e) {
            r = false;
        }

        try {
            // Reached only after the int read threw; a non-numeric string also throws here and
            // leaves 5.
            if (!r)
                securityLevel = Integer.valueOf(XPressEntry.prefs().getString("bio_match_quality", "5"));
        } catch (Exception e) {
        }

        return securityLevel;
    }
}
