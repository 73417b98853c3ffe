/*
 * Robolectric shadow for BillingManager. Each static method stands in for one of its native
 * callbacks and only appends the callback's name and arguments to NativeCalls. A test can then
 * check, in order, what the billing code reported to the game without any native code loaded.
 */
package com.hg.example;

import com.hg.coreframework.billing.BillingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The game's side of BillingManager's native methods: records each call. */
@Implements(BillingManager.class)
public class ShadowBillingManager {
	@Implementation
	protected static void fireOnInAppPurchaseSupported(boolean supported) {
		NativeCalls.record("fireOnInAppPurchaseSupported", supported);
	}

	@Implementation
	protected static void fireCreateNativeItemInformation(String item, String name, String price) {
		NativeCalls.record("fireCreateNativeItemInformation", item, name, price);
	}

	@Implementation
	protected static void fireOnReceivedItemInformation() { NativeCalls.record("fireOnReceivedItemInformation"); }

	@Implementation
	protected static void fireOnRequestPurchaseSuccess(String item) { NativeCalls.record("fireOnRequestPurchaseSuccess", item); }

	@Implementation
	protected static void fireOnRequestPurchaseFailure(String item, int errorCode) {
		// The error code is boxed into the recorded array as an Integer, so NativeCalls.describe
		// prints it through String.valueOf.
		NativeCalls.record("fireOnRequestPurchaseFailure", item, errorCode);
	}

	@Implementation
	protected static void fireOnTransactionRestored(String item) { NativeCalls.record("fireOnTransactionRestored", item); }
}
