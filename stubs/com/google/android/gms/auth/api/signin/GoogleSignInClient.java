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
    /** The scopes of the last sign-in screen started; its answer grants them. */
    static Scope[] requestedScopes = new Scope[0];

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
        // The scopes go in a static field, not the intent, so the latest client's scopes win.
        requestedScopes = options.getScopeArray();
        return new Intent(ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
