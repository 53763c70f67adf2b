// Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreTransaction (not served here):
// the store's record of a purchase. The billing stand-in completes no purchase, so none is made.
package com.revenuecat.purchases.models;

public final class StoreTransaction {
    private StoreTransaction() {
    }
}
