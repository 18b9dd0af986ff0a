/*
 * Turns color preferences into display colors and paints validation screens with them. Each
 * preference getter reads a stored long, keeps only its low 24 bits and reparses it as an opaque
 * color, falling back to a built-in default when the key is absent. GetInvalidColor first searches
 * a semicolon list of per-badge overrides before using those defaults. The resulting ColorPair
 * goes to one of the two set methods, which apply its back color to a container and its fore color
 * to text views. The server connection getters return 0 when nothing usable is stored instead of a
 * parsed color.
 */
package com.melbevio.xpressentry.activity.common;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melbevio.xpressentry.R;
import com.melbevio.xpressentry.classes.XPressEntry;

import java.util.ArrayList;
import java.util.List;

public class CustomColorRetriever {
    /**
     * Any view argument may be null and is then skipped, so one method serves layouts that lack
     * some of these views.
     */
    public static void setValidationColorScheme(ColorPair colorPair, View backGroudLL, TextView NameTV, TextView BadgeTV, TextView GroupTV, TextView largeDateTimeTV)
    {
        if(backGroudLL != null)
            backGroudLL.setBackgroundColor(colorPair.BackColor());
        if(NameTV != null)
            NameTV.setTextColor(colorPair.ForeColor());
        if(BadgeTV != null)
            BadgeTV.setTextColor(colorPair.ForeColor());
        if(GroupTV != null)
            GroupTV.setTextColor(colorPair.ForeColor());
        if(largeDateTimeTV != null)
            largeDateTimeTV.setTextColor(colorPair.ForeColor());
    }

    /**
     * Same null-skipping rule as above, for list rows that have only a name, a badge and a row
     * container.
     */
    public static void setEntryExitItemValidationColorScheme(ColorPair colorPair, TextView NameTV, TextView BadgeTV, LinearLayout mainLL)
    {
        if(mainLL != null)
            mainLL.setBackgroundColor(colorPair.BackColor());
        if(NameTV != null)
            NameTV.setTextColor(colorPair.ForeColor());
        if(BadgeTV != null)
            BadgeTV.setTextColor(colorPair.ForeColor());
    }

    public static ColorPair GetUnknownColor(SharedPreferences prefs)
    {
        // Masking with 0xffffff drops the stored alpha byte and "#%06X" pads to six hex digits, so
        // parseColor yields a fully opaque color; e.g. a stored 0x80123456 becomes "#123456" and
        // then 0xFF123456.
        int backColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("unknown_back_color", 0xff008000) & 0xffffff)));
        int foreColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("unknown_fore_color", 0xff000000) & 0xffffff)));
        return new ColorPair(foreColor, backColor);
    }

    /**
     * Regroups a flat semicolon list into three-field records; e.g. "a;1;2;b;3;4;c" gives
     * ["a;1;2", "b;3;4"], and the bound length-2 drops any trailing group with fewer than three
     * fields.
     */
    private static List<String> splitInvalidColors(String str)
    {
        String arr[] = str.split(";");
        List<String> ret = new ArrayList<String>();
        for(int i=0; i< (arr.length-2); i+=3)
        {
            String col = arr[i] + ";" + arr[i+1] + ";" + arr[i+2];
            ret.add(col);
        }
        return ret;
    }

    public static ColorPair GetValidColor(SharedPreferences prefs)
    {
        int backColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("valid_back_color", 0xff008000) & 0xffffff)));
        int foreColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("valid_fore_color", 0xffffffff) & 0xffffff)));
        return new ColorPair(foreColor, backColor);
    }

    public static ColorPair GetInvalidColor(SharedPreferences prefs, String badge_name)
    {
        int backColor = 0;
        int foreColor = 0;
        boolean color_found = false;
        // Each record is name;fore;back, with both colors as decimal longs; an empty string means
        // there are no overrides and goes straight to the defaults below.
        String val = prefs.getString("invalid_colors", "");
        if (!val.equals(""))
        {
            for (String col : splitInvalidColors(val)) {
                String[] arr = col.split(";");
                if (!arr[0].equals("")) {
                    // Matching is case-insensitive, with every "Badge " occurrence removed from
                    // the badge name, so "Badge Expired" matches a record named "EXPIRED"; the
                    // first matching record wins.
                    String badge = badge_name.replace("Badge ", "").toLowerCase();
                    if (arr[0].toLowerCase().equals(badge)) {
                        // Fields are parsed base 10 and masked to opaque like the preference
                        // colors; a field that isn't a decimal number throws NumberFormatException
                        // out of this method.
                        backColor = Color.parseColor(String.format("#%06X", Long.parseLong(arr[2]) & 0xffffff));
                        foreColor = Color.parseColor(String.format("#%06X", Long.parseLong(arr[1]) & 0xffffff));
                        color_found = true;
                        break;
                    }
                }
            }
        }

        // Reached both when no override list is stored and when no record names this badge.
        if(color_found == false)
        {
            backColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("invalid_back_color", 0xffc00000) & 0xffffff)));
            foreColor = Color.parseColor(String.format("#%06X", Long.valueOf(prefs.getLong("invalid_fore_color", 0xffffffff) & 0xffffff)));
        }
        return new ColorPair(foreColor, backColor);
    }

    public static ColorPair GetWarningColor(SharedPreferences prefs)
    {
        // These colors come from app resources resolved through the XPressEntry instance's
        // context, not from preferences.
        int backColor = ContextCompat.getColor(XPressEntry.getInstance (), R.color.black);
        int foreColor = ContextCompat.getColor(XPressEntry.getInstance (), R.color.Orange);
        return new ColorPair(backColor, foreColor);
    }

    public static ColorPair GetValidEnrollColor()
    {
        int backColor = Color.parseColor("#0000FF");
        int foreColor = Color.parseColor("#FFFFFF");
        return new ColorPair(foreColor, backColor);
    }

    public static ColorPair getMultiUserTemperatureColor() {
        int backColor = Color.parseColor("#D9D9D9");
        int foreColor = Color.parseColor("#000000");
        return new ColorPair(foreColor, backColor);
    }

    public static int getServerConnectedColor(SharedPreferences prefs) {
        // Zero is the not-set marker: an absent key or a stored 0 returns 0, a fully transparent
        // int, while any other value is made opaque the same way as in GetUnknownColor.
        long longColor = prefs.getLong("server_connected_color", 0);
        if (longColor == 0)
            return 0;
        else {
            int color = Color.parseColor(String.format("#%06X", Long.valueOf(longColor & 0xffffff)));
            return color;
        }
    }

    public static int getServerDisconnectedColor(SharedPreferences prefs) {
        long longColor = prefs.getLong("server_disconnected_color", 0);
        if (longColor == 0)
            return 0;
        else {
            int color = Color.parseColor(String.format("#%06X", Long.valueOf(longColor & 0xffffff)));
            return color;
        }
    }

    public static int getServerConnectionRetryColor(SharedPreferences prefs) {
        long longColor = prefs.getLong("server_connection_retry_color", 0);
        if (longColor == 0)
            return 0;
        else {
            int color = Color.parseColor(String.format("#%06X", Long.valueOf(longColor & 0xffffff)));
            return color;
        }
    }
}
