/*
 * Hosts a web view that shows an HTML page, either from local asset files or from the network, and
 * relays events both ways between native code and that page's JavaScript. The web view is created
 * on the main thread by whichever of alloc() or load() finds the other state already set, and
 * dealloc() tears it down again. Events sent before the page reports it has loaded are queued in
 * mWaitToLoadEvents and replayed once onLoaded has sent the initialize event. Messages coming from
 * the page are routed either to synchronization through getSyncable() or to marker triggers
 * through manager.callJavascript.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorEntry;
import com.ixvazo.pandasuitesdk.core.ui.helpers.syncable.PSCSyncable;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.IPSCNetworkReceptor;
import com.ixvazo.pandasuitesdk.core.ui.views.detector.PSCNetworkDetectorView;
import com.ixvazo.pandasuitesdk.core.ui.views.protocol.IPSCSyncableView;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.IPSCWebView;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.PSCWebView;
import com.ixvazo.pandasuitesdk.core.ui.views.webview.android.PSCAndroidWebView;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCAssetsUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.underscore.Function;
import com.github.underscore.Predicate;
import com.github.underscore.U;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class PSCHtmlView extends PSCUnitView implements IPSCSyncableView, IPSCNetworkReceptor {
    /**
     * Pending events, each a two-element list of event name and argument list, held until onLoaded
     * flushes them in insertion order.
     */
    protected ArrayList<ArrayList> mWaitToLoadEvents = new ArrayList<>();
    protected String mMainUrl = "index.html";
    protected Boolean mIsOnline = false;
    protected Boolean mIsZoom = true;
    /**
     * Copied from mIsZoom's initial value when the field is set up, so it starts as true; later
     * changes to mIsZoom do not affect it.
     */
    protected Boolean mIsScroll = mIsZoom;
    protected List mSortedMarkers = new ArrayList<>();
    /**
     * Becomes true only at the end of onLoaded and is reset by resetWebView, so it gates whether
     * sendEvent delivers or queues.
     */
    private Boolean isInitialized = false;
    private IPSCWebView webView = null;
    private PSCSyncable syncable = null;

    public PSCHtmlView(final Context context) {
        super(context);

        // A ViewGroup skips onDraw by default; clearing this flag lets the view draw itself.
        setWillNotDraw(false);
    }

    @Override
    public PSCSyncable getSyncable() {
        // Created lazily on first request and reused after that, so every caller shares one
        // PSCSyncable.
        if (syncable == null) syncable = new PSCSyncable(this);

        return syncable;
    }

    public void setMainUrl(final String url) {
        // Setting the same URL again does nothing, so the page is not reloaded; a new URL is
        // loaded immediately if a web view exists.
        if (!mMainUrl.equals(url)) {
            mMainUrl = url;

            loadPage(mMainUrl);
        }
    }

    public void setIsOnline(final Boolean isOnline) {
        // Only stored; it takes effect the next time loadPage runs and does not reload the page
        // itself.
        mIsOnline = isOnline;
    }

    public void setIsZoom(final Boolean isZoom) {
        mIsZoom = isZoom;

        // Applied at once when a web view exists; otherwise createWebView applies the stored value
        // to the new instance.
        if (webView != null) webView.setSupportZoom(mIsZoom);
    }

    public void setIsScroll(final Boolean isScroll) {
        mIsScroll = isScroll;
    }

    public void changeLocation(final String newLocation) {
        loadPage(newLocation);
    }

    public void sendEvent(final String event, final ArrayList args) {
        // For example, sendEvent("synchronize", [1.5]) before the page has loaded is stored as
        // ["synchronize", [1.5]] and delivered later by onLoaded.
        if (webView != null && isInitialized) {
            webView.callNative(event, args);
        } else {
            final ArrayList data = new ArrayList();

            data.add(event);
            data.add(args);

            mWaitToLoadEvents.add(data);
        }
    }

    @Override
    public void setMarkers(final LinkedHashMap markers) {
        super.setMarkers(markers);

        // Pairs each key with its value so that the sort can keep track of the key alongside the
        // marker data.
        final ArrayList sortableData = new ArrayList<>();

        for (final String key : (Set<String>) markers.keySet()) {
            final ArrayList item = new ArrayList();

            item.add(key);
            item.add(markers.get(key));

            sortableData.add(item);
        }

        // Sorts by each value's "name" using String's natural, case-sensitive order, so "B" sorts
        // before "a".
        Collections.sort(sortableData, new Comparator<ArrayList>() {
            public int compare(final ArrayList l, final ArrayList r) {
                return ((String) ((HashMap) l.get(1)).get("name")).compareTo((String) ((HashMap) r.get(1)).get("name"));
            }
        });

        // Keeps only entries whose ps_type is "marker" and keeps just their "data" maps. For
        // example, {k1: {name: "B", ps_type: "marker", data: X}, k2: {name: "A", ps_type: "text"}}
        // gives [X]. The result is only read in onLoaded, so marker changes after the page has
        // initialized are not sent again.
        mSortedMarkers = U.chain(sortableData).filter(new Predicate<ArrayList>() {
            @Override
            public boolean test(final ArrayList item) {
                final String proxyType = (String) ((HashMap) item.get(1)).get("ps_type");

                return proxyType != null && proxyType.equals("marker");
            }
        }).map(new Function<ArrayList, HashMap>() {
            @Override
            public HashMap apply(final ArrayList item) {
                return (HashMap) ((HashMap) item.get(1)).get("data");
            }
        }).value();
    }

    @Override
    public void setOpacity(final Number opacity) {
        // The number is used directly as the view's alpha, which Android expects to be in the
        // range 0 to 1.
        setAlpha(opacity.floatValue());
    }

    @Override
    public PSCAnimatorEntry animateOpacity(final Number opacity) {
        // The start value is captured when the entry is built, not when the animation starts
        // running.
        final float startAlpha = getAlpha();
        final float endAlpha = opacity.floatValue();

        final PSCAnimatorEntry entry = new PSCAnimatorEntry(this, "animateOpacity");

        entry.needHardwareAcceleration = true;

        entry.updateCallbacks.add(new PSCAnimatorEntry.OnUpdateCallback() {
            @Override
            public boolean onUpdate(final ValueAnimator valueAnimator) {
                final float fraction = valueAnimator.getAnimatedFraction();

                // Linear interpolation: with a start of 0.2, an end of 1.0 and a fraction of 0.5,
                // the alpha becomes 0.2 + 0.5 × 0.8 = 0.6.
                PSCHtmlView.this.setAlpha((startAlpha + fraction * (endAlpha - startAlpha)));

                return false;
            }
        });

        return entry;
    }

    @Override
    protected void constructChildren() {
        super.constructChildren();

        // init the existing web view once allocated
        if (webView != null && isAllocated) webView.init();
    }

    @Override
    public void alloc() {
        super.alloc();

        // The web view is created only when the view is both allocated and loaded; alloc handles
        // the case where load already happened, and load handles the opposite order.
        if (isLoaded()) {
            final Runnable allocWebViewRunnable = new Runnable() {
                @Override
                public void run() {
                    // need to construct the newInstance and init
                    if (webView == null) {
                        // we need to notify the online status
                        notifyOnlineStatus(PSCNetworkDetectorView.isOnline());

                        // init the newInstance
                        createWebView();

                        //add javascript interface in WebViewBridge
                        webView.addJavascriptInterface(webView.getWebViewBridge(), "WebViewAndroidBridge");
                    }

                    // Runs even when the web view already exists, so a repeated alloc reloads
                    // mMainUrl.
                    loadPage(mMainUrl);
                }
            };

            // Web view work must run on the main thread; it runs inline when already there and is
            // otherwise posted to this view's message queue.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                allocWebViewRunnable.run();
            } else {
                post(allocWebViewRunnable);
            }
        }
    }

    @Override
    public void load() {
        super.load();

        if (isAllocated()) {
            final Runnable loadWebViewRunnable = new Runnable() {
                @Override
                public void run() {
                    // need to construct the newInstance and init
                    if (webView == null) {
                        // we need to notify the online status
                        notifyOnlineStatus(PSCNetworkDetectorView.isOnline());

                        // init the newInstance
                        createWebView();

                        //add javascript interface in WebViewBridge
                        webView.addJavascriptInterface(webView.getWebViewBridge(), "WebViewAndroidBridge");
                    }

                    // As in alloc, the main URL is loaded again even when the web view was already
                    // present.
                    loadPage(mMainUrl);
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                loadWebViewRunnable.run();
            } else {
                post(loadWebViewRunnable);
            }
        }
    }

    @Override
    public void dealloc() {
        super.dealloc();

        // Nothing happens when no web view was ever created.
        if (webView != null) {
            final Runnable deallocWebViewRunnable = new Runnable() {
                @Override
                public void run() {
                    resetWebView();
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                deallocWebViewRunnable.run();
            } else {
                post(deallocWebViewRunnable);
            }
        }
    }

    @Override
    public void synchronize(final String id, final float time, final boolean forceSynchronize) {
        getSyncable().setFromSynchro(true);

        final ArrayList timeWrapper = new ArrayList();

        timeWrapper.add(time);

        // 2nd argument is the synchronizable id, omitted for the global one
        if (id.equals("global")) {
            sendEvent("synchronize", timeWrapper);
        } else {
            timeWrapper.add(id);

            sendEvent("synchronize", timeWrapper);
        }
    }

    @Override
    public boolean sendSynchronizationStatus(final boolean needSynchronize, final boolean forceSynchronize) {
        // Reports false unconditionally for this view.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // With user interaction turned off, touches are reported as unhandled and never reach the
        // web view.
        if (!getUserInteraction()) return false;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Besides removing the web view, this drops any queued events so they are not replayed into a
     * later page, and clears isInitialized so new events queue until the next onLoaded.
     */
    private void resetWebView() {
        if (webView != null) {
            webView.clear();
            removeView((View) webView);
        }

        webView = null;
        isInitialized = false;
        mWaitToLoadEvents = new ArrayList<>();
    }

    private void createWebView() {
        // The zoom setting is copied onto the new instance because setIsZoom may have been called
        // before the web view existed.
        webView = PSCWebView.newInstance(getContext());

        webView.setSupportZoom(mIsZoom);
        webView.setLoadedCallback(new PSCWebView.PSCWebViewCallback() {
            @Override
            public void onLoaded(final String baseUri) {
                // prepare the resources objects depending of type of resource (zip or not)
                // e.g. assets/fc6.zip or a path containing "-extract/"
                final Object resourcesObject = data.get("resources");
                final ArrayList initializeArgs = new ArrayList<>();

                // replace each resource path by its full file path when the file exists
                if (resourcesObject instanceof ArrayList && ((ArrayList) resourcesObject).size() > 0) {
                    for (final HashMap resourceObject : (ArrayList<HashMap>) resourcesObject) {
                        final String relativeResourcePath = (String) resourceObject.get("path");
                        String fullResourcePath = null;

                        if (relativeResourcePath.endsWith("-extract/")) {
                            final File zipAssetFile = PSCAssetsUtil.getFile(relativeResourcePath.replace("-extract/", ".zip"));

                            if (zipAssetFile != null && zipAssetFile.exists()) {
                                fullResourcePath = zipAssetFile.getPath();
                            }
                        } else {
                            final File assetFileOrDirectory = PSCAssetsUtil.getFile(relativeResourcePath);

                            if (assetFileOrDirectory != null && assetFileOrDirectory.exists()) {
                                fullResourcePath = assetFileOrDirectory.getPath();
                            }
                        }

                        // A path whose file or zip cannot be found is left exactly as it was
                        // given.
                        if (fullResourcePath != null) {
                            resourceObject.put("path", fullResourcePath);
                        }
                    }
                }

                // send the base args & marker & ressources object
                initializeArgs.add(data.get("properties"));
                initializeArgs.add(mSortedMarkers);
                initializeArgs.add(resourcesObject);

                // On the first load isInitialized is still false here, so this call appends to the
                // queue and the loop below delivers it after any events that were queued earlier.
                sendEvent("__ps_initialize", initializeArgs);

                isInitialized = true;

                if (webView != null) {
                    for (final ArrayList args : mWaitToLoadEvents) {
                        webView.callNative((String) args.get(0), (ArrayList) args.get(1));
                    }
                    // Sent once; a later reload does not send them again.
                    mWaitToLoadEvents.clear();
                }
            }
        });

        webView.setWebViewBridgeCallback(new PSCWebView.PSCWebViewBridgeCallback() {
            @Override
            public void onCallNative(final String event, final ArrayList args) {
                // Wraps the call as {"event": ..., "args": ...} and serializes it to JSON so that
                // it can be embedded as a literal in a script.
                final HashMap datas = new HashMap<>();

                datas.put("event", event);
                datas.put("args", args);

                final String json = PSCObjectMapperUtil.writeValueAsString(datas);

                if (json != null && webView != null) {
                    ((View) webView).post(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null) {
                                // The window.sendMessage guard means a page that does not define
                                // sendMessage simply ignores the message without raising a script
                                // error.
                                webView.evaluateJavascript("window.sendMessage && window.sendMessage(JSON.stringify(" + json + "));", null);
                            }
                        }
                    });
                }
            }

            // when receive a message from javascript
            @Override
            public void onSendMessage(final String message) {
                // Messages from the page are ignored while the view is not loaded, and a message
                // that fails to parse into a map is dropped.
                if (!isLoaded) return;

                final HashMap dict = PSCObjectMapperUtil.readValue(message, HashMap.class);

                if (dict != null) {
                    if (((String) dict.get("event")).equals("synchronize")) {
                        final Object data = dict.get("args");

                        if (data != null && data instanceof ArrayList) {
                            final ArrayList args = (ArrayList) data;

                            // For example, args [3.0] gives id "global", while [3.0, "intro",
                            // true] gives id "intro" with forceSynchronize true, so the last
                            // argument passed to dispatchSynchro is false.
                            final String id = (args.size() <= 1 || !(args.get(1) instanceof String)) ? "global" : (String) args.get(1);
                            Boolean forceSynchronize = false;

                            if (args.size() > 2 && args.get(2) instanceof Boolean) {
                                forceSynchronize = (Boolean) args.get(2);
                            }

                            // When the time is not a number, nothing is dispatched.
                            if (args.get(0) instanceof Number) {
                                getSyncable().dispatchSynchro(id, ((Number) args.get(0)).floatValue(), false, !forceSynchronize);
                            }
                        }
                    } else if (((String) dict.get("event")).equals("triggerMarker")) {
                        // Looks for the first marker whose "id" equals the message args and
                        // triggers it by its key. Iteration follows mMarkers' key order, and the
                        // break means only one marker fires.
                        for (final Object key : mMarkers.keySet()) {
                            final String name = (String) key;

                            if (dict.get("args").equals(((HashMap) mMarkers.get(key)).get("id"))) {
                                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + name + "'])");

                                break;
                            }
                        }
                    } else {
                        // trigger the marker whose id matches the event name
                        for (final Object key : mMarkers.keySet()) {
                            final String name = (String) key;

                            if (((String) dict.get("event")).equals(((HashMap) mMarkers.get(key)).get("id"))) {
                                String args = "{}";

                                // Only the first argument is forwarded, serialized to JSON, and
                                // "{}" is used when there is none. For example, event "m42" with
                                // args [{"x":1}] triggers ['name', {"x":1}].
                                if (dict.get("args") instanceof ArrayList && ((ArrayList) dict.get("args")).size() > 0) {
                                    final Object arg = ((ArrayList) dict.get("args")).get(0);
                                    args = PSCObjectMapperUtil.writeValueAsString(arg);
                                }

                                // trigger now event
                                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + name + "', " + args + "])");

                                break;
                            }
                        }
                    }
                }
            }
        });

        // The web view fills this view in both dimensions.
        addView((View) webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private void loadPage(final String url) {
        if (webView != null) {
            // There are three cases: offline with an htmlResource loads from local files, online
            // loads the URL as given, and offline without an htmlResource loads nothing.
            if (!mIsOnline && data.get("htmlResource") != null) {
                final Object htmlResourcePath = ((HashMap) data.get("htmlResource")).get("data");

                if (htmlResourcePath instanceof String) {
                    if (url.endsWith(".pdf")) {
                        final Activity activity = PSCActivityUtil.getProjectFolderActivity();
                        final Intent target = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + activity.getPackageName() + "/" + url.length() + "/" + htmlResourcePath + url), "application/pdf").setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                        try {
                            activity.startActivity(target);
                        } catch (final ActivityNotFoundException exception) {
                            // Shown when no installed app can handle the PDF intent.
                            Toast.makeText(activity, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // For example, resource "res/a-extract/" resolves the file path of
                        // "res/a.zip", and "/index.html" is then appended to that path.
                        webView.loadUrl("file://" + PSCAssetsUtil.getFilePath(((String) htmlResourcePath).replace("-extract/", ".zip")) + "/" + url);
                    }
                }
            } else if (mIsOnline) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onNetworkChanged(final Connectivity connectivity) {
        // Only CONNECTED counts as online. This only notifies the script side and changes neither
        // mIsOnline nor the loaded page.
        notifyOnlineStatus(connectivity.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Triggers the online or offline event of this object in javascript.
     *
     * @param isOnline : boolean
     */
    private void notifyOnlineStatus(final boolean isOnline) {
        String state;

        if (isOnline) {
            state = "OBJECT_ONLINE";
        } else {
            state = "OBJECT_OFFLINE";
        }

        // For example, proxyId "p1" while online runs window.core.triggerEvent('p1',
        // 'OBJECT_ONLINE').
        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', '" + state + "')");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // activity result is directly catched by native android WebView if used
        if (!(webView instanceof PSCAndroidWebView) || !((PSCAndroidWebView) webView).handleActivityResult(requestCode, resultCode, data)) {
            // Reached when there is no web view, when it is another implementation, or when the
            // Android web view did not handle the result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
