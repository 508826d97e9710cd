/*
 * Checks that PSCWebViewActivity.show, called while the sample is displayed, starts the web view
 * activity with the page. It also checks that the progress bar and the toolbar title follow the
 * page's chrome and client callbacks, and that each toolbar action calls the matching WebView
 * method or closes the screen.
 */
package com.ixvazo.pandasuitesdk.core.ui.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvazo.pandasuitesdk.BuildConfig;
import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.ui.activity.PSCProjectFolderActivity;
import com.ixvazo.pandasuitesdk.external.PSCPublicationDisplayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PSCWebViewActivityTest {
    @Test
    public void showOpensThePageAndTheBarActsOnIt() {
        PSCProjectFolderActivity viewer = PSCPublicationDisplayTest.showSample().getProjectFolderActivity();

        String page = BuildConfig.PSC_HOST + "/page.html";
        PSCWebViewActivity.show(page);
        // The viewer's shadow records the start, and the intent it returns is used to build the
        // activity.
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PSCWebViewActivity.class.getName(), started.getComponent().getClassName());
        PSCWebViewActivity activity = Robolectric.buildActivity(PSCWebViewActivity.class, started).setup().get();
        WebView webView = activity.findViewById(R.id.psc_web_view);
        ShadowWebView web = shadowOf(webView);
        assertEquals(page, web.getLastLoadedUrl());

        // the progress bar and the title follow the page
        ProgressBar progress = activity.findViewById(R.id.psc_web_progress_bar);
        web.getWebChromeClient().onProgressChanged(webView, 40);
        // At 40 the bar is visible and shows the value; at 100 it is hidden with GONE.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(webView, page);
        // After the page finishes loading, the toolbar title must equal the WebView's title.
        assertEquals(webView.getTitle(), ((TextView) activity.findViewById(R.id.psc_web_toolbar_title)).getText().toString());

        // The shadow is set to report back history before the back action is clicked.
        web.setCanGoBack(true);
        shadowOf(activity).clickMenuItem(R.id.action_web_goBack);
        assertEquals(1, web.getGoBackInvocations());
        shadowOf(activity).clickMenuItem(R.id.action_web_reload);
        assertEquals(1, web.getReloadInvocations());
        // After another URL is loaded, the home action must load the original page again.
        webView.loadUrl(page + "?other");
        shadowOf(activity).clickMenuItem(R.id.action_web_home);
        assertEquals(page, web.getLastLoadedUrl());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The up button must finish the activity.
        assertTrue(activity.isFinishing());
    }
}
