package com.syvetix;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/**
 * The start: launches MainActivity as the device's launcher does, optionally with a
 * notification's pairId (-DpairId=...) and a message posted by the page (-Dmessage=...),
 * then prints the page the WebView loaded and what the engine received.
 */
public class Launch extends AppTestBase {
    @Test
    public void start() {
        // With no -DpairId property, null gives a plain launcher start.
        MainActivity activity = launch(System.getProperty("pairId"));
        String message = System.getProperty("message");
        if (message != null) {
            Object external = shadowOf(activity.m_webView).getJavascriptInterface("external");
            ((MainActivity.JsCallback) external).postMessage(message);
            idle();
        }
        // Prints only and asserts nothing; the output shows what a start produced.
        System.out.println("page: " + shadowOf(activity.m_webView).getLastLoadedUrl());
        for (String call : engine()) System.out.println("engine: " + call);
    }
}
