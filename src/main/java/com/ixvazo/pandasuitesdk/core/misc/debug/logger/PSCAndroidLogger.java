/*
 * Sends the SDK's log messages to android.util.Log under one fixed tag. Every public method maps
 * to a level and passes through a single helper. The helper drops messages above the level the
 * logger was built with and formats the text. It then appends a stack trace when a throwable is
 * given and picks the Log priority from the level.
 */
package com.ixvazo.pandasuitesdk.core.misc.debug.logger;

import android.util.Log;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.external.PSCException;

/**
 * Logger of debuggable apps: writes to android.util.Log each message whose level is at or below
 * the level it was made with (LEVEL_ERROR = 1 ... LEVEL_VERBOSE = 5).
 */
public class PSCAndroidLogger extends PSCLogger {
    private static final String TAG = "PandaSuiteSDK";

    public PSCAndroidLogger(int debugLevel) {
        super(debugLevel);
    }

    /**
     * mDebugLevel comes from the parent PSCLogger. A logger built with LEVEL_ERROR keeps only
     * error calls, because every other level is higher and returns here.
     */
    private void log(int level, Throwable t, String format, Object... o) {
        if (level > mDebugLevel) {
            return;
        }
        // A null format gives an empty message. With no arguments the format is used as is, so a
        // '%' in a plain message, or in text from json() and xml(), is never read as a format
        // specifier.
        String message = format == null ? "" : (o == null || o.length == 0 ? format : String.format(format, o));
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        int priority;
        switch (level) {
            case PSCDebug.LEVEL_ERROR: priority = Log.ERROR; break;
            case PSCDebug.LEVEL_WARNING: priority = Log.WARN; break;
            case PSCDebug.LEVEL_INFO: priority = Log.INFO; break;
            case PSCDebug.LEVEL_DEBUG: priority = Log.DEBUG; break;
            // Any level not matched above, LEVEL_VERBOSE included, is written at VERBOSE priority.
            default: priority = Log.VERBOSE; break;
        }
        Log.println(priority, TAG, message);
    }

    @Override
    public void trace(String format, Object... o) {
        log(PSCDebug.LEVEL_VERBOSE, null, format, o);
    }

    @Override
    public void d(String format, Object... o) {
        log(PSCDebug.LEVEL_DEBUG, null, format, o);
    }

    @Override
    public void i(String format, Object... o) {
        log(PSCDebug.LEVEL_INFO, null, format, o);
    }

    @Override
    public void v(String format, Object... o) {
        log(PSCDebug.LEVEL_VERBOSE, null, format, o);
    }

    @Override
    public void w(String format, Object... o) {
        log(PSCDebug.LEVEL_WARNING, null, format, o);
    }

    @Override
    public void e(String format, Object... o) {
        log(PSCDebug.LEVEL_ERROR, null, format, o);
    }

    @Override
    public void wtf(String format, Object... o) {
        // wtf is logged as an ordinary error, not through Log.wtf.
        log(PSCDebug.LEVEL_ERROR, null, format, o);
    }

    @Override
    public void json(String json) {
        log(PSCDebug.LEVEL_DEBUG, null, json);
    }

    @Override
    public void xml(String xml) {
        log(PSCDebug.LEVEL_DEBUG, null, xml);
    }

    @Override
    public void e(Throwable t) {
        // With a null format the message is empty, so the output starts with a newline followed by
        // the stack trace.
        log(PSCDebug.LEVEL_ERROR, t, null);
    }

    @Override
    public void e(Throwable t, String format, Object... o) {
        log(PSCDebug.LEVEL_ERROR, t, format, o);
    }

    @Override
    public void e(PSCException exception) {
        // The wrapped throwable, if there is one, supplies the stack trace, and the exception type
        // alone is the message.
        log(PSCDebug.LEVEL_ERROR, exception.getException(), String.valueOf(exception.getType()));
    }

    @Override
    public void e(PSCException exception, String format, Object... o) {
        // 'TYPE: ' is put in front of the format before formatting, so the arguments still fill
        // the caller's specifiers.
        log(PSCDebug.LEVEL_ERROR, exception.getException(), exception.getType() + ": " + format, o);
    }

    @Override
    public void d(Object message) {
        log(PSCDebug.LEVEL_DEBUG, null, String.valueOf(message));
    }
}
