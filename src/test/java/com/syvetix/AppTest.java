/*
 * Robolectric tests of MainActivity's startup and of its bridges between the page and the engine.
 * A launch must send the engine's init call first, load main.html and register the "external"
 * JavaScript interface. Page messages and engine script calls arrive only after the main looper
 * idles. A notification pairId is forwarded only when it is present and non-empty.
 */
package com.syvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class AppTest extends AppTestBase {
    @Test
    public void startInitsEngineAndLoadsPageInPortrait() {
        MainActivity activity = launch(null);
        // The first recorded call must be init with this fixed prefix; the call text doubles as
        // the failure message.
        assertTrue(engine().get(0), engine().get(0).startsWith("platformInitNative(35, 1851, "));
        ShadowWebView web = shadowOf(activity.m_webView);
        assertEquals("file:///android_asset/html/main.html", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("external") instanceof MainActivity.JsCallback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void tabletIsNotHeldInPortrait() {
        // The sw600dp qualifier makes the screen tablet-sized, and for that size no orientation is
        // requested.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch(null).getRequestedOrientation());
    }

    @Test
    public void pageMessageReachesEngineOnUiThread() {
        MainActivity activity = launch(null);
        Object external = shadowOf(activity.m_webView).getJavascriptInterface("external");
        ((MainActivity.JsCallback) external).postMessage("method=ping");
        // Before idle the message has not reached the engine, because postMessage queues the work
        // on the main looper.
        assertFalse(engine().contains("onJsCallbackNative(method=ping)"));
        idle();
        assertTrue(engine().contains("onJsCallbackNative(method=ping)"));
    }

    @Test
    public void engineScriptReachesWebView() {
        MainActivity activity = launch(null);
        MyUtils.m_platform.uiCallJS("show(1)");
        idle();
        // uiCallJS evaluates the script in the WebView only after the looper runs.
        assertEquals("show(1)", shadowOf(activity.m_webView).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationPairIdReachesEngine() {
        MainActivity activity = launch("42");
        assertTrue(engine().contains("onNotificationNative(42)"));
        activity.onNewIntent(new Intent().putExtra("pairId", "7"));
        assertTrue(engine().contains("onNotificationNative(7)"));
        // An intent without pairId and one with an empty pairId both add nothing, so the count
        // stays at two, for 42 and 7.
        activity.onNewIntent(new Intent());
        activity.onNewIntent(new Intent().putExtra("pairId", ""));
        assertEquals(2, engine().stream().filter(c -> c.startsWith("onNotificationNative")).count());
    }
}
