/*
 * Defers one call on the billing client as a Callable. call() passes the stored PdfExporter and
 * ResultCallback to the client's n0 method and returns null. Note that the field named listener
 * holds the PdfExporter argument.
 */
package billing;

import java.util.concurrent.Callable;

public final class HistoryTask implements Callable {
    public final ResultCallback callback;
    public final com.android.billingclient.api.b_2 billingClient;
    public final PdfExporter listener;

    public HistoryTask(com.android.billingclient.api.b_2 billingClient, PdfExporter pdfExporter, ResultCallback resultCallback) {
        this.billingClient = billingClient;
        this.listener = pdfExporter;
        this.callback = resultCallback;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        com.android.billingclient.api.b_2 client = this.billingClient;
        client.n0(this.listener, this.callback);
        return null;
    }
}
