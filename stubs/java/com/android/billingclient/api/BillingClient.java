// Stand-in for the store's billing client: it takes no payment, so every purchase flow ends
// cancelled and the store holds no purchases. Only a test's own call to addPurchase puts one there.
package com.android.billingclient.api;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<j> purchases);
    }

    private static final List<j> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static synchronized void addPurchase(j purchase) {
        purchases.add(purchase);
    }

    public void startConnection() {
        ready = true;
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The listener hears the cancel before this returns, with a null list; the library reports
     * only after the purchase screen closes.
     */
    public void launchBillingFlow(Activity activity, String sku) {
        listener.onPurchasesUpdated(USER_CANCELED, null);
    }

    public List<j> queryPurchases() {
        synchronized (BillingClient.class) {
            return new ArrayList<>(purchases);
        }
    }
}
