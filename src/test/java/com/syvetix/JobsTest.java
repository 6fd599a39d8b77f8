/*
 * Robolectric tests of the jobs the engine asks the platform to do: biometric prompts, alerts and
 * dialogs, preferences, HTTP fetches, opening links and exporting files, wake locks, network
 * facts, the LTE socket pool and main-thread runs. Each test launches MainActivity, calls through
 * MyUtils.m_platform or MyUtils, and idles the main looper where the work is posted. It then
 * checks the shadows or the recorded engine calls. HTTP results arrive on another thread, so that
 * test polls with waitFor instead.
 */
package com.syvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

public class JobsTest extends AppTestBase {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void biometricPromptReportsEachOutcome() {
        launch(null);
        // Each request is followed by idle so the prompt is up before the test drives the session.
        MyUtils.m_platform.platform_showAuthenticate("pay");
        idle();
        // A failed attempt reports "failed" while the session stays open, so a later success in
        // the same session reports an empty result.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(engine().contains("onAuthenticateResultNative(pay, failed)"));
        assertTrue(engine().contains("onAuthenticateResultNative(pay, )"));

        MyUtils.m_platform.platform_showAuthenticate("unlock");
        idle();
        // A user cancel is reported as "cancelled".
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        idle();
        assertTrue(engine().contains("onAuthenticateResultNative(unlock, cancelled)"));

        ShadowBiometricManager biometrics = Shadow.extract(app().getSystemService(BiometricManager.class));
        // When biometric authentication is unavailable, the request is answered with
        // "not_available".
        biometrics.setCanAuthenticate(false);
        MyUtils.m_platform.platform_showAuthenticate("none");
        idle();
        assertTrue(engine().contains("onAuthenticateResultNative(none, not_available)"));
    }

    @Test
    public void engineAlertsShowAndDialogInputReachesEngine() {
        launch(null);
        // An empty preference key gives a plain message dialog, while a key gives the custom
        // layout with a "don't show again" checkbox.
        MyUtils.m_platform.uiReleaseAlert("plain", "");
        idle();
        assertEquals("plain", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        MyUtils.m_platform.uiReleaseAlert("tip", "pref_tip");
        idle();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("tip", ((TextView) tip.findViewById(R.id.txtMessage)).getText().toString());
        ((CheckBox) tip.findViewById(R.id.chkNotShowAgain)).setChecked(true);
        // Ticking the box and pressing OK stores the key as true.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MyUtils.getBoolPref("pref_tip"));
        MyUtils.m_platform.uiReleaseAlert("tip", "pref_tip");
        idle();
        // The latest dialog is still the old one, so an alert whose key is stored opens no new
        // dialog.
        assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());

        // The arguments are title, body, button text, dialog id and the input to report. Pressing
        // the button sends onDlgInput with dlgId and input as a query string through
        // onJsCallbackNative.
        MyUtils.m_platform.uiReleaseAlertPlus("Title", "Body", "Go", "dlg1", "yes");
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(engine().contains("onJsCallbackNative(method=onDlgInput&dlgId=dlg1&input=yes)"));
    }

    @Test
    public void appAlertsShowOneAtATimeCancelOnPauseAndOpenLink() {
        MainActivity activity = launch(null);
        MyUtils.alert("first");
        // The second alert waits while the first is showing, so the first is the one on screen
        // after idle.
        MyUtils.alert("second");
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("first", shadowOf(first).getMessage().toString());
        // Pausing the activity cancels the alert that is showing.
        controller.pause();
        idle();
        assertFalse(first.isShowing());

        // A URL as the second argument makes the positive button open that URL with a view intent.
        MyUtils.alertPlus("update", "https://example.org/new", null, "Later");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.org/new", shadowOf(activity).getNextStartedActivity().getDataString());

        MyUtils.showToast("saved", false);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preferencesRoundTripAndEmptyOrZeroRemoves() {
        launch(null);
        Platform platform = MyUtils.m_platform;
        platform.setStringPref("name", "box");
        platform.setIntPref("count", 5);
        assertEquals("box", platform.getStringPref("name"));
        assertEquals(5, platform.getIntPref("count"));
        // An empty string and a zero remove the keys from the private "SyveTix" preferences
        // instead of storing them.
        platform.setStringPref("name", "");
        platform.setIntPref("count", 0);
        assertFalse(app().getSharedPreferences("SyveTix", Context.MODE_PRIVATE).contains("name"));
        assertFalse(app().getSharedPreferences("SyveTix", Context.MODE_PRIVATE).contains("count"));

        // Setting pref_is_server also updates MyUtils.m_isServer to match.
        MyUtils.setBoolPref("pref_is_server", true);
        assertTrue(MyUtils.m_isServer);
        MyUtils.setBoolPref("pref_is_server", false);
        assertFalse(MyUtils.m_isServer);
    }

    @Test
    public void urlResponseOrErrorReachesEngine() throws Exception {
        launch(null);
        // Port 0 makes the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ok=1".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MyUtils.m_platform.getUrlResponse("home", "http://localhost:" + server.getAddress().getPort() + "/q", 7);
            // The body comes back with the tag "home" and the request id 7.
            waitFor("platformOnUrlResponseNative(home, ok=1, 7)");
        } finally {
            server.stop(0);
        }
        int closedPort;
        // The socket is bound and then closed, which leaves a port with no listener, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        MyUtils.m_platform.getUrlResponse("home", "http://localhost:" + closedPort + "/q", 8);
        // On failure the engine receives "err=Internet error." in place of the body, with the same
        // id.
        waitFor("platformOnUrlResponseNative(home, err=Internet error., 8)");
    }

    @Test
    public void linkOpensAndFileExportsThroughProvider() throws Exception {
        MainActivity activity = launch(null);
        MyUtils.m_platform.platform_openUrl("https://example.org/");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());

        File log = new File(activity.getFilesDir(), "traffic.log");
        Files.write(log.toPath(), "log".getBytes());
        // The export goes through the FileProvider as a content URI under the files path, sent
        // with ACTION_SEND inside a chooser.
        MyUtils.m_platform.platform_exportFile("Traffic", log.getPath());
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.syvetix.fileprovider/files/traffic.log", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Exporting a file that does not exist starts no activity.
        MyUtils.m_platform.platform_exportFile("Traffic", new File(activity.getFilesDir(), "missing.log").getPath());
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wakeLocksReleaseOnlyWhenBothHoldersLetGo() {
        launch(null);
        Platform platform = MyUtils.m_platform;
        assertTrue(platform.android_wake_lock(true, "server"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Each holder name is tracked separately, and the shared lock stays held until both
        // "server" and "restarter" release it.
        platform.android_wake_lock(true, "restarter");
        platform.android_wake_lock(false, "server");
        assertTrue(lock.isHeld());
        platform.android_wake_lock(false, "restarter");
        assertFalse(lock.isHeld());

        // The screen lock is a separate wake lock that is acquired and released directly.
        platform.startScreenLock(true);
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld());
        platform.startScreenLock(false);
        assertFalse(screen.isHeld());

        // After the activity is destroyed, acquiring a wake lock returns false.
        controller.pause().stop().destroy();
        assertFalse(platform.android_wake_lock(true, "restarter"));
    }

    @Test
    public void networkFactsFollowTransportAndDhcp() {
        launch(null);
        Platform platform = MyUtils.m_platform;
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The active network's transport type decides both answers, so swapping cellular for VPN
        // flips isCellConnection and isVpnOn.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(platform.isCellConnection());
        assertFalse(platform.isVpnOn());
        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertFalse(platform.isCellConnection());
        assertTrue(platform.isVpnOn());

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = MyUtils.stringToIp("192.168.1.5");
        dhcp.netmask = MyUtils.stringToIp("255.255.255.0");
        shadowOf(MyUtils.getWifiManager()).setDhcpInfo(dhcp);
        assertEquals(0xC0A801FF, platform.platform_getBroadcastAddress());
        dhcp.ipAddress = 0;
        // An IP address of zero yields a broadcast address of zero.
        assertEquals(0, platform.platform_getBroadcastAddress());
    }

    @Test
    public void lteSocketsFillToFourAndRefillAfterHandout() {
        launch(null);
        Platform platform = MyUtils.m_platform;
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        Network cell = ShadowNetwork.newInstance(100);
        // Preparing registers a network callback; onAvailable then fills the pool to four sockets,
        // each bound to that network.
        platform.android_prepare_lte_sockets(true);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cell);
        assertEquals(4, platform.m_lte_sockets.size());
        assertEquals(4, shadowOf(cell).boundSocketCount());

        int openGuards = ShadowCloseGuard.getErrors().size();
        // Handing out one socket returns a positive descriptor, adds no close-guard report and
        // leaves three. One callback remains, and calling it again refills the pool to four.
        assertTrue(platform.android_create_lte_socket() > 0);
        assertEquals(openGuards, ShadowCloseGuard.getErrors().size());
        assertEquals(3, platform.m_lte_sockets.size());
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cell);
        assertEquals(4, platform.m_lte_sockets.size());
    }

    @Test
    public void runInMainThreadWaitsForUiThread() {
        launch(null);
        MyUtils.m_platform.platform_runInMainThread("refresh", "all");
        // runInMainThread posts the call, so the engine sees it only after idle.
        assertFalse(engine().contains("mainThreadRunNative(refresh, all)"));
        idle();
        assertTrue(engine().contains("mainThreadRunNative(refresh, all)"));
    }
}
