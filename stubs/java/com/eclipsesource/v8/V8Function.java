// Stand-in for J2V8's com.eclipsesource.v8.V8Function, over a Rhino function.
package com.eclipsesource.v8;

import org.mozilla.javascript.Function;

public class V8Function extends V8Object {
    private final Function function;

    V8Function(V8 runtime, Function function) {
        super(runtime, function);
        this.function = function;
    }

    /**
     * Calls the function on the runtime's thread, with receiver as this (the global object when
     * null) and the values of parameters (none when null).
     */
    public Object call(V8Object receiver, V8Array parameters) {
        V8 rt = runtime;
        Object[] args = parameters == null ? new Object[0] : parameters.values();
        Object result = function.call(rt.context, rt.object, receiver == null ? rt.object : receiver.object, args);
        return toJava(rt, result);
    }
}
