/*
 * Checks the activity's startup wiring, back handling and download hand-off, building a fresh
 * activity for each test. Startup must give the layout's WebView JavaScript and DOM storage,
 * install the link and chrome clients and load the bundled offline page. Back must step through
 * history before leaving, and page downloads must reach DownloadManager.
 */
package com.braratra.myapplication;

import android.app.DownloadManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import app.webbridge.BridgeChromeClient;
import app.webbridge.ExternalLinkClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startLoadsTheShippedOfflinePageInTheLayoutsWebView() throws Exception {
        ShadowWebView web = shadowOf(activity.webView);
        assertSame(activity.findViewById(R.id.webview), activity.webView);
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(web.getWebViewClient() instanceof ExternalLinkClient);
        assertTrue(web.getWebChromeClient() instanceof BridgeChromeClient);
        assertEquals("file:///android_asset/offline.html", web.getLastLoadedUrl());
        // Opening the asset throws if offline.html is not packaged, so the loaded URL is known to
        // exist.
        activity.getAssets().open("offline.html").close();
    }

    @Test
    public void backGoesBackInHistoryOrLeaves() {
        // Back steps through WebView history while there is any, and finishes the activity only
        // when there is none.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadIsHandedToDownloadManager() {
        String url = "https://tienda.example/facturas?id=7";
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(
            url, "Navegador", "attachment; filename=\"factura.pdf\"", "application/pdf", 1234);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals(url, request.getUri().toString());
        // The destination is a file URI under the public Downloads folder, whose last segment is
        // the guessed name.
        assertEquals("factura.pdf", request.getDestination().getLastPathSegment());
        assertEquals("application/pdf", request.getMimeType());
    }
}
