// Stand-in for Google Play services' sign-in API: reads the result the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;

public class GoogleSignInApi {
    /**
     * The sign-in screen answers with the chosen account's name in "authAccount" (and optionally its
     * picture in "photoUrl"), granting the scopes it was asked for; without a name the user backed out.
     * @return null when there is no result intent
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        String name = data.getStringExtra("authAccount");
        if (name == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        String photo = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = GoogleSignInAccount.forName(name, photo == null ? null : Uri.parse(photo),
                Arrays.asList(GoogleSignInClient.requestedScopes));
        GoogleSignIn.lastSignedInAccount = account;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
