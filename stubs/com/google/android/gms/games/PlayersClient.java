// Stand-in for Google Play Games' players client: the account's player, its icon being the account's picture.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(new Player("player:" + account.getEmail(), account.getPhotoUrl()));
    }

    public Task<AnnotatedData<Player>> loadPlayer(String playerId) {
        // Any ID but the account's own fails here with DEVELOPER_ERROR; the real client also loads
        // other players by their ID.
        if (!playerId.equals("player:" + account.getEmail())) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        return Tasks.forResult(new AnnotatedData<Player>(new Player(playerId, account.getPhotoUrl()), false));
    }
}
