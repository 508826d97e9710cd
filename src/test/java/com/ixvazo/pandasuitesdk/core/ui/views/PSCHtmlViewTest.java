/*
 * Follows the sample's HTML units in the second world through loading, initialization, a bridge
 * message and a network loss. The offline page must load from the folder that page.zip was
 * extracted into, while the online page loads its address unchanged. The test then fires the
 * WebViewClient's page-finished callback by hand and waits for the initialize script to be
 * evaluated. Next it sends a message through the Android bridge. Finally it removes the active
 * network and calls onLost on each registered network callback. Each step is confirmed by polling
 * a property that the project's actions change.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.ixvazo.pandasuitesdk.core.ui.manager.IPSCManager;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.android.PSCAndroidWebView;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;
import com.ixvazo.pandasuitesdk.test.PSCTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCHtmlViewTest {
    @Test
    public void aPageOfTheProjectsArchiveLoadsAndTalksToTheProject() {
        final IPSCManager manager = PSCPublicationDisplayTest.showSample();
        manager.getProjectFolderActivity().goToView("world-second");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("second-page") instanceof PSCHtmlView && ((PSCHtmlView) manager.getView("second-page")).getChildCount() > 0;
            }
        });
        PSCAndroidWebView webView = (PSCAndroidWebView) ((PSCHtmlView) manager.getView("second-page")).getChildAt(0);
        ShadowWebView web = shadowOf(webView);

        // offline, the page comes from the archive the download extracted
        String page = "file://" + PSCAssetsUtil.getFilePath("proj-sample/extracts/page.zip") + "/index.html";
        assertEquals(page, web.getLastLoadedUrl());
        assertTrue(new File(PSCAssetsUtil.getFilePath("proj-sample/extracts/page.zip"), "index.html").isFile());
        // online, the page's address is loaded as the project gives it
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getView("second-news") instanceof PSCHtmlView && ((PSCHtmlView) manager.getView("second-news")).getChildCount() > 0;
            }
        });
        assertEquals("https://example.com/news.html", shadowOf((PSCAndroidWebView) ((PSCHtmlView) manager.getView("second-news")).getChildAt(0)).getLastLoadedUrl());

        // once loaded, the page is handed its properties and markers
        web.getWebViewClient().onPageFinished(webView, page);
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns a null, returned before any script has run, into text, so
                // contains can be called safely.
                return String.valueOf(web.getLastEvaluatedJavascript()).contains("__ps_initialize");
            }
        });

        // the page's message through the bridge fires its marker, whose action the project runs
        ((PSCAndroidWebView.WebViewAndroidBridge) webView.getWebViewBridge()).send("{\"event\": \"pageDone\", \"args\": []}");
        final View back = (View) manager.getView("second-back");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return back.getAlpha() == 0.4f;
            }
        });

        // the network detector tells the page the connection is lost, and its offline event runs
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network alone notifies no one. The loop calls onLost on every
        // callback the shadow holds, which reaches the network detector.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        final View strip = (View) manager.getView("second-strip");
        PSCTestHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return strip.getAlpha() == 0.3f;
            }
        });
    }
}
