package com.ixvazo.pandasuitesdk.core.ui.activity.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.PSCWebView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCUIColorizerUtil;

/**
 * Shows a URL in an in-app WebView when no other activity takes it, with back, forward,
 * reload/stop and home actions.
 */
public class PSCWebViewActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "EXTRA_WebViewActivityUrl";
    /**
     * Set by show and cleared in onDestroy. While it is set, a show call whose intent fails opens
     * no second fallback activity.
     */
    private static Intent fallbackIntent;

    private WebView webView = null;
    private ProgressBar progressBar = null;
    private Boolean loading = false;
    private String url = null;
    private AppCompatTextView titleView = null;

    /**
     * Open the URL via Intent-Uri or PSCWebViewActivity
     * @param url URL to open
     */
    public static void show(final String url) {

        // get reference to the project folder activity


        final AppCompatActivity activity = PSCActivityUtil.getProjectFolderActivity();

        // process asset URL

        if(activity != null && url != null) {

            // Only URLs ending exactly in ".pdf" (case-sensitive) go to an external viewer. A
            // missing viewer shows a toast; any other failure is only printed.
            if(url.endsWith(".pdf")) {

                // open PDF with an external viewer

                try {
                    Intent target = new Intent(Intent.ACTION_VIEW);

                    target.setDataAndType(Uri.parse(url), "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    activity.startActivity(target);

                } catch (Exception exception) {

                    if(exception instanceof ActivityNotFoundException) {

                        // runOnUiThread shows the toast on the UI thread, whichever thread calls
                        // show.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {

                        exception.printStackTrace();
                    }
                }
            } else {

                // create intent

                Intent intent = PSCWebView.createIntentForActionUri(url);

                // process intent

                if (intent != null) {

                    // attempt to start intent

                    try {

                        activity.startActivity(intent);

                    } catch (Exception exception) {

                        // A failed launch clears the intent so the fallback activity below is used
                        // instead.
                        intent = null;
                    }
                }

                // if intent not launched use fallback browser

                if (intent == null && fallbackIntent == null) {

                    // create fallback intent

                    fallbackIntent = new Intent(activity, PSCWebViewActivity.class);

                    // pass data

                    fallbackIntent.putExtra(EXTRA_URL, url);

                    // start

                    activity.startActivity(fallbackIntent);

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call super

        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.psc_web_activity);

        // configure UI

        titleView = (AppCompatTextView) findViewById(R.id.psc_web_toolbar_title);
        // The same URL is loaded at the end of onCreate and again by the home action.
        url = getIntent().getStringExtra(EXTRA_URL);

        // configure toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.psc_web_toolbar);
        int toolbarPrimaryColor = Color.parseColor("#EEEEEE");
        int toolbarAccentColor = Color.parseColor("#AAAAAA");
        int toolbarTextColor = Color.parseColor("#555555");

        titleView.setTextColor(toolbarTextColor);

        if (toolbar != null) {

            // Must come before getSupportActionBar, which returns the toolbar's action bar only
            // after this call.
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();

            // null checking

            if(actionBar != null) {

                // The built-in title is hidden because titleView shows the page title set in
                // onPageFinished.
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }

            // icon color

            Drawable backIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.psc_web_bar_icon_return24dp));

            DrawableCompat.setTint(backIcon, Color.parseColor("#555555"));

            // configure toolbar appearance

            toolbar.setBackgroundColor(toolbarPrimaryColor);
            toolbar.setNavigationIcon(backIcon);
        }

        // refresh toolbar

        refreshToolbarState();

        // configure progress bar

        progressBar = (ProgressBar) findViewById(R.id.psc_web_progress_bar);

        // Not every progress bar style has a progress drawable, so the tint is applied only when
        // one exists.
        if (progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }

        // create and configure WebView

        webView = (WebView) findViewById(R.id.psc_web_view);

        // Everything below runs only when the view and its settings are available.
        if(webView != null && webView.getSettings() != null) {

            WebSettings settings = webView.getSettings();

            // zoom

            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);

            // file and content access

            settings.setAllowFileAccess(true);
            // Pages loaded from file URLs may not read other files or other origins, while file
            // and content access stay on.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowContentAccess(true);
            settings.setGeolocationEnabled(true);

            // no multiple windows: a link or script that opens a new window loads it in this view

            settings.setSupportMultipleWindows(false);
            // Lets scripts open new windows without a user gesture.
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            // allow javascript

            settings.setJavaScriptEnabled(true);

            // allow local storage

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
        }

        // assign web chrome client

        webView.setWebChromeClient(new WebChromeClient() {
            // The bar is hidden at exactly 100 and shown for any other value, so each new load
            // shows it again.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // update progress view

                PSCWebViewActivity.this.setProgress(newProgress);

                // do we need to show or hide?

                if (newProgress == 100) {
                    // hide the progress bar
                    progressBar.setVisibility(View.GONE);

                } else {

                    // show the progress bar
                    progressBar.setVisibility(View.VISIBLE);
                }

                // The value is set even when the bar is hidden, so it starts from the latest
                // progress when shown again.
                progressBar.setProgress(newProgress);
            }
        });

        // assign web view client

        webView.setWebViewClient(new WebViewClient() {
            // Clears the loading flag so the toolbar swaps the stop icon back to reload and
            // updates back/forward dimming.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // finished loading

                loading = false;

                // update title bar

                titleView.setText(view.getTitle());

                // refresh bar

                refreshToolbarState();
            }

            // Sets the loading flag so the reload action becomes stop until the page finishes.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // started loading

                loading = true;

                // refresh bar

                refreshToolbarState();
            }
        });

        // load

        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.psc_menu_web, menu);

        // colorize menu

        PSCUIColorizerUtil.colorMenu(this, menu, Color.parseColor("#555555"));

        // Returning true lets the inflated menu be displayed.
        return true;
    }

    /**
     * Clearing the static intent lets the next failed launch in show open this activity again.
     */
    @Override
    protected void onDestroy() {

        // reset internal Intent

        fallbackIntent = null;

        // call super

        super.onDestroy();
    }

    /**
     * Only the home item returns true directly. Web actions fall through to the result of super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // up button clicked

        if(id == android.R.id.home) {

            // exit the activity

            onBackPressed();

            // return

            return true;

        } else if (id == R.id.action_web_goBack) {

            // go back in stack

            if(webView.canGoBack()) {

                // go back

                webView.goBack();

                // refresh button state

                refreshToolbarState();
            }

        } else if (id == R.id.action_web_goForward) {

            // go forward in stack

            if(webView.canGoForward()) {

                // go forward

                webView.goForward();

                // refresh button state

                refreshToolbarState();

            }

        } else if(id == R.id.action_web_reload) {

            // reload current page or stop if loading

            if(loading) {

                // cancel loading

                webView.stopLoading();

            } else {

                // reload

                webView.reload();
            }

        } else if(id == R.id.action_web_home) {

            // go home, home being the page that was loaded initially

            webView.loadUrl(url);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        // call super

        super.onResume();
    }

    /**
     * Update bar icons based on current state
     */
    private void refreshToolbarState() {

        // run on the UI thread

        final PSCWebViewActivity activity = this;

        // runOnUiThread runs at once on the UI thread and posts otherwise, so this may be called
        // from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // get toolbar and menu

                Toolbar toolbar = (Toolbar) findViewById(R.id.psc_web_toolbar);

                if(toolbar != null) {

                    Menu menu = toolbar.getMenu();

                    // The menu may still be empty before onCreateOptionsMenu inflates it; findItem
                    // then returns null and that item is skipped.
                    if(menu != null) {

                        // get menu items

                        MenuItem goBack = menu.findItem(R.id.action_web_goBack);
                        MenuItem goForward = menu.findItem(R.id.action_web_goForward);
                        MenuItem reload = menu.findItem(R.id.action_web_reload);

                        // update reload icon

                        if(reload != null) {

                            Drawable icon = null;

                            // reload button becomes stop button whilst loading

                            if(loading) {

                                // show stop icon

                                icon = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.psc_web_bar_icon_stop24dp));

                            } else {

                                // show reload icon

                                icon = DrawableCompat.wrap(AppCompatResources.getDrawable(activity, R.drawable.psc_web_bar_icon_reload24dp));
                            }

                            // update icon

                            Drawable targetIcon = PSCUIColorizerUtil.colorDrawable(icon, Color.parseColor("#555555"));

                            reload.setIcon(targetIcon);
                        }

                        // update go back and forward button state

                        if(goBack != null) {

                            // Full opacity (255) when there is history in that direction,
                            // otherwise 50 of 255, about 20%, so the icon looks disabled.
                            goBack.getIcon().setAlpha(webView != null && webView.canGoBack() ? 255 : 50);
                        }

                        if(goForward != null) {

                            goForward.getIcon().setAlpha(webView != null && webView.canGoForward() ? 255 : 50);
                        }
                    }
                }
            }
        });
    }
}
