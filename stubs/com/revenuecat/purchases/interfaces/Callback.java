// Stand-in for RevenueCat's com.revenuecat.purchases.interfaces.Callback (not served here).
package com.revenuecat.purchases.interfaces;

public interface Callback<T> {
    void onReceived(T result);
}
