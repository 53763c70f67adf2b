/*
 * Fetches the signed-in user's profile JSON from the OpenID Connect userinfo endpoint with a
 * bearer access token and returns the raw UTF-8 body. AppAuthSignInService runs it on its own
 * executor.
 */
package com.amazon.A3L.authentication.appauth;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.BufferedSource;
import okio.Okio;

import android.net.Uri;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

public class UserInfoFetcher implements Callable<String> {

    private final char[] accessToken;

    public UserInfoFetcher(char[] accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Redirects are not followed. Any IOException becomes APIException 7 with its standard status
     * message, including one that getInputStream throws for an HTTP error status. The connection
     * is closed after reading, and the token array is zero-filled on every path, so a second call
     * would send a zeroed token.
     */
    @Override
    @SuppressWarnings("checkstyle:IllegalCatch")
    public String call() throws APIException {
        try {
            HttpsURLConnection userInfoConnection = (HttpsURLConnection) DefaultConnectionBuilder.INSTANCE.openConnection(
                    Uri.parse("https://openidconnect.googleapis.com/v1/userinfo"));
            userInfoConnection.setRequestProperty("Authorization", "Bearer " + String.valueOf(accessToken));
            userInfoConnection.setInstanceFollowRedirects(false);

            try (BufferedSource source = Okio.buffer(Okio.source(userInfoConnection.getInputStream()))) {
                String inputLine = source.readString(StandardCharsets.UTF_8);
                return inputLine;
            } finally {
                userInfoConnection.disconnect();
            }
        } catch (IOException e) {
            throw new APIException(7,
                                   A3LSignInStatusCodes.getStatusCodeString(7),
                                   e);
        } finally {
            Arrays.fill(accessToken, '0');
        }
    }
}
