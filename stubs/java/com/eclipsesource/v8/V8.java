// Stand-in for J2V8's com.eclipsesource.v8.V8 (no J2V8 build loads on these machines): a JavaScript
// runtime over Rhino (org.mozilla:rhino, ES5 and more, interpreted). As with J2V8, a runtime
// belongs to the thread that created it, which must also release it.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class V8 extends V8Object {
    final Context context;

    private V8(String globalAlias) {
        context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        ScriptableObject global = context.initStandardObjects();
        this.runtime = this;
        this.object = global;
        if (globalAlias != null) {
            ScriptableObject.putProperty(global, globalAlias, global);
        }
    }

    public static V8 createV8Runtime(String globalAlias) {
        return new V8(globalAlias);
    }

    public void executeVoidScript(String script) {
        checkThread();
        context.evaluateString(object, script, "script", 1, null);
    }

    public void release(boolean reportMemoryLeaks) {
        checkThread();
        Context.exit();
    }

    @Override
    public void release() {
        release(true);
    }

    private void checkThread() {
        if (Context.getCurrentContext() != context) {
            throw new Error("Invalid V8 thread access");
        }
    }

    Object toJavaScript(Object value) {
        if (value instanceof V8Object) {
            return ((V8Object) value).object;
        }
        return value == null ? null : Context.javaToJS(value, object);
    }
}
