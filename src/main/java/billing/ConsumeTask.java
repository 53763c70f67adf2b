/*
 * Defers one call on the billing client as a Callable. The constructor keeps the client, a g_2
 * value and a ConsumeResponseListener, and call() hands the latter two to the client's p0 method.
 */
package billing;

import java.util.concurrent.Callable;

public final class ConsumeTask implements Callable {
    public final com.android.billingclient.api.b_2 billingClient;
    public final ConsumeResponseListener listener;
    public final com.android.billingclient.api.g_2 purchaseToken;

    public ConsumeTask(com.android.billingclient.api.b_2 billingClient, com.android.billingclient.api.g_2 purchaseToken, ConsumeResponseListener consumeResponseListener) {
        this.billingClient = billingClient;
        this.purchaseToken = purchaseToken;
        this.listener = consumeResponseListener;
    }

    /**
     * Returns null every time, so a Future wrapping this task carries no value.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        com.android.billingclient.api.b_2 client = this.billingClient;
        client.p0(this.purchaseToken, this.listener);
        return null;
    }
}
