// Stand-in for RevenueCat's com.revenuecat.purchases.Offering (not served here): its monthly and
// annual packages.
package com.revenuecat.purchases;

public final class Offering {
    private final Package monthly;
    private final Package annual;

    public Offering(Package monthly, Package annual) {
        this.monthly = monthly;
        this.annual = annual;
    }

    public Package getMonthly() {
        return monthly;
    }

    public Package getAnnual() {
        return annual;
    }
}
