// Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesConfiguration (not served here).
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    private final String apiKey;

    protected PurchasesConfiguration(Builder builder) {
        this.apiKey = builder.apiKey;
    }

    public static class Builder {
        private final String apiKey;

        /**
         * The context is dropped here, while RevenueCat's builder keeps it in the configuration.
         */
        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
