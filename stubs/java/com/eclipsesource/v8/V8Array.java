// Stand-in for J2V8's com.eclipsesource.v8.V8Array: the arguments of a call between JavaScript
// and Java, over Rhino values.
package com.eclipsesource.v8;

public class V8Array extends V8Object {
    private final Object[] values;

    V8Array(V8 runtime, Object[] values) {
        super(runtime, null);
        this.values = values;
    }

    public int length() {
        return values.length;
    }

    /**
     * The index-th value, converted as J2V8 does; null past the end.
     */
    public Object get(int index) {
        return index < values.length ? toJava(runtime, values[index]) : null;
    }

    Object[] values() {
        return values;
    }
}
