/*
 * Decides which navigations stay in the WebView. Ordinary http/https pages and file or about URLs
 * load in place, while WhatsApp hosts and every other scheme are handed to another app as an
 * activity intent.
 */
package app.webbridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public final class ExternalLinkClient extends android.webkit.WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return false;
        android.net.Uri uri = request.getUrl();
        if (uri == null) return false;
        String scheme = uri.getScheme();
        // A URL with no scheme becomes "", matches no branch, and is sent out as an ACTION_VIEW
        // intent.
        String lowerScheme = scheme != null ? scheme.toLowerCase() : "";
        String host = uri.getHost();
        String lowerHost = host != null ? host.toLowerCase() : "";
        if ("http".equals(lowerScheme) || "https".equals(lowerScheme)) {
            if ("wa.me".equals(lowerHost) || "api.whatsapp.com".equals(lowerHost) ||
                "chat.whatsapp.com".equals(lowerHost)) {
                // fall through to external intent
            } else {
                return false;
            }
        } else if ("file".equals(lowerScheme) || "about".equals(lowerScheme)) {
            return false;
        }
        try {
            android.content.Intent intent;
            if ("intent".equals(lowerScheme)) {
                intent = android.content.Intent.parseUri(uri.toString(),
                    android.content.Intent.URI_INTENT_SCHEME);
                // An intent: URL is limited to browsable activities, and any component or selector
                // named in the URL is removed, so it resolves like a normal link.
                intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new android.content.Intent(
                    android.content.Intent.ACTION_VIEW, uri);
            }
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
        } catch (Exception ignored) {}
        // Returns true even when no app opened it, so the WebView never loads these URLs itself.
        return true;
    }
}
