/*
 * Packages one call on the billing client as a Callable, so it can run later, for example on an
 * executor. The constructor stores its four arguments unchanged, and call() passes the Bundle,
 * Activity and ResultReceiver, in that order, to the client's q0 method.
 */
package billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.concurrent.Callable;

public final class ActivityLaunchTask implements Callable {
    public final Activity activity;
    public final com.android.billingclient.api.b_2 billingClient;
    public final Bundle extras;
    public final ResultReceiver resultReceiver;

    public ActivityLaunchTask(com.android.billingclient.api.b_2 billingClient, Bundle bundle, Activity activity, ResultReceiver resultReceiver) {
        this.billingClient = billingClient;
        this.extras = bundle;
        this.activity = activity;
        this.resultReceiver = resultReceiver;
    }

    /**
     * Always returns null. A RemoteException thrown by q0 is not caught here and leaves call() as
     * it is.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() throws RemoteException {
        com.android.billingclient.api.b_2 client = this.billingClient;
        client.q0(this.extras, this.activity, this.resultReceiver);
        return null;
    }
}
