// Stand-in for RevenueCat's com.revenuecat.purchases.LogLevel (not served here).
package com.revenuecat.purchases;

public enum LogLevel {
    DEBUG
}
