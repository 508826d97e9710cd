/*
 * Manages in-app billing through the Android Checkout library in one shared instance. start lazily
 * builds a Billing object keyed with the current channel's Google Play public key, then creates
 * and starts an activity checkout bound to the project folder activity. stop stops the checkout
 * and discards both objects, so the next start reads the key again. Activity results are forwarded
 * through onActivityResult while a checkout exists.
 */
package com.ixvazo.pandasuitesdk.core.misc.billing;

import android.content.Intent;

import com.ixvazo.pandasuitesdk.core.channels.PSCChannelModel;
import com.ixvazo.pandasuitesdk.core.channels.PSCChannelsManager;
import com.ixvazo.pandasuitesdk.core.utils.PSCActivityUtil;
import com.ixvazo.pandasuitesdk.external.IPSCChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;

public class PSCBillingManager {

    // Private members

    private Billing billing = null;
    private ActivityCheckout checkout = null;

    private static final String PSC_GOOGLE_PLAY_TYPE_NAME = "GooglePlay";

    // Singleton implementation

    private static PSCBillingManager instance = null;

    public static synchronized PSCBillingManager getInstance() {
        // Lazy initialization
        if (instance == null) {
            instance = new PSCBillingManager();
        }
        return instance;
    }

    // Public methods

    public ActivityCheckout getCheckout() {
        return checkout;
    }

    /**
     * Scans the current channel model's in-app purchases under the GooglePlay type and takes the
     * pk value of the first entry that holds a String. A missing channel, model, map or entry
     * leaves the key null, and the literal DEFAULT is passed to the library instead.
     */
    public void initializeBilling() {

        // Find the In-App Purchases key

        String publicKey = null;
        IPSCChannel channel = PSCChannelsManager.getInstance().getCurrentChannel();
        if (channel != null) {
            PSCChannelModel channelModel = PSCChannelsManager.getInstance().getModel(channel);
            if (channelModel != null) {
                LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> inAppPurchases = channelModel.getInAppPurchases();
                if (inAppPurchases != null) {
                    Iterator<String> keys = inAppPurchases.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key != null && key.equals(PSC_GOOGLE_PLAY_TYPE_NAME)) {
                            ArrayList<LinkedHashMap<String, Object>> purchases = inAppPurchases.get(key);
                            if (purchases != null) {
                                Iterator<LinkedHashMap<String, Object>> purchasesIterator = purchases.iterator();
                                while (purchasesIterator.hasNext()) {
                                    LinkedHashMap<String, Object> purchase = purchasesIterator.next();
                                    if (purchase != null && purchase.containsKey("pk")) {
                                        Object pk = purchase.get("pk");
                                        if (pk != null && pk instanceof String) {
                                            publicKey = (String)pk;
                                            // break ends only the entry loop. The key loop keeps
                                            // running, but map keys are unique, so no second
                                            // GooglePlay list can match.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Load billing with the key

        final String securePublicKey = publicKey == null ? "DEFAULT" : publicKey;
        // The anonymous configuration returns the captured key each time the library asks for it,
        // so changing publicKey later has no effect on this Billing object.
        billing = new Billing(PSCActivityUtil.getGlobalContext(), new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return securePublicKey;
            }
        });
    }

    /**
     * Precondition: start must already have created the checkout, because this dereferences it
     * without a null check.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.checkout.onActivityResult(requestCode, resultCode, data);
    }

    public void start() {
        if (this.billing == null) {
            this.initializeBilling();
        }

        // A second start without an intervening stop keeps the existing checkout instead of
        // creating another one.
        if (this.billing != null && this.checkout == null) {
            checkout = Checkout.forActivity(PSCActivityUtil.getProjectFolderActivity(), this.billing);
            checkout.start();
        }
    }

    public void stop() {
        if (checkout != null) {
            checkout.stop();
        }
        // Clearing billing as well makes the next start call initializeBilling again, which picks
        // up the key of whatever channel is current then.
        billing = null;
        checkout = null;
    }
}
