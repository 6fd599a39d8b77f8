/*
 * Sets up the notification channel and starts foreground services on Android 8 and later.
 * builderWithChannel registers the channel before handing back a Notification.Builder bound to the
 * same CHANNEL_ID, so notifications built from it post into that channel.
 */
package com.syvetix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

public class Android80 {
    private static String CHANNEL_ID = "PdaNet";

    private void createNotificationChannel(boolean showBadge) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            "PdaNet",
            NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("PdaNet Notification Channel");
        channel.setShowBadge(showBadge);

        NotificationManager manager = MyUtils.getContext().getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    public Notification.Builder builderWithChannel(boolean showBadge) {
        createNotificationChannel(showBadge);
        return new Notification.Builder(MyUtils.getContext(), CHANNEL_ID);
    }

    public void startForegroundService(Intent intent) {
        try {
            MyUtils.getContext().startForegroundService(intent);
        } catch (Exception ex) {
            MyUtils.alert("Fail to start service");
        }
    }
}
