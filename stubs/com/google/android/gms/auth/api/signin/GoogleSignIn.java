// Stand-in for Google sign-in, a service that can't be had here: the sign-in result Intent carries the
// account's "id" and "email" extras.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    // the code a cancelled sign-in fails with
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The account of the last sign-in, kept until sign-out.
     */
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null)
            return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
        lastAccount = new GoogleSignInAccount(id, data.getStringExtra("email"));
        return new Task<GoogleSignInAccount>(lastAccount, null);
    }
}
