// Stand-in for Google Play services' sign-in client: silent sign-in, the sign-in screen's intent, sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";

    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.options = options;
    }

    /** Succeeds only when an account signed in before still holds every requested scope. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastSignedInAccount;
        if (GoogleSignIn.hasPermissions(account, options.getScopeArray())) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Intent getSignInIntent() {
        Scope[] scopes = options.getScopeArray();
        String[] names = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            names[i] = scopes[i].getScopeUri();
        }
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, names);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
