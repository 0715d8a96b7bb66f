/*
 * Builds fixed WebResourceRequest values so tests can call the activity's WebViewClient directly,
 * without a page load. The URL is parsed once when the request is built, headers are added through
 * the chainable header method, and the request never reports a redirect or a gesture.
 */
package com.solravik.quran.flipbook;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/** A GET request as the WebView hands it to the activity's WebViewClient. */
final class AssetRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final Map<String, String> headers = new HashMap<>();

    AssetRequest(String url, boolean mainFrame) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
    }

    /**
     * Stores the name exactly as given, so a test can send a lowercase name such as range; a
     * repeated name replaces the earlier value.
     */
    AssetRequest header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return mainFrame; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
