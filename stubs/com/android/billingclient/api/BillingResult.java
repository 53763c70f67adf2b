// Stand-in for Google Play Billing's com.android.billingclient.api.BillingResult (billingclient,
// not served here), the one billing type that billing/ BillingResultWithCode, PurchasesListener and
// PurchaseHistoryListener name. Nothing in the app makes or reads one.
package com.android.billingclient.api;

public final class BillingResult {
    private BillingResult() {
    }
}
