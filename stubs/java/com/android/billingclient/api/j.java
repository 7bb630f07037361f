// Stand-in for the billing library's purchase (called by its short name): the sku bought and
// whether it is a subscription.
package com.android.billingclient.api;

public class j {

    private final String sku;
    private final boolean subscription;

    public j(String sku, boolean subscription) {
        this.sku = sku;
        this.subscription = subscription;
    }

    public String getSku() {
        return sku;
    }

    public boolean isSubscription() {
        return subscription;
    }
}
