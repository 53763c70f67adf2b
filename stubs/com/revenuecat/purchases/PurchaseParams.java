// Stand-in for RevenueCat's com.revenuecat.purchases.PurchaseParams (not served here).
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

import java.util.Objects;

public final class PurchaseParams {
    private final StoreProduct product;

    PurchaseParams(StoreProduct product) {
        this.product = product;
    }

    public static final class Builder {
        private final StoreProduct product;

        /** The product must be one the store gave (non-null, as the SDK requires). */
        public Builder(Activity activity, StoreProduct product) {
            this.product = Objects.requireNonNull(product);
        }

        public PurchaseParams build() {
            return new PurchaseParams(product);
        }
    }
}
