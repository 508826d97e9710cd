// Stand-in for J2V8's com.eclipsesource.v8.JavaVoidCallback: a Java function that JavaScript calls.
package com.eclipsesource.v8;

public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
