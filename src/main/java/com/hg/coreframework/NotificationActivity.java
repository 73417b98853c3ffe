package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the expansion file download notification: brings the game's task forward and closes.
 */
public final class NotificationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null when the package has no launch activity; then this only closes.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
        {
            // Like a tap on the launcher icon: the running task comes to the front as it was.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        // Finishes in every case, so this activity never stays on screen.
        finish();
    }
}
