// Stand-in for RevenueCat's com.revenuecat.purchases.Package (not served here).
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public final class Package {
    private final StoreProduct product;

    /**
     * Only the product is held here, while RevenueCat's Package also has an identifier and a
     * package type.
     */
    public Package(StoreProduct product) {
        this.product = product;
    }

    public StoreProduct getProduct() {
        return product;
    }
}
