package com.syvetix.server;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.syvetix.MyUtils;

/**
 * Receives push tokens and passes them to the engine once the page exists.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onNewToken(String token)
	{
		// Stored even when no activity is running, so onViewCreated can deliver it later.
		MyUtils.m_instanceId = token;
		// Before the view exists, MainActivity.onCreate hands the token on through onViewCreated.
		if (MyUtils.m_activity != null && MyUtils.m_activity.m_webView != null) onViewCreated();
	}

	// Called by MainActivity once its view exists.
	public static void onViewCreated()
	{
		// An empty id means no token has arrived yet.
		if (MyUtils.m_platform != null && !MyUtils.m_instanceId.isEmpty())
		{
			MyUtils.m_platform.setInstanceIdNative(MyUtils.m_instanceId);
		}
	}
}
