/*
 * A thin layer over the store's BillingClient. The manager registers itself as the client's update
 * listener, so the connect-time query and later store updates both pass through
 * onPurchasesUpdated. That method forwards the list to the BillingListener and raises
 * onSubscribed. The subscribed flag is the only state kept.
 */
package com.ixlevia.avatars.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.j;

import java.util.List;

/**
 * Purchases through the store's billing client. On connect the purchases the store holds are
 * handed to the listener, and a subscription among them is reported.
 */
public class BillingManager implements BillingClient.PurchasesUpdatedListener {

    public interface BillingListener {
        void onPurchasesUpdated(List<j> purchases);

        void onFlagChanged(boolean enabled);

        void onSubscribed();
    }

    private final BillingClient client;
    private final BillingListener listener;
    /**
     * Set true on the first subscription seen and never set back to false here, so onSubscribed
     * fires at most once per manager.
     */
    private boolean subscribed;

    /**
     * Package-private, so instances come from BillingClientFactory. Passing this makes every store
     * update arrive at onPurchasesUpdated below.
     */
    BillingManager(BillingListener listener) {
        this.listener = listener;
        this.client = new BillingClient(this);
    }

    public void connect() {
        client.startConnection();
        // The query result goes through the same callback with OK, so the listener gets the stored
        // list just as it would get a store update.
        onPurchasesUpdated(BillingClient.OK, client.queryPurchases());
    }

    public void disconnect() {
        client.endConnection();
    }

    public void purchase(Activity activity, String sku) {
        client.launchBillingFlow(activity, sku);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<j> purchases) {
        // A non-OK code or a null list is dropped, and the listener hears nothing for that update.
        if (responseCode != BillingClient.OK || purchases == null) {
            return;
        }
        listener.onPurchasesUpdated(purchases);
        // Every item is checked, but the !subscribed guard means only the first subscription ever
        // seen calls onSubscribed; later ones, in this call or later calls, do not.
        for (j purchase : purchases) {
            if (purchase.isSubscription() && !subscribed) {
                subscribed = true;
                listener.onSubscribed();
            }
        }
    }
}
