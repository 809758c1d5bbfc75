/*
 * Checks which navigations the activity's WebViewClient keeps inside the WebView and which it
 * hands to other apps. Each check calls shouldOverrideUrlLoading with a request built around the
 * URL, then reads the activity's started intents. False means the WebView loads the page itself,
 * true means an intent was started instead.
 */
package app.webbridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.braratra.myapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalLinkClientTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    private boolean open(String url) {
        WebView web = activity.webView;
        // Every method of this proxy returns the parsed URI, which suits getUrl.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void shopPagesFilesAndAboutStayInTheApp() {
        assertFalse(open("https://tienda.example/productos"));
        assertFalse(open("file:///android_asset/offline.html"));
        assertFalse(open("about:blank"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void whatsAppIntentAndOtherSchemesOpenOutside() {
        assertTrue(open("https://wa.me/34600000000"));
        Intent whatsapp = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("wa.me", whatsapp.getData().getHost());

        // An intent: URL is parsed, marked browsable and stripped of its explicit component, so it
        // cannot name a specific activity.
        assertTrue(open("intent://pedido/7#Intent;scheme=tienda;package=com.otra;component=com.otra/.Pantalla;end"));
        Intent intent = shadow.getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());
        assertEquals("tienda", intent.getData().getScheme());

        // Any other scheme, such as tel:, opens outside as a plain ACTION_VIEW on the URL.
        assertTrue(open("tel:600000000"));
        Intent tel = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:600000000", tel.getDataString());
    }
}
