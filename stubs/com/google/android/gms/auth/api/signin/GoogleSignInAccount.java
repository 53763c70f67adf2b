// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (play-services-auth, not served here): the one local account, its granted scopes and an
// unsigned ID token (a JWT whose claims sub, email and name describe the account; its third
// part, the signature, holds only the word "unsigned").
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;
    private final Set<Scope> requestedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes, Set<Scope> requestedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(grantedScopes);
        this.requestedScopes = Collections.unmodifiableSet(requestedScopes);
    }

    public String getEmail() {
        return email;
    }

    /**
     * The ID here is a name-based UUID of the e-mail, so one address always gets the same ID;
     * Google gives the account's own ID instead.
     */
    public String getId() {
        return UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Here this is the part of the e-mail before '@', or the whole e-mail if it has none; Google
     * gives the profile's name.
     */
    public String getDisplayName() {
        return email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'));
    }

    public String getGivenName() {
        return null;
    }

    public String getFamilyName() {
        return null;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * This always gives an unsigned token (alg none), whether an ID token was requested or not;
     * Google's is signed and is null unless requested.
     */
    public String getIdToken() {
        try {
            JSONObject claims = new JSONObject().put("iss", "localhost").put("sub", getId())
                    .put("email", email).put("email_verified", true).put("name", getDisplayName());
            return base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(claims.toString())
                    + "." + base64Url("unsigned");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    public Set<Scope> getRequestedScopes() {
        return requestedScopes;
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    String toJson() {
        try {
            return new JSONObject().put("email", email).put("granted", uris(grantedScopes))
                    .put("requested", uris(requestedScopes)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static GoogleSignInAccount fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new GoogleSignInAccount(o.getString("email"), scopes(o.getJSONArray("granted")),
                scopes(o.getJSONArray("requested")));
    }

    private static JSONArray uris(Set<Scope> scopes) {
        JSONArray array = new JSONArray();
        for (Scope scope : scopes) {
            array.put(scope.getScopeUri());
        }
        return array;
    }

    private static Set<Scope> scopes(JSONArray array) throws JSONException {
        Set<Scope> scopes = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            scopes.add(new Scope(array.getString(i)));
        }
        return scopes;
    }
}
