// Stand-in for RevenueCat's com.revenuecat.purchases.EntitlementInfo (not served here).
package com.revenuecat.purchases;

public final class EntitlementInfo {
    private final boolean active;

    public EntitlementInfo(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
