package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The classes need to react to purchases and the data is received through a broadcast.
 * Once this broadcast is received our implementation requests a restore of the purchases
 * that are associated with the current billing module.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	private final boolean mEnableDebugLogs;
	private final String mModuleIdentifier;
	
    /**
     * The identifier picks the billing module whose purchases are restored.
     */
    public IabBroadcastReceiver(String moduleIdentifier, boolean enableDebugLogs) {
    	mEnableDebugLogs = enableDebugLogs;
    	mModuleIdentifier = moduleIdentifier;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (mEnableDebugLogs) {
        	StringBuffer message = new StringBuffer();
        	message.append("BillingBackendGooglePlay(").append(mModuleIdentifier).append("): onReceive()\n");
        	message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        	FrameworkWrapper.logDebug(message.toString());
    	}

    	// The intent is never inspected. Every broadcast triggers a purchase restore for this
    	// module only.
    	BillingManager.requestRestorePurchases(mModuleIdentifier);
    }
}
