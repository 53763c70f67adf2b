/*
 * Callback that receives a BillingResult and a raw List of purchases.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}
