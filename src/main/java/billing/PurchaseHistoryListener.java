/*
 * Callback that receives a BillingResult and a raw, untyped List of history entries.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchaseHistoryListener {
    void onPurchaseHistoryResponse(BillingResult result, List history);
}
