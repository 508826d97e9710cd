/*
 * Subscribes to ReactiveNetwork's connectivity stream while started and, on the main thread, hands
 * each Connectivity value to the IPSCNetworkReceptor delegates. The Subscription is the only
 * state; stopping unsubscribes and clears it. isOnline is a one-off check that needs no instance.
 */
package com.ixvazo.pandasuitesdk.core.ui.views.detector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Tells its IPSCNetworkReceptor delegates the network connectivity each time it changes.
 */
public class PSCNetworkDetectorView extends PSCBaseDetectorView {
    private Subscription subscription = null;

    public PSCNetworkDetectorView(Context context) {
        super(context);
    }

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isOnline() {
        // Uses the application-wide context from PSCActivityUtil, so it works without a view.
        ConnectivityManager connectivity = (ConnectivityManager) PSCActivityUtil.getGlobalContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A missing connectivity service or no active network counts as offline.
        return info != null && info.isConnected();
    }

    @Override
    protected boolean onStartSensor() {
        subscription = ReactiveNetwork.observeNetworkConnectivity(getContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Connectivity>() {
                    @Override
                    public void call(Connectivity connectivity) {
                        for (IPSCNetworkReceptor receptor : getDelegates(IPSCNetworkReceptor.class)) {
                            receptor.onNetworkChanged(connectivity);
                        }
                    }
                });
        return true;
    }

    @Override
    protected void onStopSensor() {
        // The null check makes a repeated stop, or a stop without a start, do nothing.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }
}
