// Stand-in for J2V8's com.eclipsesource.v8.V8Object, over a Rhino object (org.mozilla:rhino).
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.Method;

public class V8Object implements Releasable {
    protected V8 runtime;
    protected Scriptable object;

    protected V8Object() {
    }

    public V8Object(V8 runtime) {
        this(runtime, runtime.context.newObject(runtime.object));
    }

    V8Object(V8 runtime, Scriptable object) {
        this.runtime = runtime;
        this.object = object;
    }

    public V8Object add(String key, int value) {
        ScriptableObject.putProperty(object, key, value);
        return this;
    }

    public V8Object add(String key, V8Object value) {
        ScriptableObject.putProperty(object, key, value.object);
        return this;
    }

    public V8Object registerJavaMethod(final JavaVoidCallback callback, String jsFunctionName) {
        return register(jsFunctionName, new Bridge() {
            Object invoke(V8Object receiver, V8Array parameters) {
                callback.invoke(receiver, parameters);
                return null;
            }
        });
    }

    public V8Object registerJavaMethod(final JavaCallback callback, String jsFunctionName) {
        return register(jsFunctionName, new Bridge() {
            Object invoke(V8Object receiver, V8Array parameters) {
                return callback.invoke(receiver, parameters);
            }
        });
    }

    /**
     * Exposes the public method methodName of object, taking parameterTypes, as jsFunctionName.
     */
    public V8Object registerJavaMethod(final Object target, String methodName, String jsFunctionName, Class<?>[] parameterTypes) {
        final Method method;
        try {
            method = target.getClass().getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
        method.setAccessible(true);
        return register(jsFunctionName, new Bridge() {
            Object invoke(V8Object receiver, V8Array parameters) {
                Object[] args = new Object[method.getParameterTypes().length];
                for (int i = 0; i < args.length; i++) {
                    Object value = parameters.get(i);
                    args[i] = method.getParameterTypes()[i] == String.class && value != null ? String.valueOf(value) : value;
                }
                try {
                    return method.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private V8Object register(String name, final Bridge bridge) {
        BaseFunction function = new BaseFunction(runtime.object, ScriptableObject.getFunctionPrototype(runtime.object)) {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                V8Object receiver = new V8Object(runtime, thisObj);
                return runtime.toJavaScript(bridge.invoke(receiver, new V8Array(runtime, args)));
            }
        };
        ScriptableObject.putProperty(object, name, function);
        return this;
    }

    /**
     * Nothing to free: Rhino's objects live on the Java heap.
     */
    @Override
    public void release() {
    }

    private abstract static class Bridge {
        abstract Object invoke(V8Object receiver, V8Array parameters);
    }

    /**
     * A JavaScript value as J2V8 hands it to Java: strings, Integer or Double, Boolean, functions,
     * arrays and objects; null for null and undefined.
     */
    static Object toJava(V8 runtime, Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
        }
        if (value instanceof org.mozilla.javascript.Function) {
            return new V8Function(runtime, (org.mozilla.javascript.Function) value);
        }
        if (value instanceof NativeArray) {
            return new V8Array(runtime, ((NativeArray) value).toArray());
        }
        if (value instanceof Scriptable) {
            return new V8Object(runtime, (Scriptable) value);
        }
        return value;
    }
}
