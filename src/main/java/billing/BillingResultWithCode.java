/*
 * Holds a BillingResult together with a separate int response code. Both final fields are set once
 * in the constructor and read back through the getters.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public final class BillingResultWithCode {
    public final BillingResult result;
    public final int responseCode;

    public BillingResultWithCode(BillingResult result, int responseCode) {
        this.result = result;
        this.responseCode = responseCode;
    }

    public final BillingResult getResult() {
        return this.result;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }
}
