/*
 * Hosts one WebView that loads offline.html from the app's assets, wiring in ExternalLinkClient
 * for navigation, DownloadHandler for downloads and BridgeChromeClient for the page's native
 * requests. The static resumed flag is set in onResume and cleared in onPause, and polling threads
 * read it to decide whether to poll. Pausing also starts background polling. Permission and
 * activity results are routed to the chrome client's parked callbacks by request code: 1001 for
 * location, 1003 for the image chooser.
 */
package com.braratra.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.webbridge.BridgeChromeClient;
import app.webbridge.DownloadHandler;
import app.webbridge.ExternalLinkClient;

public class MainActivity extends Activity {
    /**
     * Volatile because PollingTask threads read it while the main thread writes it.
     */
    public static volatile boolean resumed = false;
    public static final int NONE = 0;
    public WebView webView;
    public BridgeChromeClient chromeClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The 1003 code is shared with the permission request, but only this activity result
        // carries the picked files.
        if (requestCode == 1003 && this.chromeClient != null) {
            ValueCallback cb = this.chromeClient.fileCallback;
            if (cb != null) {
                // Both fields are cleared before the callback runs, leaving the client ready for
                // the next chooser. parseResult yields null for a cancelled pick.
                this.chromeClient.fileCallback = null;
                this.chromeClient.fileIntent = null;
                cb.onReceiveValue(android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back steps through page history first; the activity closes only when no history remains.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView web = findViewById(R.id.webview);
        this.webView = web;
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        web.setWebViewClient(new ExternalLinkClient());
        web.setDownloadListener(new DownloadHandler(this));
        BridgeChromeClient chrome = new BridgeChromeClient(this);
        this.chromeClient = chrome;
        web.setWebChromeClient(chrome);
        web.loadUrl("file:///android_asset/offline.html");
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        BridgeChromeClient.startPolling(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            BridgeChromeClient client = this.chromeClient;
            if (client != null && client.geoCallback != null) {
                // With no stored origin, the callback is dropped without being invoked.
                if (client.geoOrigin != null) {
                    // Rechecks the actual grant state rather than grantResults, so either fine or
                    // coarse location counts.
                    boolean granted = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                                     checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                    client.geoCallback.invoke(client.geoOrigin, granted, false);
                }
                client.geoCallback = null;
                client.geoOrigin = null;
            }
        } else if (requestCode == 1003) {
            BridgeChromeClient client = this.chromeClient;
            if (client != null && client.fileCallback != null) {
                boolean granted = false;
                // A non-null fileIntent means a chooser is waiting on this permission. Without
                // one, granted stays false and the callback is answered with null.
                if (client.fileIntent != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        granted = checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            granted = checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                        }
                    } else {
                        granted = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == android.content.pm.PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (granted) {
                    // Open the chooser that was held back while the permission was requested.
                    Intent retry = client.fileIntent;
                    client.fileIntent = null;
                    // Uses the same code 1003, so onActivityResult delivers the pick.
                    startActivityForResult(retry, 1003);
                } else {
                    client.fileCallback.onReceiveValue(null);
                    client.fileCallback = null;
                    client.fileIntent = null;
                    if (this.webView != null) {
                        // Tells the page that the pick failed for lack of permission, after the
                        // callback has received null.
                        this.webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('pistis_media_permission_denied'))");
                    }
                }
            }
        }
        // Sent for every request code, including 1002 and 1004, so pages that asked through req_*
        // messages can recheck with has_* prompts.
        if (this.webView != null) {
            this.webView.loadUrl("javascript:window.dispatchEvent(new CustomEvent('pistis_native_permissions_changed'))");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This stops a running poll loop at its next check and makes job runs skip polling.
        resumed = true;
    }
}
