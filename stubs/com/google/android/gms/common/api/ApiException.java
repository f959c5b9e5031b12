// Stand-in for Google sign-in, a service that can't be had here: the sign-in result Intent carries the
// account's "id" and "email" extras.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("sign-in failed: " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
