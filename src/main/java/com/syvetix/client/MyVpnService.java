package com.syvetix.client;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.syvetix.Android80;
import com.syvetix.MyUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;

// Foreground VPN service: the tunnel's packets go to the engine, the engine's come back through
// writeToVpnClient.
public class MyVpnService extends VpnService
{
	/**
	 * Set in onStartCommand and cleared in stop(); isStarted and outside callers reach the running
	 * service through it.
	 */
	public static MyVpnService m_instance = null;
	static final int NOTIFICATION_ID = 2;

	private ParcelFileDescriptor m_tunnel = null;
	private FileOutputStream m_out = null;
	/**
	 * This field is volatile because closeVpn clears it from another thread. The reader loops only
	 * while this field still refers to its own thread, so clearing or replacing it ends the old
	 * loop once its current read returns.
	 */
	private volatile Thread m_reader = null;

	public static boolean isStarted()
	{
		// This is true only between a successful establish and closeVpn, because a failed
		// establish leaves m_tunnel null.
		return m_instance != null && m_instance.m_tunnel != null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		m_instance = this;
		// On Android 8.0 and later the builder comes from Android80 with a notification channel.
		Notification.Builder builder = MyUtils.isAndroid80() ? new Android80().builderWithChannel(false) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_lock_lock);
		builder.setContentTitle("SyveTix VPN");
		builder.setContentText("VPN client is running");
		builder.setOngoing(true);
		// The service enters the foreground before the tunnel is built, so the failure path's
		// stop() has to remove it again.
		startForeground(NOTIFICATION_ID, builder.build());

		// This default covers establish returning null without throwing; an exception replaces it
		// with its own text.
		String error = "VPN interface not established.";
		try
		{
			Builder vpn = new Builder();
			vpn.setSession("SyveTix");
			vpn.addAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}), 32);
			vpn.addRoute(InetAddress.getByAddress(new byte[4]), 0);
			m_tunnel = vpn.establish();
		}
		catch (Exception e)
		{
			error = e.toString();
		}
		// A null tunnel here covers both a thrown exception and establish returning null.
		if (m_tunnel == null)
		{
			MyUtils.m_platform.platformVpnOnStartResultNative("Fail to start VPN client. " + error);
			stop();
			return START_NOT_STICKY;
		}

		m_out = new FileOutputStream(m_tunnel.getFileDescriptor());
		final FileInputStream in = new FileInputStream(m_tunnel.getFileDescriptor());
		// An empty string tells the platform the start succeeded; failures carry the "Fail to
		// start VPN client." prefix.
		MyUtils.m_platform.platformVpnOnStartResultNative("");
		m_reader = new Thread()
		{
			public void run()
			{
				// Each read fills at most 32767 bytes, and only the first len bytes are passed on.
				byte[] buffer = new byte[32767];
				try
				{
					while (m_reader == this)
					{
						int len = in.read(buffer);
						// A read of zero or fewer bytes sleeps 10 ms before looping again, so the
						// thread does not spin.
						if (len > 0) MyUtils.m_platform.platformVpnOnDataFromMachineNative(buffer, len);
						else Thread.sleep(10);
					}
				}
				catch (Exception e) { }
			}
		};
		m_reader.start();
		// START_STICKY asks the system to recreate the service if it is killed; the failure path
		// returns START_NOT_STICKY instead.
		return START_STICKY;
	}

	// called by native thread
	public void writeToVpnClient(byte[] data)
	{
		try
		{
			// Each call writes the whole array to the tunnel as one packet; a failure is only
			// traced.
			m_out.write(data);
		}
		catch (Exception e)
		{
			MyUtils.trace("VPN write failed: " + e);
		}
	}

	public void closeVpn(String reason)
	{
		MyUtils.trace("closeVpn: " + reason);
		// Clearing the reader reference first makes the reader's loop test fail after its current
		// read.
		m_reader = null;
		try
		{
			m_tunnel.close();
		}
		catch (Exception e) { }
		m_tunnel = null;
		// stop() clears m_instance before the platform is told the VPN has stopped, so isStarted
		// is already false by then.
		stop();
		MyUtils.m_platform.platformVpnOnStoppedNative();
	}

	@Override
	public void onRevoke()
	{
		// When the system revokes consent, the service goes through the same teardown as an
		// explicit close.
		closeVpn("vpn revoked");
	}

	private void stop()
	{
		stopForeground(true);
		stopSelf();
		m_instance = null;
	}
}
