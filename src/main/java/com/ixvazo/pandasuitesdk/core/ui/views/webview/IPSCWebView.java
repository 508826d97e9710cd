package com.ixvazo.pandasuitesdk.core.ui.views.webview;

import android.webkit.ValueCallback;

import java.util.ArrayList;

/*
 * Interface for the WebView
 */
public interface IPSCWebView
{
    /**
     * Adds a javascript interface to the webview
     * @param object The object to add
     * @param name The interface name
     */
    void addJavascriptInterface(Object object, String name);

    /**
     * Calls a native function on the webview
     * @param function The function to call
     * @param params The parameters to send to the function
     */
    void callNative(String function, ArrayList params);

    /**
     * Clear the bridges associated to this webview skin
     */
    void clear();

    /**
     * Evaluate javascript on the webview
     * @param js The js to evaluate
     * @param callback The callback to call on execution completion
     */
    void evaluateJavascript(String js, ValueCallback<String> callback);

    /**
     * Returns the bridge if enabled
     */
    Object getWebViewBridge();

    /**
     * Initializes the webview
     */
    void init();

    /**
     * Loads a URL in the webview
     * @param url The URL to load
     */
    void loadUrl(String url);

    /**
     * Sets the WebView loaded callback
     * @param callback The callback to set as the loaded callback
     */
    void setLoadedCallback(PSCWebView.PSCWebViewCallback callback);

    /**
     * Sets the WebView zoom support
     * @param zoom True if zoom must be enabled, false otherwise
     */
    void setSupportZoom(boolean zoom);

    /**
     * Set the bridge callback if enabled
     * @param callback The callback to set as bridge callback
     */
    void setWebViewBridgeCallback(PSCWebView.PSCWebViewBridgeCallback callback);
}
