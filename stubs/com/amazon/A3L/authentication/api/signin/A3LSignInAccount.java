// Stand-in for A3LSignInAccount of Amazon's A3L Authentication SDK (not served here): the
// signed-in account as the SDK's helpers record it in JSON (id_token, email, sub, ...).
package com.amazon.A3L.authentication.api.signin;

import org.json.JSONObject;

public class A3LSignInAccount {
    private final JSONObject account;

    public A3LSignInAccount(JSONObject account) {
        this.account = account;
    }

    public String getIdToken() {
        return account.optString("id_token", null);
    }
}
