package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import com.github.pwittchen.reactivenetwork.library.Connectivity;

/**
 * Receives the network connectivity whenever it changes.
 */
public interface IPSCNetworkReceptor {
    /**
     * Called on the main thread for each connectivity value the library emits.
     */
    void onNetworkChanged(Connectivity connectivity);
}
