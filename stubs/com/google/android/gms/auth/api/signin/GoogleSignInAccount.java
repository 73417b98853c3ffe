// Stand-in for Google Play services' GoogleSignInAccount: one object per account name, in memory.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private static final HashMap<String, GoogleSignInAccount> ACCOUNTS = new HashMap<String, GoogleSignInAccount>();

    private final String email;
    private Uri photoUrl;
    private final Set<Scope> grantedScopes = new HashSet<Scope>();

    private GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** The account of this name, its picture and the scopes it was granted at this sign-in. */
    static GoogleSignInAccount forName(String email, Uri photoUrl, Collection<Scope> scopes) {
        // One shared object per name; Play services builds a new account object at each sign-in.
        GoogleSignInAccount account = ACCOUNTS.get(email);
        if (account == null) {
            account = new GoogleSignInAccount(email);
            ACCOUNTS.put(email, account);
        }
        account.photoUrl = photoUrl;
        account.grantedScopes.clear();
        account.grantedScopes.addAll(scopes);
        return account;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
