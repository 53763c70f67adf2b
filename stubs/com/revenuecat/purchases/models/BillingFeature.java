// Stand-in for RevenueCat's com.revenuecat.purchases.models.BillingFeature (not served here).
package com.revenuecat.purchases.models;

public enum BillingFeature {
    SUBSCRIPTIONS
}
