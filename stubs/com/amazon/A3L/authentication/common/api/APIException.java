// Stand-in for APIException of Amazon's A3L Authentication SDK (not served here): a failed call,
// with a status code of A3LSignInStatusCodes.
package com.amazon.A3L.authentication.common.api;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;

public class APIException extends Exception {
    private final int statusCode;

    public APIException(int statusCode) {
        this(statusCode, A3LSignInStatusCodes.getStatusCodeString(statusCode), null);
    }

    public APIException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public APIException(int statusCode, Throwable cause) {
        this(statusCode, A3LSignInStatusCodes.getStatusCodeString(statusCode), cause);
    }

    public APIException(int statusCode, String message, Throwable cause) {
        super(statusCode + ": " + message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
