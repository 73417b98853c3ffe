// Stand-in for Google Play Games' activity result codes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_SIGN_OUT = 10001;

    private GamesActivityResultCodes() {}
}
