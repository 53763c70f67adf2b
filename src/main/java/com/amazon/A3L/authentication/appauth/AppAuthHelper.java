/*
 * Wraps the AppAuth and Task calls used by the sign-in client. A revoke runs a RevokeAccess
 * callable on a single-thread executor created for that call. A second executor of the same kind
 * waits for the resulting HTTP status and turns it into a Task<Void>. Intent parsing and
 * auth-state updates are handed to AppAuth and the static AuthStateManager. Sign-out is judged a
 * success when AuthStateManager can no longer read a saved account.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

public class AppAuthHelper {

    /**
     * Returns at once. Calling shutdown right after submit still lets the queued revoke run to
     * completion, and the executor's thread can then exit, so no executor outlives its work.
     */
    public Future<Integer> executeRevokeAccess() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> future = executor.submit(new RevokeAccess());
        executor.shutdown();
        return future;
    }

    public AuthorizationException getAuthorizationException(Intent intent) {
        return AuthorizationException.fromIntent(intent);
    }

    public AuthorizationResponse getAuthorizationResponse(Intent intent) {
        return AuthorizationResponse.fromIntent(intent);
    }

    /**
     * The caller never blocks; a background thread waits up to 2000 ms for the status code. HTTP
     * 200 resolves the task with null. Any other status fails it with APIException code 7, so a
     * status of 400 gives "Revoke access failed with HTTP Status: 400". The second get returns at
     * once because the future is already done. Execution, interruption and timeout failures become
     * the task's exception as they are.
     */
    public Task<Void> handleRevokeAccessResponse(Future<Integer> statusCode) {
        TaskCompletionSource<Void> revokeAccessTaskCompletionSource = new TaskCompletionSource<>();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
                     @Override
                     @SuppressWarnings({"checkstyle:IllegalCatch", "PMD.AvoidCatchingGenericException"})
                     public void run() {
                         try {
                             if (statusCode.get(2000, TimeUnit.MILLISECONDS) == HttpsURLConnection.HTTP_OK) {
                                 revokeAccessTaskCompletionSource.setResult(null);
                             } else {
                                 revokeAccessTaskCompletionSource.setException(
                                         new APIException(
                                                 7,
                                                 "Revoke access failed with HTTP Status: "
                                                         + statusCode.get(2000, TimeUnit.MILLISECONDS)));
                             }
                         } catch (ExecutionException | InterruptedException | TimeoutException e) {
                             revokeAccessTaskCompletionSource.setException(e);
                         }
                     }
                 });
        executor.shutdown();
        return revokeAccessTaskCompletionSource.getTask();
    }

    /**
     * Succeeds only when no saved account can be read back, which holds once the preferences have
     * been cleared; otherwise the task fails with APIException code 8. Calling
     * getLastSignedInAccount also reloads the refresh token field from the preferences.
     */
    public Task<Void> handleSignOutResult(Context context) {
        TaskCompletionSource<Void> signOutTaskCompletionSource = new TaskCompletionSource<>();
        if (AuthStateManager.getLastSignedInAccount() == null) {
            signOutTaskCompletionSource.setResult(null);
        } else {
            signOutTaskCompletionSource.setException(new APIException(8));
        }
        return signOutTaskCompletionSource.getTask();
    }

    public void updateAuthState(AuthorizationResponse authorizationResponse,
                                AuthorizationException authorizationException) {
        AuthStateManager.updateWithAuthResponse(authorizationResponse, authorizationException);
    }
}
