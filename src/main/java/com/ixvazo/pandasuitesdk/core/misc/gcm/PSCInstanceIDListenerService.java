/*
 * Reacts to an instance ID token refresh by clearing and redoing the push registration through the
 * manager.
 */
package com.ixvazo.pandasuitesdk.core.misc.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PSCInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        PSCGCMManager.getInstance().reloadRemoteNotifications();
    }
}
