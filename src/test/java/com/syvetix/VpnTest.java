/*
 * Robolectric tests of VPN client start-up and traffic. Consent is requested with ACT_VPN_APPROVE,
 * and a refusal reports an error without starting any service. Earlier approval starts
 * MyVpnService directly. An established tunnel forwards what it reads to the engine, and it
 * carries data written from the server until the VPN is stopped.
 */
package com.syvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.syvetix.client.MyVpnService;
import com.syvetix.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class VpnTest extends AppTestBase {
    private static Intent startedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static void consent(MainActivity activity, int result) {
        // When consent is needed, the platform asks for it through an activity for result, and
        // this helper answers that request with the given result code.
        MyUtils.m_platform.platformVpn_start(true);
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACT_VPN_APPROVE, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, result, null);
    }

    @Test
    public void refusedConsentReportsError() {
        consent(launch(null), Activity.RESULT_CANCELED);
        assertTrue(engine().contains("platformVpnOnStartResultNative(Fail to start VPN client. VPN not approved on device.)"));
        assertNull(startedService());
    }

    @Test
    public void alreadyApprovedStartsServiceWithoutAsking() {
        // A null prepare result means consent was already given, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = launch(null);
        MyUtils.m_platform.platformVpn_start(true);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(MyVpnService.class.getName(), startedService().getComponent().getClassName());
    }

    @Test
    public void tunnelCarriesPacketsBothWaysUntilClosed() throws Exception {
        MainActivity activity = launch(null);
        File tun = ShadowVpnServiceBuilder.tunFile();
        // Twenty bytes already in the tunnel file become the first packet the reader forwards,
        // reported with its length of 20.
        Files.write(tun.toPath(), new byte[20]);
        consent(activity, Activity.RESULT_OK);
        // The test builds the service by hand from the recorded start intent, then drives create
        // and startCommand.
        MyVpnService service = Robolectric.buildService(MyVpnService.class, startedService()).create().startCommand(0, 0).get();
        assertTrue(engine().contains("platformVpnOnStartResultNative()"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The reader runs on its own thread, so the test polls with waitFor instead of idling.
        waitFor("platformVpnOnDataFromMachineNative(20)");

        MyUtils.m_platform.platformVpn_onDataFromServer(new byte[] {1, 2, 3});
        assertTrue(MyUtils.m_platform.platformVpn_isStarted());
        // Stopping closes the VPN: the engine receives the stop call, isStarted turns false and
        // the service stops itself.
        MyUtils.m_platform.platformVpn_start(false);
        assertTrue(engine().contains("platformVpnOnStoppedNative()"));
        assertFalse(MyUtils.m_platform.platformVpn_isStarted());
        assertTrue(shadowOf(service).isStoppedBySelf());
        byte[] written = Files.readAllBytes(tun.toPath());
        // Bytes from the server are appended after the original 20, so only the tail of the file
        // is compared.
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(written, 20, written.length));
    }
}
