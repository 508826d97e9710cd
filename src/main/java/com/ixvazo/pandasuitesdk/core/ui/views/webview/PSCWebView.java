package com.ixvazo.pandasuitesdk.core.ui.views.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixvazo.pandasuitesdk.core.ui.views.webview.android.PSCAndroidWebView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the web views of the SDK and holds their callbacks.
 */
public class PSCWebView {
    /** Schemes a web view shows itself; any other is an action for another app. */
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "content", "about", "data", "javascript", "blob");

    public interface PSCWebViewCallback {
        /** The page at baseUri finished loading. */
        void onLoaded(String baseUri);
    }

    public interface PSCWebViewBridgeCallback {
        /** The page called a native function through the bridge. */
        void onCallNative(String event, ArrayList args);

        /** The page sent a message through the bridge. */
        void onSendMessage(String message);
    }

    public static IPSCWebView newInstance(Context context) {
        return new PSCAndroidWebView(context);
    }

    /**
     * The intent that opens an action URI (tel:, mailto:, market:, intent:, ...) in another app,
     * or null for a page that a web view shows.
     */
    public static Intent createIntentForActionUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        // Compared lower-cased. A null uri or a relative one with no scheme also counts as a page.
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return null;
        }
        // An intent: URI is parsed as a whole intent. A malformed one gives null instead of
        // falling through to ACTION_VIEW.
        if (scheme.equalsIgnoreCase("intent")) {
            try {
                return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent createIntentForActionUri(String url) {
        // Uri.parse does no validation, so any text that is not null reaches the scheme check.
        return url == null ? null : createIntentForActionUri(Uri.parse(url));
    }
}
