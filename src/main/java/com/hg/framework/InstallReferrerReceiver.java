package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * This class is a wrapper for the standard InstallReferrerReceiver which is invoked by Android
 * when the application was installed. The broadcast is forwarded to every enabled receiver
 * that is registered for the action <code>com.hg.framework.INSTALL_REFERRER</code>.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Loop through all receivers which are registered for the forwarding action
        Intent i = new Intent();
        i.setAction("com.hg.framework.INSTALL_REFERRER");
        PackageManager packageManager = context.getPackageManager();
        // Each matching receiver is handed the original intent, not the forwarding one.
        for (ResolveInfo r : packageManager.queryBroadcastReceivers(i, 0)) {
            ActivityInfo ai = r.activityInfo;

            try {
                // Receivers disabled in the manifest are skipped.
                if (ai.enabled) {
                    // The receiver is built through its no-argument constructor and called
                    // directly, so it runs on this thread.
                    Object object = Class.forName(ai.name).newInstance();
                    BroadcastReceiver receiver = (BroadcastReceiver) object;
                    receiver.onReceive(context, intent);
                }
            }
            catch (Exception e) {
            	// One failing receiver is logged, and the loop continues with the next.
            	FrameworkWrapper.logError("InstallReferrerReceiver: Failed to execute reciever: " + ai.name + " " + e.getMessage());
            }
        }
    }
}
