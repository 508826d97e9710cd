/*
 * Base logger whose methods all have empty bodies, so an instance discards every message, JSON or
 * XML string, and exception it receives. Only the debug level passed to the constructor is kept,
 * in a protected field that subclasses can read.
 */
package com.ixvazo.pandasuitesdk.core.misc.debug.logger;

import com.ixvazo.pandasuitesdk.core.misc.debug.PSCDebug;
import com.ixvazo.pandasuitesdk.external.PSCException;

public class PSCLogger {

    /**
     * The LEVEL_NONE initializer is always overwritten by the constructor argument.
     */
    protected int mDebugLevel = PSCDebug.LEVEL_NONE;

    public PSCLogger(int debugLevel) {
        this.mDebugLevel = debugLevel;
    }

    public void trace(String format, Object... o) {
    }

    public void d(String format, Object... o) {
    }

    public void i(String format, Object... o) {
    }

    public void v(String format, Object... o) {
    }

    public void w(String format, Object... o) {
    }

    public void e(String format, Object... o) {
    }

    public void wtf(String format, Object... o) {
    }

    public void json(String json) {
    }

    public void xml(String xml) {
    }

    public void e(Throwable t) {
    }

    public void e(Throwable t, String format, Object... o) {
    }

    public void e(PSCException exception) {
    }

    public void e(PSCException exception, String format, Object... o) {
    }

    public void d(Object message) {
    }
}
