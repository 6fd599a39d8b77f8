/*
 * Connects a native library to the Android platform. Native code calls the instance methods here,
 * often from its own thread, to start or stop the foreground server service and the VPN, read
 * network and hotspot state, keep preferences, show UI and hold power locks; the native methods at
 * the end carry events and results back. Calls that touch services or UI are usually posted to
 * MyUtils.m_handler, while the rest run on the caller's thread. Shared state is the deque of
 * prepared cellular sockets, filled by android_prepare_lte_sockets and used by
 * android_create_lte_socket, and the three locks with their two holder flags.
 */
package com.syvetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.syvetix.client.MyVpnService;
import com.syvetix.server.MyService;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;

public class Platform
{
    /**
     * Unconnected UDP sockets bound to the cellular network, oldest at the head. The network
     * callback tops the deque up to PREPARED_LTE_SOCKS, and each android_create_lte_socket call
     * removes one.
     */
    Deque<DatagramSocket>           m_lte_sockets = new ArrayDeque<>();
    /**
     * The cellular request registered most recently; each prepare call replaces it and unregisters
     * the one before.
     */
    ConnectivityManager.NetworkCallback m_lte_callback = null;
    /**
     * Target deque size, which android_create_lte_socket asserts is exactly met before it takes a
     * socket.
     */
    static final int                PREPARED_LTE_SOCKS = 4;

    private WifiLock                m_wifiLock = null;
    private WakeLock                m_wakeLock = null;
    private WakeLock                m_screenLock = null;
    /**
     * Flags for the two lock holders; android_wake_lock releases the locks only once both are
     * false.
     */
    private boolean                 m_serverWake = false;
    private boolean                 m_restarterWake = false;

    static {
        // Runs when the class is initialized, so the native methods declared below can be linked
        // before any instance calls them.
        System.loadLibrary("native-lib");
    }

    public void platformInit()
    {
        // Hands the API level, version code, device name and file path kept in MyUtils to native
        // initialization.
        platformInitNative(MyUtils.getApiLevel(), MyUtils.m_versionCode, MyUtils.m_deviceName, MyUtils.m_filePath);
    }

    public int getMode()
    {
        return getModeNative();
    }

    public void onJsCallback(String cb)
    {
        onJsCallbackNative(cb);
    }

    // called by native thread
    void platform_onServerStarted(boolean isStart)
    {
        // On start the service is launched through the handler; on stop the started flag is stored
        // as 0 and the running service, if any, is asked to stop.
        if (isStart) {
            // We need to keep the server alive when activity is destoyed, so create and start a foreground service.
            MyUtils.m_handler.post(new Runnable() {
                @Override
                public void run() {
                    MyUtils.startService(MyService.class);
                } });
        } else {
            MyUtils.setIntPref("vpn_server_started", 0);
            if (MyService.m_instance != null) MyService.m_instance.stopSelf();  // schedule shutdown
        }
    }

    // called by native thread
    void platform_onClientConnected(final String    clientName)
    {
        // Posted to the handler so the notification is updated there, not on the native thread;
        // clientName is captured as a final copy.
        MyUtils.m_handler.post(new Runnable() {
            @Override
            public void run() {
                // The notification is only shown while the foreground service exists.
                if (MyService.m_instance == null) return;
                MyService.m_instance.showNotification(true, clientName);
            } });
    }

    // called by native thread
    void platformVpn_start(boolean newOn)
    {
        // Starting goes through the activity; stopping only happens when a VPN service instance
        // exists.
        if (newOn) MyUtils.m_activity.startVpn();
        else {
            if (MyVpnService.m_instance != null) {
                MyVpnService.m_instance.closeVpn("vpn done");
            }
        }
    }

    boolean platformVpn_isStarted()
    {
        // The VPN counts as started for as long as the service object exists.
        return MyVpnService.m_instance != null;
    }

    // called by native thread
    void platformVpn_onDataFromServer(byte[] data)
    {
        // Data that arrives while the VPN service is not started is dropped.
        if (MyVpnService.isStarted()) {
            MyVpnService.m_instance.writeToVpnClient(data);
        }
    }

    public int  platform_getBroadcastAddress()
    {
        int broadCast = 0, ipAddress;
        DhcpInfo dhcp = MyUtils.getWifiManager().getDhcpInfo();
        // Returns 0 when there is no DHCP info or no assigned address.
        if (dhcp == null || dhcp.ipAddress == 0) return broadCast;

        ipAddress = dhcp.ipAddress & dhcp.netmask;
        broadCast = ipAddress | (~dhcp.netmask);

        byte[] quads = new byte[4];
        // quads[k] takes byte k from the low end, so for 0xFF01A8C0 the quads are 192, 168, 1, 255
        // and the result is 0xC0A801FF, with the first octet now in the high byte.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadCast >> k * 8) & 0xFF);
        // reassemble with the byte order reversed
        return ((quads[0] & 0xFF) << 24) + ((quads[1] & 0xFF) << 16) + ((quads[2] & 0xFF) << 8) + (quads[3] & 0xFF);
    }

    // Cell connection is technically available, but OS usually choose WiFi over cell when both are available.
    // Here we try to create one from system, should always come from cell link.
    public void android_prepare_lte_sockets(boolean firstTime) {
        ConnectivityManager cm = (ConnectivityManager)MyUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        ConnectivityManager.NetworkCallback previous = m_lte_callback;
        // The callback is stored in m_lte_callback as it is registered, so the field always holds
        // the newest request. onAvailable is called asynchronously once a cellular network with
        // internet is available.
        cm.requestNetwork(builder.build(), m_lte_callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                try {
                    // Only the missing sockets are created, so after one removal a refill adds a
                    // single socket, and repeated onAvailable calls never grow the deque past the
                    // target.
                    while (m_lte_sockets.size() < PREPARED_LTE_SOCKS) {
                        // A null address leaves the socket unbound, so bindSocket can attach it to
                        // the cellular network before any local bind happens.
                        DatagramSocket socket = new DatagramSocket(null);
                        network.bindSocket(socket);
                        m_lte_sockets.add(socket);
                    }
                } catch (Exception e) {
                    // An exception stops the loop, so the deque can be left below the target size.
                    MyUtils.alert("Socket connect error:" + e.toString());
                }
            }
        });
        // The new request keeps the cellular network up, so the one before it is released.
        if (previous != null) cm.unregisterNetworkCallback(previous);
    }

    // Closes the oldest prepared cellular socket, returns the fd of the next one
    // and requests a replacement so the deque is refilled.
    public int android_create_lte_socket() {
        // Precondition: the deque is full. With 4 sockets, the head is closed and 3 remain. The
        // new head's descriptor is returned, and that socket is the one closed on the next call.
        MyUtils.assertion(m_lte_sockets.size() == PREPARED_LTE_SOCKS, "invalid deque size=" + m_lte_sockets.size());
        m_lte_sockets.remove().close();
        // getFirst only peeks, so the socket object stays in the deque and keeps its descriptor
        // open while the caller uses it.
        DatagramSocket netSock = m_lte_sockets.getFirst();
        int fd = 0;
        try {
            ParcelFileDescriptor fdObj = ParcelFileDescriptor.fromDatagramSocket(netSock);
            // On failure fd stays 0, which the caller receives as the result. Detached, so the
            // wrapper neither leaks nor closes the descriptor when it is collected.
            fd = fdObj.detachFd();
        } catch (Exception e) { }
        // Requests the network again so that its onAvailable call later refills the deque to the
        // target. The refill is asynchronous and is not done when this returns.
        android_prepare_lte_sockets(false);
        return fd;
    }


    public boolean isCellConnection()
    {
        ConnectivityManager cm = (ConnectivityManager)MyUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        boolean isOn = false;
        // Before API 23 the connected active network is checked by its legacy type; from API 23
        // on, by the transports of the active network. Both paths give false when there is no
        // active network.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                isOn = info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } else {
            Network nw = cm.getActiveNetwork();
            if (nw != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
                isOn = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        }
        return isOn;
    }

    public boolean isVpnOn()
    {
        // Active-network lookup needs API 23, so older versions always report no VPN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        ConnectivityManager cm = (ConnectivityManager)MyUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        boolean isOn = false;
        Network nw = cm.getActiveNetwork();
        if (nw != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(nw);
            isOn = nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        return isOn;
    }

    public int getHotspotIp(int vpnServer)  // return ip on hotspot adapter. like rndis for mobile, wlan for pc. Returns zero when more than one is found
    {
        int targetIp = 0;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface intf = interfaces.nextElement();
                // Skips interfaces that are down, point-to-point or loopback.
                if (!intf.isUp() || intf.isPointToPoint() || intf.isLoopback()) continue;
                String name = intf.getName();
                // Keeps only names containing "wl", "ap" or "rndis"; the next line then drops any
                // name with "p2p".
                if (!name.contains("wl") && !(name.contains("ap") || name.contains("rndis"))) continue;
                if (name.contains("p2p")) continue; // ignore WiFi-Direct

                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!(addr instanceof Inet4Address)) continue;
                    String str = addr.getHostAddress();
                    int addrInt = MyUtils.stringToIp(str);
                    if (addrInt != 0 && addrInt != vpnServer) {
                        if (targetIp != 0) return 0;
                        targetIp = addrInt;
                    }
                }
            }
        } catch (Exception e) {
        }
        // If enumeration throws, whatever was found before the exception is returned.
        return targetIp;
    }

    // Called by native thread
    public String getCarrierName()
    {
        // Stays empty when there is no context, no telephony service, or an exception.
        String carrierName = "";
        try {
            Context context = MyUtils.getContext();
            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) carrierName = tm.getNetworkOperatorName();
            }
        } catch (Exception e) {
        }
        return carrierName;
    }

    public String getModel()
    {
        String ret = "";
        try {
            // Gives a "manufacturer|model" pair.
            ret = Build.MANUFACTURER + "|" + Build.MODEL;
        } catch (Exception e) {}
        return ret;
    }

    public String getHotspotInfo(int vpnServer)  // for webui display
    {
        String result = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface intf = interfaces.nextElement();
                // Unlike getHotspotIp, there is no filter on the interface name or type here
                // beyond skipping down and "p2p" interfaces; addresses are picked by their prefix
                // instead.
                if (!intf.isUp()) continue;

                String name = intf.getName();
                Enumeration<InetAddress> addrs = intf.getInetAddresses();
                while (addrs.hasMoreElements())
                {
                    InetAddress addr = addrs.nextElement();
                    if (!(addr instanceof Inet4Address)) continue;
                    String str = addr.getHostAddress();
                    if (str == null) continue;
                    if (!str.startsWith("192.168.") && !str.startsWith("172.20.")) continue;
                    if (name.contains("p2p")) continue;

                    int ipInt = MyUtils.stringToIp(str);
                    // The VPN server's own address is left out of the display.
                    if (ipInt == vpnServer) continue;
                    // Drops the first two numbers and keeps the last two, so "172.20.10.5" gives
                    // "10.5". Entries are concatenated with no separator.
                    str = str.substring(str.indexOf('.', 4) + 1);
                    // An example entry is "wlan0=43.1", and the next entry follows it directly.
                    result += name + "=" + str;
                }
            }
        } catch (Exception e) { }
        return result;
    }

    // call by native thread
    public void platform_runInMainThread(final String op, final String para)
    {
        // Forwards the operation and its parameter back to native code from the handler's thread.
        MyUtils.m_handler.post(new Runnable() {
            @Override
            public void run() {
                mainThreadRunNative(op, para);
            } });
    }

    // Called by native thread
    public void platform_openUrl(final String url)
    {
        MyUtils.m_handler.post(new Runnable() {
            @Override
            public void run() {
                // If the activity is gone by the time the runnable runs, the URL is dropped.
                if (MyUtils.m_activity != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MyUtils.m_activity.startActivity(intent);
                }
            } });
    }

    // Called by native thread
    public String getStringPref(String key)
    {
        Context context = MyUtils.getContext();
        if (context == null) return "";
        // All preferences share the private "SyveTix" file; a missing key reads as "".
        SharedPreferences pref = context.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    // Called by native thread. An empty value removes the key.
    public void setStringPref(String key, String value)
    {
        Context context = MyUtils.getContext();
        if (context == null) return;
        // A null value is treated as empty, so it removes the key.
        if (value == null) value = "";
        SharedPreferences pref = context.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if (value.isEmpty()) edit.remove(key);
        else edit.putString(key, value);
        // commit writes the change synchronously on the calling thread; its result is ignored.
        edit.commit();
    }

    // Called by native thread
    public int getIntPref(String key)
    {
        Context context = MyUtils.getContext();
        if (context == null) return 0;
        SharedPreferences pref = context.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
        // A missing key and a stored 0 both read as 0, which matches setIntPref removing zeros.
        return pref.getInt(key, 0);
    }

    public void getUrlResponse(final String urlPage, final String url, final int urlReq)
    {
        // Each request gets its own thread. The response is handed to native code on that thread,
        // with urlPage and urlReq passed back unchanged so the caller can match it to the request.
        new Thread() {
            public void run() {
                String httpResponse = MyUtils.getSslUrl(url);
                platformOnUrlResponseNative(urlPage, httpResponse, urlReq);
            }
        }.start();
    }

    // Called by native thread. A zero value removes the key.
    public void setIntPref(String key, int value)
    {
        Context context = MyUtils.getContext();
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences("SyveTix", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if (value == 0) edit.remove(key);
        else edit.putInt(key, value);
        edit.commit();
    }

    // Called by native thread.
    public void uiCallJS(String js) {
        // Runs on the calling thread rather than being posted, and does nothing without an
        // activity.
        if (MyUtils.m_activity != null) MyUtils.m_activity.callJs(js);
    }

    // call by native thread
    public void platform_showAuthenticate(final String reason)
    {
        MyUtils.m_handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the authentication UI is shown from the handler's thread.
                MyUtils.m_activity.showAuthenticate(reason);
            } });
    }

    // call by native thread
    public void platform_exportFile(final String title, final String path)
    {
        MyUtils.m_handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_SEND);
                File file = new File(path);
                // If the path does not exist, nothing is shared.
                if (file.exists()) {
                    intent.setType("text/plain");

                    // The file is exposed as a content URI under this authority, so the receiving
                    // app reads it through the granted URI, not through a file path.
                    Uri uri = FileProvider.getUriForFile(MyUtils.m_activity, "com.syvetix.fileprovider", file);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, "SyveTix traffic log file attached");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // let the receiving app read the file

                    // The chooser lets the user pick the receiving app, with the title as its
                    // prompt.
                    MyUtils.m_activity.startActivity(Intent.createChooser(intent, title));
                }

            } });
    }

    // Called by native thread.
    public void uiReleaseAlert(String message, String settingForIgnore)
    {
        if (MyUtils.m_activity != null)
        {
            // An empty settingForIgnore gives a plain alert; otherwise the key is passed on so the
            // alert can offer not to be shown again.
            if (settingForIgnore.isEmpty()) MyUtils.m_activity.showAlert(message);
            else MyUtils.m_activity.showAlertWithNotShowAgain(message, settingForIgnore);
        }
    }

    // Called by native thread.
    public void uiReleaseAlertPlus(String title, String message, String btnText, String dlgId, String dlgParam)
    {
        if (MyUtils.m_activity != null)
            MyUtils.m_activity.showAlertPlus(title, message, btnText, dlgId, dlgParam);
    }

    // Return false when app is destroyed
    public boolean android_wake_lock(boolean aquire, String from)
    {
        // "restarter" is one holder, and any other caller string counts as the server holder.
        boolean isRestart = from.equals("restarter");
        // A restarter call made while no activity exists returns false and changes no flag or
        // lock.
        if (isRestart && MyUtils.m_activity == null) return false;

        if (aquire)
        {
            if (isRestart) m_restarterWake = true;
            else m_serverWake = true;
            // m_wakeLock marks whether the whole lock set exists, so a second holder's acquire
            // only sets its own flag.
            if (m_wakeLock == null)
            {
                m_wifiLock = MyUtils.getWifiManager().createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SyveTix_WifiLock");
                m_wifiLock.acquire();
                PowerManager pm = (PowerManager) MyUtils.getContext().getSystemService(Context.POWER_SERVICE);
                m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyveTix::WakelockTag");
                m_wakeLock.acquire();
                // The screen dim lock is taken only when the keep-active preference is set at
                // first acquire. Changing the preference later has no effect until the locks are
                // re-created. A screen lock that startScreenLock already holds is kept as it is.
                if (MyUtils.getIntPref("pref_svr_keep_active") > 0) startScreenLock(true);
            }
        }
        else
        {
            // Example: if both holders acquired and the server now releases, the restarter flag is
            // still true and all locks stay. When the restarter releases after that, the Wi-Fi,
            // wake and screen locks are all released.
            if (isRestart) m_restarterWake = false;
            else m_serverWake = false;
            if (!m_restarterWake && !m_serverWake &&  m_wakeLock != null)  // release only when neither holder needs it
            {
                if (m_wifiLock != null) {
                    if (m_wifiLock.isHeld()) m_wifiLock.release();
                    m_wifiLock = null;
                }
                if (m_wakeLock != null) {
                    if (m_wakeLock.isHeld()) m_wakeLock.release();
                    m_wakeLock = null;
                }
                if (m_screenLock != null) {
                    if (m_screenLock.isHeld()) m_screenLock.release();
                    m_screenLock = null;
                }
            }
        }
        return true;
    }

    public void startScreenLock(boolean aquire) {
        PowerManager pm = (PowerManager) MyUtils.getContext().getSystemService(Context.POWER_SERVICE);
        // Acquiring while a screen lock is already held does nothing; releasing when there is none
        // does nothing.
        if (aquire && m_screenLock == null) {
            // A dim screen lock keeps the screen on at low brightness while it is held.
            m_screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SyveTix::Screenlock");
            m_screenLock.acquire();
         } else if (!aquire) {
            if (m_screenLock != null) {
                if (m_screenLock.isHeld()) m_screenLock.release();
                m_screenLock = null;
            }
        }
    }

    public void outputDebug(String str)
    {
        // Every message is written at debug level under the "SyveTix" tag.
        Log.d("SyveTix", str);
    }

    // native functions below

    public native void mainThreadRunNative(String op, String para);

    public native void platformInitNative(int apiVersion, int versionCode, String deviceName, String filePath);

    public native boolean platformVpnOnDataFromMachineNative(byte[] bytes, int dataLen);

    public native void platformVpnOnStartResultNative(String result);

    public native void platformVpnOnStoppedNative();

    public native void platformOnUrlResponseNative(String urlPage, String data, int urlReq);

    public native void onJsCallbackNative(String cb);
    public native void onNotificationNative(String pairId);
    public native void onAuthenticateResultNative(String reason, String result);

    public native void setInstanceIdNative(String instanceId);
    public native int getModeNative();
}
