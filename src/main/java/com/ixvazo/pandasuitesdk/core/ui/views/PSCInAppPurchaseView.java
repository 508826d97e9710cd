/*
 * Presents an in-app product through the Checkout billing library and reports its state to
 * JavaScript by triggering window.core events keyed by proxyId. setProductId and restore load the
 * inventory into product. notifyPurchaseState then sends OBJECT_PURCHASED or OBJECT_NOT_PURCHASED
 * after alloc or load, once both have happened and the view is unmuted, and again on unmuting. buy
 * starts a purchase flow, consumes an owned consumable or reports completion. The listeners reload
 * the inventory before they trigger events.
 */
package com.ixvazo.pandasuitesdk.core.ui.views;

import android.content.Context;

import com.ixvazo.pandasuitesdk.core.misc.billing.PSCBillingManager;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;

public class PSCInAppPurchaseView extends PSCPObjectView {
    /**
     * Stays null until an inventory load returns a supported "inapp" product. buy and
     * notifyPurchaseState do nothing while it is null.
     */
    private Inventory.Product product;
    private String productId;
    private Boolean consumable = false;
    /**
     * Blocks a second purchase flow until the listener's callback clears it.
     */
    private boolean purchasing = false;

    public PSCInAppPurchaseView(Context context) {
        super(context);
    }

    /**
     * The check mirrors the one in load, so whichever of alloc and load completes second sends the
     * state.
     */
    @Override
    public void alloc() {
        super.alloc();
        if (!isLoaded() || mMuted) {
            return;
        }

        notifyPurchaseState();
    }

    /**
     * Not owned starts a purchase. Owned and consumable consumes it, which only reloads the
     * inventory and triggers no event. Owned otherwise reports completion. An unknown SKU does
     * nothing.
     */
    public void buy() {
        if (product == null) return;

        final Sku sku = product.getSku(productId);

        if (sku != null) {
            final Purchase existingPurchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

            if (existingPurchase == null) {
                this.startPurchase(sku);
            } else if (consumable) {
                consumePurchase(existingPurchase);
            } else {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')");
            }
        }
    }

    @Override
    public void load() {
        super.load();

        if (!isAllocated() || mMuted) return;

        notifyPurchaseState();
    }

    public void restore() {
        loadInventory(new Runnable() {
            @Override
            public void run() {
                notifyPurchaseState();
            }
        });
    }

    public void setConsumable(Boolean consumable) {
        this.consumable = consumable;
    }

    @Override
    public void setMuted(Boolean muted) {
        final boolean isCurrentlyMuted = mMuted;

        super.setMuted(muted);

        // Notifies only on the change from muted to unmuted while allocated and loaded.
        if (!isAllocated || !isLoaded || !isCurrentlyMuted || muted) return;

        notifyPurchaseState();
    }

    public void setProductId(String productId) {
        this.productId = productId;
        reloadInventory();
    }

    private void reloadInventory() {
        loadInventory(null);
    }

    private void notifyPurchaseState() {
        if (product == null) return;

        final Sku sku = product.getSku(productId);

        if (sku != null) {
            final Purchase existingPurchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

            if (existingPurchase != null) {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')");
            } else {
                manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')");
            }
        }  else {
            manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')");
        }
    }

    /**
     * The flag is cleared by the listener callback after error or success handling. For
     * consumables this happens only after consumption and an inventory reload.
     */
    private void startPurchase(Sku sku) {
        final UiCheckout checkout = PSCBillingManager.getInstance().getCheckout();

        if (purchasing) return;
        purchasing = true;

        checkout.startPurchaseFlow(sku, null, new PurchaseListener(new Runnable() {
            @Override
            public void run() {
                purchasing = false;
            }
        }));
    }

    private void consumePurchase(final Purchase purchase) {
        consumeAndRun(purchase, null);
    }

    private void consumeAndRun(final Purchase purchase, final Runnable callback) {
        final Checkout checkout = PSCBillingManager.getInstance().getCheckout();

        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(@Nonnull BillingRequests requests) {
                requests.consume(purchase.token, new ConsumeListener(callback));
            }
        });
    }

    /**
     * With no productId or no checkout this returns at once, and the callback never runs. The
     * request covers all purchases plus the "inapp" SKU for productId. An unsupported product
     * leaves product unchanged and skips the callback.
     */
    private void loadInventory(final Runnable callback) {
        if (productId == null || PSCBillingManager.getInstance().getCheckout() == null) return;

        final Inventory.Request request = Inventory.Request.create();
        request.loadAllPurchases();
        request.loadSkus("inapp", productId);

        PSCBillingManager.getInstance().getCheckout().loadInventory(request, new Inventory.Callback() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                final Inventory.Product current = products.get("inapp");

                if (!current.supported) return;

                product = current;

                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        private Runnable callback = null;

        public PurchaseListener(Runnable callback) {
            this.callback = callback;
        }

        /**
         * The inventory is reloaded first so product reflects current ownership. Any code other
         * than 7 reports an error and not purchased.
         */
        @Override
        public void onError(final int code, @Nonnull Exception e) {
            loadInventory(new Runnable() {
                @Override
                public void run() {
                    // 7: item already owned
                    if (code == 7) {
                        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')");
                        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')");
                    } else {
                        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_ERROR')");
                        manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_NOT_PURCHASED')");
                    }

                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void onSuccess(@Nonnull final Purchase purchase) {
            loadInventory(new Runnable() {
                @Override
                public void run() {
                    manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASE_COMPLETE')");
                    manager.callJavascript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_PURCHASED')");

                    final Runnable finish = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    };

                    if (consumable) {
                        consumeAndRun(purchase, finish);
                    } else {
                        finish.run();
                    }
                }
            });
        }
    }

    /**
     * Success and error both reload the inventory and then run the callback.
     */
    private class ConsumeListener extends EmptyRequestListener<Object> {
        private Runnable callback = null;

        public ConsumeListener(Runnable callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int i, @Nonnull Exception e) {
            loadInventory(callback);
        }

        @Override
        public void onSuccess(@Nonnull Object o) {
            loadInventory(callback);
        }
    }
}
