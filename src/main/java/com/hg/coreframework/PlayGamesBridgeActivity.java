/*
 * Acts as a short-lived relay between PlayGamesManager and an activity result. onCreate reads a
 * request code and a callback id from the launching intent's extras. When both are non-negative,
 * it hands itself and both values to PlayGamesManager.startActivity; otherwise it logs the bad
 * values and finishes. Any result later delivered to onActivityResult is forwarded with the stored
 * callback id, so the manager can match the result to its caller.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class PlayGamesBridgeActivity extends Activity
{
    /**
     * Both fields default to -1 and stay -1 when the intent or an extra is missing, which onCreate
     * treats as invalid.
     */
    private int callbackIdentifier = -1;
    private int requestCode = -1;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("PlayGamesManager", "PlayGamesBridgeActivity::onCreate");

        final Intent intent = this.getIntent();
        if (intent != null)
        {
            this.callbackIdentifier = intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_CALLBACK_ID, -1);
            this.requestCode        = intent.getIntExtra(PlayGamesManager.INTENT_EXTRA_REQUEST_CODE, -1);
        }

        Log.d("PlayGamesManager",
            "    Request Code: " + this.requestCode + "\n" +
          "    Callback Id:  " + this.callbackIdentifier + "\n");

        // Only hand over to the manager when both identifiers are valid
        if (this.requestCode >= 0)
        {
            if (this.callbackIdentifier >= 0)
            {
                // Returns right after the hand-off so the activity stays open to receive the
                // result; the finish below is reached only for invalid input.
                PlayGamesManager.startActivity(this, this.requestCode, this.callbackIdentifier);
                return;
            }
        }

        Log.e("PlayGamesManager",
            "PlayGamesBridgeActivity::onCreate: Invalid parameters\n" +
          "    Request Code: " + this.requestCode + "\n    " +
          "Callback Id:  " + this.callbackIdentifier + "\n");

        this.finish();
    }

    @Override protected void onStart()
    {
        super.onStart();

        Log.d("PlayGamesManager", "PlayGamesBridgeActivity::onStart");
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        Log.d("PlayGamesManager", "PlayGamesBridgeActivity::onDestroy");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        Log.d("PlayGamesManager",
            "PlayGamesBridgeActivity::onActivityResult\n" +
            "    Request Code: " + requestCode + "\n" +
            "    Result Code:  " + resultCode + "\n");

        // Forwards the callback id saved in onCreate, not one taken from the result, together with
        // the request code and result code reported to this method.
        PlayGamesManager.handleActivityResult(this, this.callbackIdentifier, requestCode, resultCode, result);
    }

}
