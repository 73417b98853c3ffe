// Stand-in for Google Play services' sign-in API: reads the result the sign-in screen returned.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class GoogleSignInApi {
    /**
     * The sign-in screen answers with the request intent plus the chosen account's name in
     * "authAccount" (and optionally its picture in "photoUrl"); without a name the user backed out.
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
        ArrayList<Scope> scopes = new ArrayList<Scope>();
        String[] requested = data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (requested != null) {
            for (String scope : requested) {
                scopes.add(new Scope(scope));
            }
        }
        String photo = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = GoogleSignInAccount.forName(name, photo == null ? null : Uri.parse(photo), scopes);
        GoogleSignIn.lastSignedInAccount = account;
        return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
    }
}
