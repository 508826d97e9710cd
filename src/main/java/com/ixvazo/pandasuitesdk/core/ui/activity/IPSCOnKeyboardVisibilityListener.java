/*
 * Callback taking one boolean that reports a keyboard visibility change.
 */
package com.ixvazo.pandasuitesdk.core.ui.activity;

public interface IPSCOnKeyboardVisibilityListener {

    public void onVisibilityChanged(boolean visible);

}
