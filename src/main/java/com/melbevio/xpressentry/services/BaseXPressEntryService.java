/*
 * Base class for the app's services. On Android O and later, onCreate registers a silent
 * notification channel and promotes the service to the foreground with an ongoing,
 * minimum-priority notification. Subclasses must call super.onCreate() to get this; below O it
 * does nothing.
 */
package com.melbevio.xpressentry.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melbevio.xpressentry.R;

public abstract class BaseXPressEntryService extends Service {
    public String sNotificationTitle;
    /**
     * Set to 100 only on Android O and later; it stays 0 on older versions, where no foreground
     * notification is posted.
     */
    public int notificationID;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This check is always true inside this branch, so the channel is always created here
            // and its id is "XPressEntry".
            String notificationChannelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel(notificationManager) : "";

            Notification notification = new NotificationCompat.Builder(this, notificationChannelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.xpetestlogo)
                    .setContentTitle("XPressEntryService")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            notificationID = 100;
            startForeground(notificationID, notification);
        }
    }

    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelID = "XPressEntry";
        String channelName = "XPressEntry Service";

        NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_MIN);
        // Importance is lowered to NONE before the channel is registered, so registration uses
        // NONE rather than the MIN passed to the constructor.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelID;
    }
}
