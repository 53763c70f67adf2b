// Stand-in for RevokeAccess of Amazon's A3L Authentication SDK (its AppAuth half; missing from the
// first commit's helpers and not served): asks Google's OAuth server to revoke the refresh token
// and gives the HTTP status, which AppAuthHelper reads (200: revoked).
package com.amazon.A3L.authentication.appauth;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

class RevokeAccess implements Callable<Integer> {
    @Override
    public Integer call() throws IOException {
        HttpURLConnection connection = DefaultConnectionBuilder.INSTANCE.openConnection(
                Uri.parse("https://oauth2.googleapis.com/revoke").buildUpon()
                        .appendQueryParameter("token", String.valueOf(AuthStateManager.getRefreshToken()))
                        .build());
        connection.setRequestMethod("POST");
        return connection.getResponseCode();
    }
}
