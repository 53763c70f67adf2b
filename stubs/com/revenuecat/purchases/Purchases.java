// Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (purchases-android), which is not
// served here; billing services are not rebuilt. It always answers unpaid: every CustomerInfo it
// gives has no "Premium" entitlement, canMakePayments answers false, offerings and purchases
// answer with an error, restore finds nothing. Callbacks come on the main looper, as the SDK's do.
// A test that needs a paying user replaces customerInfo by reflection from src/test.
package com.revenuecat.purchases;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Purchases {
    private static Purchases sharedInstance;

    private final String anonymousId = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    private String appUserID = anonymousId;
    private CustomerInfo customerInfo = new CustomerInfo(new EntitlementInfos(Collections.emptyMap()));

    private Purchases() {
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases.configure has not been called");
        }
        return sharedInstance;
    }

    public static void canMakePayments(Context context, List<BillingFeature> features, Callback<Boolean> callback) {
        post(() -> callback.onReceived(false));
    }

    public String getAppUserID() {
        return appUserID;
    }

    public void logIn(String newAppUserID, LogInCallback callback) {
        appUserID = newAppUserID;
        post(() -> callback.onReceived(customerInfo, false));
    }

    public void logOut() {
        appUserID = anonymousId;
    }

    /** Subscriber attributes go to RevenueCat's servers; nothing here reads them back. */
    public void setAttributes(Map<String, String> attributes) {
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        post(() -> callback.onReceived(customerInfo));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        post(() -> callback.onError(new PurchasesError("The store is not available")));
    }

    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        post(() -> callback.onError(new PurchasesError("The store is not available"), false));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        post(() -> callback.onReceived(customerInfo));
    }
}
