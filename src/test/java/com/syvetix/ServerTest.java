/*
 * Robolectric tests of the server side. Starting the server launches MyService, which runs in the
 * foreground with the text "Server is running". A connected client changes the text of
 * notification 1, and stopping clears vpn_server_started and stops the service. The tests also
 * check that a messaging token reaches the engine at once when the view exists, or at launch when
 * it arrives earlier.
 */
package com.syvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syvetix.server.MyFirebaseMessagingService;
import com.syvetix.server.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ServerTest extends AppTestBase {
    private static String text(Notification notification) {
        // This reads the text extra that setContentText stores in the built notification.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void serverRunsInForegroundShowsClientAndStops() {
        launch(null);
        MyUtils.m_platform.platform_onServerStarted(true);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test builds MyService from
        // the recorded intent and drives create and startCommand.
        ServiceController<MyService> server = Robolectric.buildService(MyService.class, started).create().startCommand(0, 0);
        assertEquals("Server is running", text(shadowOf(server.get()).getLastForegroundNotification()));

        MyUtils.m_platform.platform_onClientConnected("Pixel");
        idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is MyService.NOTIFICATION_ID, so the client name replaces the foreground
        // notification's text.
        assertEquals("Connected: Pixel", text(shadowOf(manager).getNotification(1)));

        MyUtils.setIntPref("vpn_server_started", 1);
        MyUtils.m_platform.platform_onServerStarted(false);
        // Stopping the server resets the stored flag to 0.
        assertEquals(0, MyUtils.getIntPref("vpn_server_started"));
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
        server.destroy();
        // onDestroy clears the static instance after the service stops itself.
        assertNull(MyService.m_instance);
    }

    @Test
    public void tokenReachesEngineWhileAppRuns() {
        launch(null);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token1");
        assertTrue(engine().contains("setInstanceIdNative(token1)"));
    }

    @Test
    public void tokenBeforeViewReachesEngineOnceViewExists() {
        // Before launch there is no activity or view, so the token is only stored, and the launch
        // then hands it to the engine.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token0");
        assertFalse(engine().contains("setInstanceIdNative(token0)"));
        launch(null);
        assertTrue(engine().contains("setInstanceIdNative(token0)"));
    }
}
