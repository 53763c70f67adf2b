package com.amazon.A3L.authentication.googlesignin;

import android.app.Activity;
import android.content.Context;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps Google Sign-In so callers receive A3LSignInAccount objects and tasks instead of Google
 * account types.
 */
public class GoogleAuthHelper {
    /**
     * Getter of GoogleSignInClient with a specific context
     * @param context is a specific context
     * @param signInOptions is a specified sign-in options
     * @return A GoogleSignInClient which will be fetched based on the context and signInOptions
     */
    public GoogleSignInClient fetchGoogleSignInClient(Context context, GoogleSignInOptions signInOptions) {
        return GoogleSignIn.getClient(context, signInOptions);
    }

    /**
     * Getter of GoogleSignInClient with a specific activity
     * @param activity is a specific activity
     * @param signInOptions is a specified sign-in options
     * @return A GoogleSignInClient which will be fetched based on the activity and signInOptions
     */
    public GoogleSignInClient fetchGoogleSignInClient(Activity activity, GoogleSignInOptions signInOptions) {
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    /**
     * This function will convert a Set containing Scopes into a String containing all the Scopes
     * with values separated by a space.
     *
     * @param scopeSet A set of Scope objects.
     * @return A string representation of the granted scopes or an empty string
     */
    private String fetchScopeStrings(Set<Scope> scopeSet) {
        // Created lazily so a space goes only between entries. A set of scopes a and b gives "a
        // b", in the set's iteration order. An empty set gives "". The set must not be null.
        StringBuilder scopeStringBuilder = null;

        for(Scope scope : scopeSet) {
            if(scopeStringBuilder == null) {
                scopeStringBuilder = new StringBuilder();
            } else {
                scopeStringBuilder.append(" ");
            }
            scopeStringBuilder.append(scope.toString());
        }

        return (scopeStringBuilder != null) ? scopeStringBuilder.toString() : "";
    }

    /**
     * This function will get the signed-in Google account details from a Google sign-in account.
     *
     * @param googleSignInAccount A GoogleSignInAccount object.
     * @return A JSONObject with the signed-in account details.
     * @throws JSONException
     */
    private JSONObject getSignedInAccountDetails(GoogleSignInAccount googleSignInAccount)
            throws JSONException {
        // org.json drops a key when put is given null, so any account field Google leaves empty is
        // missing from the JSON rather than present as null.
        JSONObject signedInAccountDetails = new JSONObject();

        signedInAccountDetails.put("display_name", googleSignInAccount.getDisplayName());
        signedInAccountDetails.put("given_name", googleSignInAccount.getGivenName());
        signedInAccountDetails.put("family_name", googleSignInAccount.getFamilyName());
        signedInAccountDetails.put("email", googleSignInAccount.getEmail());
        signedInAccountDetails.put("sub", googleSignInAccount.getId());
        signedInAccountDetails.put("picture", googleSignInAccount.getPhotoUrl());
        signedInAccountDetails.put("id_token", googleSignInAccount.getIdToken());
        signedInAccountDetails.put("granted_scopes", fetchScopeStrings(googleSignInAccount.getGrantedScopes()));
        signedInAccountDetails.put("requested_scopes", fetchScopeStrings(googleSignInAccount.getRequestedScopes()));

        return signedInAccountDetails;
    }

    /**
     * This function will fetch an A3L SignIn Account from the sign-in task.
     * @param task Task a Google sign-in task
     *
     * @return A task with an A3LSignInAccount object.
     */
    public Task<A3LSignInAccount> fetchA3LSignInAccountTask(Task<GoogleSignInAccount> task) {
        // The returned task completes only when the Google task completes; if the input never
        // finishes, neither does the result.
        final TaskCompletionSource<A3LSignInAccount> taskCompletionSource = new TaskCompletionSource<>();

        task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                try {
                    if (task.getException() != null) {
                        // This is an exact class match, so subclasses of ApiException are passed
                        // through unchanged instead of being wrapped in APIException with the
                        // status code.
                        if(task.getException().getClass() == ApiException.class) {
                            taskCompletionSource.setException(new APIException(((ApiException)task.getException()).getStatusCode()));
                        } else {
                            taskCompletionSource.setException(task.getException());
                        }
                    } else {
                        // This branch runs only when there is no exception, so getResult returns
                        // the account here. The ApiException catch guards the checked signature.
                        GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                        // Return the A3L SignIn Account
                        A3LSignInAccount a3lSignInAccount = getA3LSignInAccount(googleSignInAccount);
                        // A JSONException while building the account is reported as APIException
                        // code 5 by the catch below, not passed on as the raw exception.
                        taskCompletionSource.setResult(a3lSignInAccount);
                    }
                } catch (ApiException e) {
                    // Sign in failed
                    taskCompletionSource.setException(new APIException(e.getStatusCode(), e));
                } catch (JSONException e) {
                    // JSON Exception
                    taskCompletionSource.setException(new APIException(5, e));
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * This function will get an A3L SignIn Account for a google account.
     *
     * @param googleSignInAccount A GoogleSignInAccount object.
     * @return An A3LSignInAccount object.
     * @throws JSONException
     */
    public A3LSignInAccount getA3LSignInAccount(GoogleSignInAccount googleSignInAccount)
            throws JSONException {
        JSONObject signedInAccountDetails = getSignedInAccountDetails(googleSignInAccount);
        return new A3LSignInAccount(signedInAccountDetails);
    }
}
