/*
 * Builds a BillingManager that reports to the given listener.
 */
package com.ixlevia.avatars.billing;

import android.content.Context;

public class BillingClientFactory {

    public static BillingManager create(Context context, BillingManager.BillingListener listener) {
        return new BillingManager(listener);
    }
}
