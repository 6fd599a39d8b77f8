/*
 * Keeps the server's ongoing notification alive while the activity is gone. onStartCommand posts
 * the notification in the foreground, and showNotification later replaces it under the same id to
 * name a connected client. m_instance tracks the live service from onCreate to onDestroy, and
 * onBind returns null, so binding is not offered.
 */
package com.syvetix.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.syvetix.Android80;
import com.syvetix.MyUtils;

// Foreground service that keeps the hotspot server alive while the activity is gone.
public class MyService extends Service
{
	public static MyService m_instance = null;
	static final int NOTIFICATION_ID = 1;

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The same NOTIFICATION_ID is used by showNotification, so later notify calls update this
		// foreground notification instead of adding a second one.
		startForeground(NOTIFICATION_ID, buildNotification(false, ""));
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		m_instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public void showNotification(boolean showBadge, String clientName)
	{
		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, buildNotification(showBadge, clientName));
	}

	private Notification buildNotification(boolean showBadge, String clientName)
	{
		// showBadge only takes effect on Android 8.0 and later, where it is passed to the channel
		// builder.
		Notification.Builder builder = MyUtils.isAndroid80() ? new Android80().builderWithChannel(showBadge) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_upload);
		builder.setContentTitle("SyveTix server");
		// An empty client name means no client is connected; otherwise the text reads "Connected:
		// " followed by the name.
		builder.setContentText(clientName.isEmpty() ? "Server is running" : "Connected: " + clientName);
		builder.setOngoing(true);
		return builder.build();
	}
}
