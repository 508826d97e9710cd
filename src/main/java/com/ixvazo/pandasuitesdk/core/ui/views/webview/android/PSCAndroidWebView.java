/*
 * Android WebView implementation of IPSCWebView that configures itself on construction, hands some
 * link navigations to platform intents, answers HTML file inputs by taking a camera photo, and
 * holds a bridge object returned by getWebViewBridge. Link interception and load notification
 * start only once setLoadedCallback installs the WebViewClient. A file input stores its callback
 * in fileChooserCallback and the photo location in cameraImagePath. The hosting activity must
 * forward its results to handleActivityResult, which delivers the chosen URI and releases that
 * callback. The bridge forwards native calls and script messages to bridgeCallback until clear
 * drops both.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.webview.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ixvazo.pandasuitesdk.R;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.IPSCWebView;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.PSCWebView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PSCAndroidWebView extends WebView implements IPSCWebView
{
    /**
     * Request code used when starting the camera; handleActivityResult ignores results with any
     * other code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending page callback for a file input, set just before the camera is launched and reset to
     * null once answered, so each result answers one request.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * file: URI string of the temp image the camera writes into, used as the result when the
     * returned intent has no data URI.
     */
    private String cameraImagePath;
    /**
     * Created in setupWebView; after clear sets it to null, callNative does nothing and
     * getWebViewBridge returns null.
     */
    private WebViewAndroidBridge bridge = null;
    /**
     * Receiver of all bridge traffic; both bridge methods drop their call while it is null.
     */
    private PSCWebView.PSCWebViewBridgeCallback bridgeCallback = null;

    //<editor-fold desc=">>> Constructor">

    /**
     * Constructor
     * @param context The context
     */
    public PSCAndroidWebView(Context context)
    {
        super(context);
        // Runs after super so the settings of the built WebView are changed; this also creates the
        // bridge.
        this.setupWebView();
    }

    //</editor-fold>

    //<editor-fold desc=">> Public methods">

    /**
     * Calls a native function on the webview
     * @param function The function to call
     * @param params The parameters to send to the function
     */
    @Override
    public void callNative(String function, ArrayList params)
    {
        if(this.bridge != null)
            this.bridge.callNative(function, params);
    }

    /**
     * Clear the bridges associated to this webview skin
     */
    @Override
    public void clear()
    {
        this.bridge = null;
        this.bridgeCallback = null;
    }

    /**
     * Evaluate javascript on the webview
     * @param js The js to evaluate
     * @param callback The callback to call on execution completion
     */
    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback)
    {
        // Before KitKat there is no evaluateJavascript, so the script runs as a javascript: URL
        // and the callback is not invoked on that path.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            super.loadUrl("javascript:" + js);
        else
            super.evaluateJavascript(js, callback);
    }

    /**
     * Returns the bridge if enabled
     */
    @Override
    public Object getWebViewBridge()
    {
        return this.bridge;
    }

    /**
     * Initializes the webview
     */
    @Override
    public void init()
    {
        // resumeTimers acts on every WebView in the process, undoing any earlier pauseTimers.
        this.resumeTimers();
    }

    /**
     * Handle the activity results
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data The intent data
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false only for a foreign request code or when no request is pending, so the
        // caller can route the result elsewhere; below Lollipop it returns true without doing
        // anything.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(requestCode != PSCAndroidWebView.INPUT_FILE_REQUEST_CODE || this.fileChooserCallback == null)
                return false;

            // Stays null when the user cancels, which tells the page no file was chosen.
            Uri[] uris = null;
            if(resultCode == Activity.RESULT_OK)
            {
                // With EXTRA_OUTPUT set, camera apps may return no intent or one without a data
                // URI, so the prepared cameraImagePath is the fallback; a data URI, when present,
                // takes precedence.
                if(data == null)
                {
                    if(this.cameraImagePath != null)
                        uris = new Uri[]{Uri.parse(this.cameraImagePath)};
                }
                else
                {
                    String dataString = data.getDataString();
                    if(dataString != null)
                        uris = new Uri[]{Uri.parse(dataString)};
                    else if(this.cameraImagePath != null)
                        uris = new Uri[]{Uri.parse(this.cameraImagePath)};
                }
            }

            // WebView expects the file chooser callback to be answered once; clearing it lets the
            // next file input start a fresh request.
            this.fileChooserCallback.onReceiveValue(uris);
            this.fileChooserCallback = null;
        }

        return true;
    }

    /**
     * Sets the WebView loaded callback
     * @param callback The callback to set as the loaded callback
     */
    @Override
    public void setLoadedCallback(PSCWebView.PSCWebViewCallback callback)
    {
        // Each call replaces the previous WebViewClient, so only the latest callback is notified;
        // a null callback still installs the link handling.
        this.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                if(callback != null)
                    callback.onLoaded(url);
            }

            // Pre-Nougat overload; both overloads cancel navigation only when openActionUri starts
            // an intent, otherwise the WebView loads the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                return openActionUri(uri);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                return openActionUri(uri);
            }
        });
    }

    /**
     * Sets the WebView zoom support
     * @param zoom True if zoom must be enabled, false otherwise
     */
    @Override
    public void setSupportZoom(boolean zoom)
    {
        // Built-in controls enable pinch zoom, while setupWebView keeps the on-screen zoom buttons
        // hidden.
        WebSettings settings = this.getSettings();
        if(settings != null)
        {
            settings.setSupportZoom(zoom);
            settings.setBuiltInZoomControls(zoom);
        }
    }

    /**
     * Set the bridge callback if enabled
     * @param callback The callback to set as bridge callback
     */
    @Override
    public void setWebViewBridgeCallback(PSCWebView.PSCWebViewBridgeCallback callback)
    {
        this.bridgeCallback = callback;
    }

    //</editor-fold>

    //<editor-fold desc=">> Private methods">

    /**
     * Initialize the webview
     */
    private void setupWebView()
    {
        this.resumeTimers();
        // Transparent background lets the host layout show through until the page paints.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);

        WebSettings webSettings = this.getSettings();
        webSettings.setAppCacheEnabled(true);
        // File and content URLs may be loaded, but pages from file URLs cannot read other files or
        // other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // ChromeClient supplies the geolocation prompt and the camera-based file input.
        this.setWebChromeClient(new ChromeClient());
        webSettings.setDisplayZoomControls(false);

        // Only releases before KitKat get an explicit database directory; later ones let media
        // play without a user gesture.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            webSettings.setDatabasePath(this.getContext().getFilesDir().getAbsolutePath() + this.getContext().getPackageName() + "/databases/");
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Created once here; neither init nor clear recreates it.
        this.bridge = new WebViewAndroidBridge();
    }

    /**
     * Open an action URI
     * @param uri The Uri to open
     */
    private boolean openActionUri(Uri uri)
    {
        // createIntentForActionUri decides which URIs leave the WebView; null means the page loads
        // normally.
        Intent intent = PSCWebView.createIntentForActionUri(uri);
        if(intent != null)
        {
            // The intent is started from the project activity rather than from the view's own
            // context.
            AppCompatActivity activity = PSCActivityUtil.getProjectFolderActivity();
            activity.startActivity(intent);

            return true;
        }
        return false;
    }

    /**
     * Create an empty image file
     */
    private File createImageFile() throws IOException {
        // Name is JPEG_ plus the local yyyyMMdd_HHmmss time; createTempFile appends its own unique
        // digits and .jpg, so two photos in one second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Public Pictures directory; writing here needs WRITE_EXTERNAL_STORAGE, which
        // openFileChooser checks before launching the camera.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if(!storageDir.exists())
            storageDir.mkdirs();

        return File.createTempFile(imageFileName,  ".jpg", storageDir);
    }

    //</editor-fold>

    //<editor-fold desc=">> Inner classes">

    /**
     * Manages the webview chrome client
     */
    private class ChromeClient extends WebChromeClient
    {
        /**
         * The third invoke argument is false, so the answer is not retained and the origin is
         * asked again on its next request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The user decides whether the page's origin gets the location.
            new AlertDialog.Builder(PSCAndroidWebView.this.getContext())
                .setMessage(PSCAndroidWebView.this.getContext().getString(R.string.geolocation_prompt_message, origin))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, true, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, false);
                    }
                })
                .show();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // The chooser params are not read, so every file input opens the camera whatever type
            // or mode the page asked for.
            return this.openFileChooser(filePathCallback);
        }

        private boolean openFileChooser(final ValueCallback<Uri[]> callback)
        {
            // Camera permission is needed for the capture intent and storage permission for the
            // public image file; with both granted the camera starts at once.
            if(ContextCompat.checkSelfPermission(PSCAndroidWebView.this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(PSCAndroidWebView.this.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                fileChooserCallback = callback;
                this.launchCamera();
            }
            else
            {
                Activity activity = PSCActivityUtil.getProjectFolderActivity();
                Dexter.withActivity(activity)
                    .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues the system request without showing a rationale first.
                            token.continuePermissionRequest();
                        }

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // On denial the page gets null at once so its file input is released;
                            // fileChooserCallback is only stored when the camera will run.
                            if(report.areAllPermissionsGranted())
                            {
                                fileChooserCallback = callback;
                                launchCamera();
                            }
                            else
                                callback.onReceiveValue(null);
                        }
                    })
                    .onSameThread()
                    .check();
            }

            // Returns true even while permission is pending, because the callback is answered
            // later from the listener or from handleActivityResult.
            return true;
        }

        private void launchCamera()
        {
            AppCompatActivity activity = PSCActivityUtil.getProjectFolderActivity();

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Proceeds only when some installed app handles ACTION_IMAGE_CAPTURE.
            if(takePictureIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                File photoFile = null;
                try {
                    // Create the image file
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }

                if(photoFile != null)
                {
                    // The file: form is what the page receives; the camera app is given a
                    // FileProvider content URI instead, since file URIs cannot be shared with
                    // other apps on newer releases.
                    cameraImagePath = "file:" + photoFile.getAbsolutePath();
                    // The authority must match a provider declared as the application id followed
                    // by .fileprovider.
                    Uri photoURI = FileProvider.getUriForFile(activity, PSCApplicationUtil.getApplicationId() + ".fileprovider", photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    activity.startActivityForResult(takePictureIntent, INPUT_FILE_REQUEST_CODE);
                }
                else
                {
                    cameraImagePath = null;
                    // No file to take the picture, so the page's file input is answered empty.
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }
            }
        }
    }

    /**
     * Open Javascript to Native bridge
     */
    public class WebViewAndroidBridge
    {
        /**
         * Native-side entry; it has no JavascriptInterface annotation, so page scripts cannot call
         * it.
         */
        public void callNative(String function, ArrayList params)
        {
            if(bridgeCallback != null)
                bridgeCallback.onCallNative(function, params);
        }

        /**
         * The only bridge method page scripts can call, once the bridge is registered through
         * addJavascriptInterface.
         */
        @JavascriptInterface
        public void send(String message)
        {
            if(bridgeCallback != null)
                bridgeCallback.onSendMessage(message);
        }
    }

    //</editor-fold>
}
