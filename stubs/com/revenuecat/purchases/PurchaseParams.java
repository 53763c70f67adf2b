// Stand-in for RevenueCat's com.revenuecat.purchases.PurchaseParams (not served here).
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public final class PurchaseParams {
    private final StoreProduct product;

    PurchaseParams(StoreProduct product) {
        this.product = product;
    }

    public static final class Builder {
        private final StoreProduct product;

        public Builder(Activity activity, StoreProduct product) {
            this.product = product;
        }

        public PurchaseParams build() {
            return new PurchaseParams(product);
        }
    }
}
