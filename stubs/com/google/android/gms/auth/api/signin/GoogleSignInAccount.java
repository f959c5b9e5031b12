// Stand-in for Google sign-in, a service that can't be had here: the sign-in result Intent carries the
// account's "id" and "email" extras.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
