/*
 * Drives the activity's WebChromeClient under Robolectric through the JavaScript prompt bridge,
 * geolocation prompts and the file chooser. It checks which permissions are requested and with
 * which codes, what reaches the page and what the system services record. Each test sends prompts
 * whose message names a pistis: command and whose value carries its argument, then answers
 * permission dialogs by calling onRequestPermissionsResult. The two shadows registered in @Config
 * supply parseResult and record every loadUrl, so events pushed to the page can be read back in
 * order.
 */
package app.webbridge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.braratra.myapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeChromeClientTest.ShadowFileChooserParams.class, BridgeChromeClientTest.RecordingWebView.class})
public class BridgeChromeClientTest {
    /** Stands in for the WebView provider's part of parseResult, which Robolectric has not: the picked item, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // An OK result whose Intent has no data URI still gives a one-element array holding
            // null; only a non-OK code or a null Intent gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /** Keeps every URL that the page is given, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The activity's startup page load lands here too, which is why a fresh activity starts
         * with one entry.
         */
        public final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling through keeps ShadowWebView's last-loaded URL working, which other tests
            // read.
            super.loadUrl(url);
        }
    }

    // JUnit makes a new instance per test, so every test gets its own activity, shadows, client
    // and URL list.
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
    // Shadow.extract yields a RecordingWebView because @Config registers it for WebView.
    private final List<String> page = ((RecordingWebView) Shadow.extract(activity.webView)).loaded;

    // Prompts as the bundled offline page; promptFrom lets a test use another origin.
    private String prompt(String message, String value) {
        return promptFrom("file:///android_asset/offline.html", message, value);
    }

    private String promptFrom(String pageUrl, String message, String value) {
        // The listener does nothing. A null answer means onJsPrompt did not handle the message,
        // and a handled one yields the string the client confirmed.
        JsPromptResult result = new JsPromptResult(r -> { });
        return chrome.onJsPrompt(activity.webView, pageUrl, message, value, result)
            ? result.getStringResult() : null;
    }

    // Reads only the most recent request, so each call checks the request made just before it.
    private void assertRequested(int code, String... permissions) {
        assertEquals(code, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(permissions, shadow.getLastRequestedPermission().requestedPermissions);
    }

    // Only the last loaded URL is checked, by substring, so the event name may sit anywhere in it.
    private void assertPageGot(String event) {
        assertTrue(page.get(page.size() - 1).contains(event));
    }

    @Test
    public void permissionQuestionsAnswerZeroUntilGranted() {
        // Each question answers 0 before any grant and 1 after. Coarse location, notifications and
        // partial media access are enough to flip all three, and an unknown command is not
        // handled, giving null.
        String[] questions = {"pistis:has_location", "pistis:has_notifications", "pistis:has_media"};
        for (String question : questions) assertEquals("0", prompt(question, ""));
        app.grantPermissions(ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS, READ_MEDIA_VISUAL_USER_SELECTED);
        for (String question : questions) assertEquals("1", prompt(question, ""));
        assertNull(prompt("pistis:desconocido", ""));
    }

    @Test
    public void permissionRequestsUseTheirCodesAndTheAnswerReachesThePage() {
        // The request prompt answers 1 at once; the result comes later through
        // onRequestPermissionsResult with code 1001.
        assertEquals("1", prompt("pistis:req_location", ""));
        assertRequested(1001, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Still only the startup load: asking does not notify the page until the result comes
        // back.
        assertEquals(1, page.size());
        // Even a denial makes the page receive the permissions-changed event.
        activity.onRequestPermissionsResult(1001, new String[]{ACCESS_FINE_LOCATION}, new int[]{PERMISSION_DENIED});
        assertPageGot("pistis_native_permissions_changed");
        prompt("pistis:req_notifications", "");
        assertRequested(1002, POST_NOTIFICATIONS);
        // The page's media request uses 1004, while the file chooser's request below uses 1003.
        prompt("pistis:req_media", "");
        assertRequested(1004, READ_MEDIA_IMAGES);
    }

    @Test
    public void notifyPostsTitleAndTextOnTheOrdersChannelOnlyWithPermission() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Without POST_NOTIFICATIONS nothing is posted.
        prompt("pistis:notify", "Pedido 12\nEn camino");
        assertEquals(0, shadowOf(manager).size());
        app.grantPermissions(POST_NOTIFICATIONS);
        prompt("pistis:notify", "Pedido 12\nEn camino");
        // A value with a newline splits into title and text. One without a newline keeps the whole
        // value as text under the title Notificacion, as the map below checks.
        prompt("pistis:notify", "Gracias por su compra");
        Map<String, String> posted = new HashMap<>();
        // Every notification must use the pistis_orders channel and open MainActivity when tapped.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertEquals("pistis_orders", n.getChannelId());
            assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            posted.put(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(Map.of("Pedido 12", "En camino", "Notificacion", "Gracias por su compra"), posted);
    }

    @Test
    public void backgroundUrlIsStoredWithItsJobAndAnEmptyOneRemovesBoth() {
        SharedPreferences prefs = activity.getSharedPreferences("pistis_prefs", Context.MODE_PRIVATE);
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // From another origin the command is not handled and nothing is stored.
        assertNull(promptFrom("https://otra.example/", "pistis:set_bg_notif_url", "https://otra.example/avisos"));
        assertFalse(prefs.contains("bg_notif_url"));
        assertEquals("1", prompt("pistis:set_bg_notif_url", "https://tienda.example/avisos"));
        assertEquals("https://tienda.example/avisos", prefs.getString("bg_notif_url", null));
        // Storing a URL also schedules job 2001; the empty value below clears both the preference
        // and the job.
        assertNotNull(jobs.getPendingJob(2001));
        prompt("pistis:set_bg_notif_url", "");
        assertFalse(prefs.contains("bg_notif_url"));
        assertNull(jobs.getPendingJob(2001));
    }

    @Test
    public void openSettingsShowsThisAppsPage() {
        assertEquals("1", prompt("pistis:open_settings", ""));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.braratra.myapplication", intent.getDataString());
    }

    @Test
    public void geolocationAsksFirstThenIsAllowedAtOnce() {
        List<String> answers = new ArrayList<>();
        // The first prompt only asks for location with code 1001 and leaves the callback
        // unanswered.
        chrome.onGeolocationPermissionsShowPrompt("https://tienda.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertRequested(1001, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertTrue(answers.isEmpty());
        app.grantPermissions(ACCESS_COARSE_LOCATION);
        // The grant answers the pending origin with allow true.
        activity.onRequestPermissionsResult(1001, new String[]{ACCESS_COARSE_LOCATION}, new int[]{PERMISSION_GRANTED});
        assertEquals(List.of("https://tienda.example true"), answers);
        // With location already held, a second prompt is answered at once without a new request.
        chrome.onGeolocationPermissionsShowPrompt("https://tienda.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(2, answers.size());
        assertEquals("https://tienda.example true", answers.get(1));
    }

    @Test
    public void uploadAsksForMediaThenOpensTheImageChooserAndHandsThePickBack() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // True tells WebView the client owns the callback; the chooser opens only once
        // READ_MEDIA_IMAGES is granted under code 1003.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        assertRequested(1003, READ_MEDIA_IMAGES);
        app.grantPermissions(READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(1003, new String[]{READ_MEDIA_IMAGES}, new int[]{PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1003, chooser.requestCode);
        // The started intent is a chooser wrapping an image GET_CONTENT in EXTRA_INTENT.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri image = Uri.parse("content://media/external/images/media/5");
        // The result goes back through the activity, is parsed by ShadowFileChooserParams and is
        // delivered to the callback.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked.get(0));

        // With the permission held, a second upload skips the request and opens the chooser
        // directly.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null));
        assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void uploadRefusedGivesThePageNothingAndTellsIt() {
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        chrome.onShowFileChooser(activity.webView, callback, null);
        app.denyPermissions(READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(1003, new String[]{READ_MEDIA_IMAGES}, new int[]{PERMISSION_DENIED});
        // A denial answers the callback exactly once with null, so WebView is not left waiting.
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
        // The media-denied event is sent just before the permissions-changed event, so it sits
        // second to last.
        assertTrue(page.get(page.size() - 2).contains("pistis_media_permission_denied"));
        assertPageGot("pistis_native_permissions_changed");
    }
}
