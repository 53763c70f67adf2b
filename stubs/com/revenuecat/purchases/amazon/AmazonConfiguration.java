// Stand-in for RevenueCat's com.revenuecat.purchases.amazon.AmazonConfiguration (not served here):
// the configuration for the Amazon Appstore; the billing stand-in answers the same for both stores.
package com.revenuecat.purchases.amazon;

import android.content.Context;

import com.revenuecat.purchases.PurchasesConfiguration;

public class AmazonConfiguration extends PurchasesConfiguration {
    AmazonConfiguration(Builder builder) {
        super(builder);
    }

    public static class Builder extends PurchasesConfiguration.Builder {
        public Builder(Context context, String apiKey) {
            super(context, apiKey);
        }

        @Override
        public PurchasesConfiguration build() {
            return new AmazonConfiguration(this);
        }
    }
}
