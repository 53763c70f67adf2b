// Stand-in for RevenueCat's com.revenuecat.purchases.models.StoreProduct (not served here).
package com.revenuecat.purchases.models;

public interface StoreProduct {
    Price getPrice();
}
