/*
 * Checks MainActivity's WebView setup under Robolectric: the asset page it loads with JavaScript
 * on, the SSQApp bridge, the flag injected when a page finishes, and how the back key walks
 * WebView history before finishing the activity.
 */
package com.example.ssq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fields are rebuilt for each test method, so every test starts with a fresh activity, its
     * WebView and that view's shadow.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = (WebView) shadowOf(activity).getContentView();
    private final ShadowWebView shadow = shadowOf(webView);

    @Test
    public void startLoadsThePageFromTheAppsAssets() throws Exception {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void pageCanTellItRunsInTheApp() {
        assertTrue(((MainActivity.AppBridge) shadow.getJavascriptInterface("SSQApp")).isApp());
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        // Finishing a page makes the client load a javascript: URL that sets the flag inside the
        // page.
        assertEquals("javascript:window.__SSQ_APP__=true;", shadow.getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        shadow.pushEntryToHistory("file:///android_asset/index.html");
        shadow.pushEntryToHistory("https://ssq.proxy.local/api/ssq/latest?n=300");
        // With two history entries, the first press goes back instead of leaving.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The shadow has already moved back to the first entry, so nothing remains behind it and
        // this press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
