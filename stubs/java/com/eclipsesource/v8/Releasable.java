// Stand-in for J2V8's com.eclipsesource.v8.Releasable (no J2V8 build loads on these machines);
// the V8 stand-in here runs over Rhino.
package com.eclipsesource.v8;

public interface Releasable {
    void release();
}
