/*
 * Runs the project's JavaScript in an embedded V8 runtime on a dedicated HandlerThread and bridges
 * it to the manager base class. The constructor builds one Java callback per JavaScript global,
 * starts the thread and posts initV8Runtime, which registers those globals and a console object
 * and then executes the bundled js/v8.js asset. Java-side calls (callJavascript, clear, deferred
 * setTimeout work) are posted to that same thread, so every runtime access stays on the thread
 * that created it. Callbacks that touch proxies, transactions, property writes or animation starts
 * repost that work to the Android main looper. Script results for callJavascript return through
 * receivedFromJavascript, matched by a random UUID.
 */
package com.ixvazo.pandasuitesdk.core.ui.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.amazonaws.util.IOUtils;
import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.core.ui.helpers.PSCAnimatorManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCApplicationUtil;
import com.ixvazo.pandasuitesdk.core.utils.PSCObjectMapperUtil;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;

public class PSCV8Manager extends PSCManager {
    /**
     * Created on the handler thread by initV8Runtime, then released and set to null by clear; it
     * is null until the posted init has run.
     */
    private V8                                          v8Runtime;
    /**
     * Pending completions keyed by a random UUID: callJavascript adds an entry and
     * receivedFromJavascript delivers and removes it. Both run on the handler thread, so a plain
     * HashMap is shared between them without locking.
     */
    private HashMap<String, PSCManagerJavascriptCallback>  javascriptCallbacks;
    /**
     * The thread that owns the runtime. handler posts to its looper and is set to null by clear,
     * after which callJavascript runs nothing beyond the base call.
     */
    private HandlerThread                               handlerThread;
    private Handler                                     handler;
    /**
     * initV8Runtime binds each callback field to a global JavaScript function named like the field
     * without its Callback suffix. JavaCallback fields return a value to the script;
     * JavaVoidCallback fields return nothing.
     */
    private JavaVoidCallback                            setTimeoutCallback;
    private JavaVoidCallback                            receivedFromJavascriptCallback;
    private JavaVoidCallback                            windowLoadedCallback;
    private JavaCallback                                getRawDataCallback;
    private JavaVoidCallback                            transactionCallback;
    private JavaVoidCallback                            coreInstantiatedCallback;
    private JavaVoidCallback                            coreInitializedCallback;
    private JavaVoidCallback                            resourceUrlsRetrievedCallback;
    private JavaVoidCallback                            worldCreatedCallback;
    private JavaVoidCallback                            worldClearedCallback;
    private JavaVoidCallback                            killAnimateCallback;
    private JavaVoidCallback                            goToViewCallback;
    private JavaVoidCallback                            openUrlCallback;
    private JavaCallback                                getCurrentWorldIndexCallback;
    private JavaVoidCallback                            changeLanguageCallback;
    private JavaVoidCallback                            createProxyCallback;
    private JavaVoidCallback                            addProxyCallback;
    private JavaVoidCallback                            removeProxyCallback;
    private JavaVoidCallback                            loadCallback;
    private JavaVoidCallback                            unloadCallback;
    private JavaVoidCallback                            clearCallback;
    private JavaVoidCallback                            callMethodCallback;
    private JavaVoidCallback                            setPropertyCallback;
    private JavaCallback                                getPropertyCallback;
    private JavaVoidCallback                            addEventListenerCallback;
    private JavaVoidCallback                            removeEventListenerCallback;
    private JavaVoidCallback                            animateAllCallback;
    private JavaVoidCallback                            animateCallback;

    /**
     * Every callback is assigned before the thread starts, so initV8Runtime never registers a null
     * callback.
     */
    public PSCV8Manager(String folderId, String rawData, PSCManagerInitializedCallback initializedCallback) {
        super(folderId, rawData, initializedCallback);

        // Variable declaration
        v8Runtime			            = null;
        javascriptCallbacks             = new HashMap<String, PSCManagerJavascriptCallback>();
        handlerThread                   = null;
        handler                         = null;
        setTimeoutCallback            	= new JavaVoidCallback() {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                // The function handle is kept until the delayed run and released right after the
                // call, so it does not outlive its use.
                final V8Function function = (V8Function) parameters.get (0);
                // The delay may arrive as an Integer or a Double; longValue truncates, so 16.7
                // becomes 16 ms. Extra arguments are ignored, and the function is called with no
                // receiver and no arguments.
                Number delay = (Number) parameters.get (1);

                // Posting to the same handler keeps the deferred call on the runtime's thread.
                handler.postDelayed (new Runnable () {

                    @Override
                    public void run () {
                        function.call (null, null);
                        releaseQuietly (function);
                    }
                }, delay.longValue ());
            }
        };
        receivedFromJavascriptCallback  = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String callbackId = (String) parameters.get (0);
                Object javascriptData = parameters.get (1);
                // An unknown id is ignored. A non-string result, such as a number or an object,
                // reaches onComplete as null. onComplete runs on the handler thread, not the main
                // thread.
                PSCManagerJavascriptCallback javascriptCallback = javascriptCallbacks.get (callbackId);

                if (javascriptCallback != null) {
                    if (javascriptData instanceof String) {
                        javascriptCallback.onComplete ((String) javascriptData);
                    } else {
                        javascriptCallback.onComplete (null);
                    }

                    // Removed after delivery, so each callback completes at most once.
                    javascriptCallbacks.remove (callbackId);
                }
            }
        };
        windowLoadedCallback            = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                internalWindowLoaded ();
            }
        };
        getRawDataCallback              = new JavaCallback () {

            @Override
            public Object invoke (V8Object receiver, V8Array parameters) {
                // Returns the raw project data held by the base class, unchanged.
                return mRawData;
            }
        };
        transactionCallback             = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String transactionsJson = (String) parameters.get (0);
                final String callbackUID = (String) parameters.get (1);
                // Parameters are (JSON array, callback id); the array is parsed here on the V8
                // thread and the transaction runs later on the main thread.
                final ArrayList transactions = PSCObjectMapperUtil.readValue (transactionsJson, ArrayList.class);

                // When parsing yields null, nothing is posted and the callback id is dropped.
                if (transactions != null) {
                    (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                        @Override
                        public void run () {
                            internalTransaction (transactions, callbackUID);
                        }
                    });
                }
            }
        };
        // Runs internalCoreInstantiated directly on the handler thread; windowLoaded,
        // coreInitialized and worldCreated likewise call their internal method without posting.
        coreInstantiatedCallback        = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                internalCoreInstantiated ();
            }
        };
        coreInitializedCallback         = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String optionsJson = (String) parameters.get (0);
                // The options are passed on even when parsing yields null.
                HashMap options = PSCObjectMapperUtil.readValue (optionsJson, HashMap.class);

                internalCoreInitialized (options);
            }
        };
        // Registered so scripts can call it; the Java side takes no action. The same holds for
        // worldCleared.
        resourceUrlsRetrievedCallback   = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
            }
        };
        worldCreatedCallback            = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String worldId = (String) parameters.get (0);

                internalWorldCreated (worldId);
            }
        };
        worldClearedCallback            = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
            }
        };
        // killAnimate, goToView, openUrl, changeLanguage, load, unload, clear and the two
        // event-listener callbacks call their internal method directly on the handler thread. The
        // proxy, transaction and setProperty callbacks instead post to the main thread.
        killAnimateCallback             = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String animationUID = (String) parameters.get (0);

                internalKillAnimate (animationUID);
            }
        };
        goToViewCallback                = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String viewId = (String) parameters.get (0);

                internalGoToView (viewId);
            }
        };
        openUrlCallback                 = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String url = (String) parameters.get (0);

                internalOpenUrl (url);
            }
        };
        getCurrentWorldIndexCallback    = new JavaCallback () {

            @Override
            public Object invoke (V8Object receiver, V8Array parameters) {
                // Returns synchronously to the script, so internalGetCurrentWorldIndex runs on the
                // handler thread.
                return internalGetCurrentWorldIndex ();
            }
        };
        changeLanguageCallback          = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String language = (String) parameters.get (0);

                internalChangeLanguage (language);
            }
        };
        createProxyCallback             = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                final String objectId = (String) parameters.get (0);
                String dataJson = (String) parameters.get (1);
                // The proxy is created on the main thread, even when parsing gave null data.
                final HashMap data = PSCObjectMapperUtil.readValue (dataJson, HashMap.class);

                (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                    @Override
                    public void run () {
                        internalCreateProxy (objectId, data);
                    }
                });
            }
        };
        addProxyCallback                = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                final String parentId = (String) parameters.get (0);
                final String childId = (String) parameters.get (1);
                // The z-index arrives as a JavaScript number, so it may be an Integer or a Double.
                final Number zIndex = (Number) parameters.get (2);

                (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                    @Override
                    public void run () {
                        internalAddProxy (parentId, childId, zIndex);
                    }
                });
            }
        };
        removeProxyCallback             = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                // Removal is posted to the main thread, like proxy creation and insertion.
                final String parentId = (String) parameters.get (0);
                final String childId = (String) parameters.get (1);

                (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                    @Override
                    public void run () {
                        internalRemoveProxy (parentId, childId);
                    }
                });
            }
        };
        loadCallback                    = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String objectId = (String) parameters.get (0);

                internalLoad (objectId);
            }
        };
        unloadCallback                  = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                String objectId = (String) parameters.get (0);

                internalUnload (objectId);
            }
        };
        clearCallback                   = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                // This global clears one object through internalClear; it is not the manager-wide
                // clear method of this class.
                String objectId = (String) parameters.get (0);

                internalClear (objectId);
            }
        };
        callMethodCallback              = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                // Argument order from JavaScript is (object id, method, JSON params); method is
                // read from index 1 and the object id from index 0.
                final String method = (String) parameters.get (1);
                final String objectId = (String) parameters.get (0);
                String paramsJson = (String) parameters.get (2);
                // With null params, nothing is posted and the call is dropped.
                final ArrayList params = PSCObjectMapperUtil.readValue (paramsJson, ArrayList.class);

                if (params != null) {
                    (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                        @Override
                        public void run () {
                            internalCallMethod (objectId, method, params);
                        }
                    });
                }
            }
        };
        setPropertyCallback             = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                final String objectId = (String) parameters.get (0);
                final String property = (String) parameters.get (1);
                String valueJson = (String) parameters.get (2);
                // The value may be any JSON type, such as a map, list, string, number or boolean;
                // it is posted even when it parses to null.
                final Object value = PSCObjectMapperUtil.readValue (valueJson, Object.class);

                (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                    @Override
                    public void run () {
                        internalSetProperty (objectId, property, value);
                    }
                });
            }
        };
        getPropertyCallback             = new JavaCallback () {

            @Override
            public Object invoke (V8Object receiver, V8Array parameters) {
                final String objectId = (String) parameters.get (0);
                final String property = (String) parameters.get (1);
                // Read synchronously on the handler thread. A non-null value goes back to the
                // script as a JSON string, which the script must parse; a null value returns Java
                // null without serializing.
                final Object value = internalGetProperty (objectId, property);

                if (value != null) {
                    return PSCObjectMapperUtil.writeValueAsString (value);
                }
                return null;
            }
        };
        addEventListenerCallback        = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                final String objectId = (String) parameters.get (0);
                final String key = (String) parameters.get (1);

                internalAddEventListener (objectId, key);
            }
        };
        removeEventListenerCallback     = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object receiver, V8Array parameters) {
                final String objectId = (String) parameters.get (0);
                final String key = (String) parameters.get (1);

                internalRemoveEventListener (objectId, key);
            }
        };
        animateAllCallback              = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object v8Object, V8Array parameters) {
                String animationAllUID = (String) parameters.get (0);
                String animationsJson = (String) parameters.get (1);
                Number duration = (Number) parameters.get (2);
                // Parameters are (animation id, JSON array, duration); the animations are set up right
                // here on the V8 thread.
                ArrayList animations = PSCObjectMapperUtil.readValue (animationsJson, ArrayList.class);

                // With null animations, nothing is set up.
                if (animations != null) {
                    internalAnimateAll (animationAllUID, animations, duration);
                }
            }
        };
        animateCallback                 = new JavaVoidCallback () {

            @Override
            public void invoke (V8Object v8Object, V8Array parameters) {
                // Parameters are (animation id, proxy id, JSON object of animated properties,
                // duration).
                final String animationUID = (String) parameters.get (0);
                final String proxyId = (String) parameters.get (1);
                String objectsJson = (String) parameters.get (2);
                Number duration = (Number) parameters.get (3);
                // A LinkedHashMap keeps the animated properties in the order they appear in the
                // JSON.
                LinkedHashMap objects = PSCObjectMapperUtil.readValue (objectsJson, LinkedHashMap.class);

                if (objects != null) {
                    // The animator is built here on the handler thread. Only its start is posted
                    // to the main thread, where the before hook, the start and the after hook run
                    // in that order within one message.
                    final PSCAnimatorManager animatorManager = internalAnimate (animationUID, proxyId, objects, duration);
                    (new Handler (Looper.getMainLooper ())).post (new Runnable () {

                        @Override
                        public void run () {
                            animatorManager.triggerHookBefore ();
                            animatorManager.start ();
                            animatorManager.triggerHookAfter ();
                        }
                    });
                }
            }
        };
        // The thread is named after the folder id and runs at display priority. getLooper waits
        // until the thread has prepared its looper, so the Handler can be built right away.
        handlerThread = new HandlerThread (folderId, Process.THREAD_PRIORITY_URGENT_DISPLAY);
        handlerThread.start ();
        handler = new Handler (handlerThread.getLooper ());

        // Creating the runtime through the handler places it on this thread. Because the queue is
        // first in, first out, any script posted by callJavascript after construction runs only
        // after initV8Runtime.
        handler.post (new Runnable () {

            @Override
            public void run () {
                initV8Runtime ();
            }
        });
    }

    @Override
    public void callJavascript (final String script, final PSCManagerJavascriptCallback callback) {
        super.callJavascript (script, callback);

        // The base class sees the call first. Once clear has set handler to null, nothing runs in
        // V8.
        if (handler != null) {
            handler.post (new Runnable () {

                @Override
                public void run () {
                    // A script that fails to parse or throws is logged; the thread goes on.
                    try {
                        if (callback == null) {
                            // Without a callback the script runs as plain statements, with a
                            // semicolon appended.
                            v8Runtime.executeVoidScript (script + ";");
                        } else {
                            // The script is embedded as an argument, so it must be a single
                            // expression. With id abc and script getState(), the runtime executes
                            // receivedFromJavascript("abc", getState()); and the result comes back
                            // through receivedFromJavascriptCallback. If the script throws, the
                            // entry stays in javascriptCallbacks and onComplete is never called.
                            String callbackId = UUID.randomUUID ().toString ();
                            javascriptCallbacks.put (callbackId, callback);
                            v8Runtime.executeVoidScript ("receivedFromJavascript(\"" + callbackId + "\", " + script + ");");
                        }
                    } catch (RuntimeException e) {
                        PSCDebug.log ().e (e);
                    }
                }
            });
        }
    }

    @Override
    public void clear () {
        super.clear ();

        // Release and thread shutdown are posted, so scripts queued before this call still run
        // first.
        if (v8Runtime != null) {
            handler.post (new Runnable () {

                @Override
                public void run () {
                    try {
                        // In debug builds the release is asked to report leaked handles, and any
                        // exception is rethrown after logging; otherwise it is only logged.
                        v8Runtime.release (PSCApplicationUtil.isAppDebug ());
                    } catch (Exception e) {
                        PSCDebug.log ().e (e);
                        if (PSCApplicationUtil.isAppDebug ()) {
                            throw e;
                        }
                    }
                    // The reference is cleared and the thread quit only after release, on the
                    // thread that created the runtime.
                    v8Runtime = null;
                    handlerThread.quit ();
                    handler = null;
                }
            });
        } else {
            // Here init has not yet assigned the runtime. Quitting the looper drops undelivered
            // messages, including the posted initV8Runtime, so no runtime is created.
            if (handlerThread != null) {
                handlerThread.quit ();
                handler = null;
            }
        }
    }

    private void initV8Runtime () {
        // The global object is also reachable as window, and devicePixelRatio is fixed at 1.
        v8Runtime = V8.createV8Runtime ("window");
        v8Runtime.add ("devicePixelRatio", 1);
        registerConsole ();
        // Every global is registered before js/v8.js runs, so the script can call them while it
        // loads.
        v8Runtime.registerJavaMethod (receivedFromJavascriptCallback, "receivedFromJavascript");
        v8Runtime.registerJavaMethod (getRawDataCallback, "getRawData");
        v8Runtime.registerJavaMethod (windowLoadedCallback, "windowLoaded");
        v8Runtime.registerJavaMethod (transactionCallback, "transaction");
        v8Runtime.registerJavaMethod (coreInstantiatedCallback, "coreInstantiated");
        v8Runtime.registerJavaMethod (coreInitializedCallback, "coreInitialized");
        v8Runtime.registerJavaMethod (resourceUrlsRetrievedCallback, "resourceUrlsRetrieved");
        v8Runtime.registerJavaMethod (worldCreatedCallback, "worldCreated");
        v8Runtime.registerJavaMethod (worldClearedCallback, "worldCleared");
        v8Runtime.registerJavaMethod (killAnimateCallback, "killAnimate");
        v8Runtime.registerJavaMethod (goToViewCallback, "goToView");
        v8Runtime.registerJavaMethod (openUrlCallback, "openUrl");
        v8Runtime.registerJavaMethod (getCurrentWorldIndexCallback, "getCurrentWorldIndex");
        v8Runtime.registerJavaMethod (changeLanguageCallback, "changeLanguage");
        v8Runtime.registerJavaMethod (createProxyCallback, "createProxy");
        v8Runtime.registerJavaMethod (addProxyCallback, "addProxy");
        v8Runtime.registerJavaMethod (removeProxyCallback, "removeProxy");
        v8Runtime.registerJavaMethod (loadCallback, "load");
        v8Runtime.registerJavaMethod (unloadCallback, "unload");
        v8Runtime.registerJavaMethod (clearCallback, "clear");
        v8Runtime.registerJavaMethod (callMethodCallback, "callMethod");
        v8Runtime.registerJavaMethod (setPropertyCallback, "setProperty");
        v8Runtime.registerJavaMethod (getPropertyCallback, "getProperty");
        v8Runtime.registerJavaMethod (addEventListenerCallback, "addEventListener");
        v8Runtime.registerJavaMethod (removeEventListenerCallback, "removeEventListener");
        v8Runtime.registerJavaMethod (animateAllCallback, "animateAll");
        v8Runtime.registerJavaMethod (animateCallback, "animate");
        v8Runtime.registerJavaMethod (setTimeoutCallback, "setTimeout");

        // An unreadable asset is only printed; the runtime then keeps its Java globals but has no
        // script.
        try {
            // The asset is opened through the application's global context, and try-with-resources
            // closes the stream before any IOException is handled.
            try (InputStream script = PSCActivityUtil.getGlobalContext ().getAssets ().open ("js/v8.js")) {
                v8Runtime.executeVoidScript (IOUtils.toString (script));
            }
        } catch (IOException e) {
            e.printStackTrace ();
        }
    }

    private void registerConsole () {
        // Scripts get console.log and console.err, each taking one string and mapped by reflection
        // onto the Console methods.
        Console console = new Console ();
        V8Object v8Console = new V8Object (v8Runtime);
        v8Runtime.add ("console", v8Console);
        v8Console.registerJavaMethod (console, "log", "log", new Class <?>[] { String.class });
        v8Console.registerJavaMethod (console, "err", "err", new Class <?>[] { String.class });
        // The global keeps the console object alive, so the Java handle can be released right
        // after it is added.
        v8Console.release ();
    }

    /**
     * Accepts null. A failing release is swallowed, except in debug builds, where the exception is
     * rethrown.
     */
    private void releaseQuietly (Releasable releasable) {
        if (releasable != null) {
            try {
                releasable.release ();
            } catch (Exception e) {
                if (PSCApplicationUtil.isAppDebug ()) {
                    throw e;
                }
            }
        }
    }

    /**
     * Routes script console output to the debug trace log, tagged [INFO] for log and [ERROR] for
     * err.
     */
    class Console {
        public void err (String log) {
            PSCDebug.log ().trace ("[ERROR] %s", log);
        }

        public void log (String log) {
            PSCDebug.log ().trace ("[INFO] %s", log);
        }
    }
}
