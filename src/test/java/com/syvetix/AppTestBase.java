/*
 * Shared base for the Robolectric tests. Before each test it resets the static fields of MyUtils,
 * MainActivity and both services so that no state carries from one test to the next. launch starts
 * MainActivity with a launcher intent and drains the main looper. engine() reads back the engine
 * calls recorded as log messages under the app's tag, and waitFor polls them for calls made on
 * other threads.
 */
package com.syvetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvetix.client.MyVpnService;
import com.syvetix.server.MyService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and reads what the engine stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * This field is static so tests can pause or destroy the last launched activity; each launch
     * replaces it.
     */
    static ActivityController<MainActivity> controller;

    @Before
    public void resetStaticState() {
        // These static fields outlive a test within one JVM, so they must return to their initial
        // values before every test.
        MyUtils.m_appContext = null;
        MyUtils.m_versionCode = 0;
        MyUtils.m_activity = null;
        MyUtils.m_platform = null;
        MyUtils.m_pendingAlert = null;
        MyUtils.m_instanceId = "";
        MainActivity.m_pendingAlert = null;
        MyService.m_instance = null;
        MyVpnService.m_instance = null;
    }

    static MainActivity launch(String pairId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (pairId != null) intent.putExtra("pairId", pairId);
        // setup() drives create, start, resume and visible, and idle then runs the work posted
        // during startup.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a call that the engine receives on another thread. */
    static void waitFor(String call) throws InterruptedException {
        // The loop polls up to 500 times at 10 ms, about five seconds; on timeout the assert
        // prints every recorded call.
        for (int i = 0; i < 500 && !engine().contains(call); i++) Thread.sleep(10);
        assertTrue(engine().toString(), engine().contains(call));
    }

    /** The calls the engine stand-in reported, in order. */
    static List<String> engine() {
        List<String> calls = new ArrayList<>();
        // Each engine call is one log message in the order it was logged, so tests match exact
        // call strings.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyveTix")) calls.add(item.msg);
        return calls;
    }
}
