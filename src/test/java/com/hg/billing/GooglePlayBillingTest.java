/*
 * Runs BillingManager with the GooglePlayBilling backend inside a Robolectric activity and checks
 * what reaches the game through the recorded native calls. Before each test, an Application
 * activity is set up, three products are registered with BillingClient, and the recorded calls are
 * cleared. Purchases are signed with an RSA key pair whose public half is passed as the developer
 * key, so the backend's signature check takes part. Store results arrive asynchronously, so the
 * tests poll with await and idle the main looper between tries. The asserted error codes are
 * BillingError values; for example, 1 is ERROR_USER_CANCELED and 3 is ERROR_ITEM_ALREADY_OWNED.
 */
package com.hg.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.hg.android.cocos2dx.Application;
import com.hg.coreframework.Platform;
import com.hg.coreframework.billing.BillingItem;
import com.hg.coreframework.billing.BillingManager;
import com.hg.example.NativeCalls;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/** Billing through BillingManager and GooglePlayBilling against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	private static final String BACKEND = "com.hg.billing.GooglePlayBilling";
	/**
	 * Generated once and kept static, so every test and every signed purchase uses the same key
	 * pair.
	 */
	private static KeyPair keys;
	/**
	 * Counts the purchases built so far, so each one gets a distinct purchaseToken: token1, token2
	 * and so on.
	 */
	private static int tokens;

	@Before
	public void startGame() throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keys = generator.generateKeyPair();
		}
		// setup() takes the activity through create, start and resume, so its onCreate loads
		// libraries and starts the framework as in the game.
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		UnityPlayer.currentActivity = app;
		Platform.init();
		// Prices are in micros: 990000 is 0.99 EUR, matching the formatted price string that the
		// item information passes on.
		BillingClient.addProduct(new ProductDetails("com.game.coins", BillingClient.ProductType.INAPP, "100 Coins",
				990000, "EUR", "0,99 €"));
		BillingClient.addProduct(new ProductDetails("com.game.gems", BillingClient.ProductType.INAPP, "Gems",
				490000, "EUR", "0,49 €"));
		BillingClient.addProduct(new ProductDetails("com.game.noads", BillingClient.ProductType.INAPP, "No ads",
				2490000, "EUR", "2,49 €"));
		// Cleared last, so calls made while the activity starts up are not mistaken for test
		// results.
		NativeCalls.calls.clear();
	}

	private static HashMap<String, String> settings(boolean withKey, String... items) {
		HashMap<String, String> settings = new HashMap<String, String>();
		if (withKey) {
			// The public key in its X.509 encoding, as Base64 text.
			settings.put("billingmanager.developer.key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		}
		// Items come as kind and identifier pairs. The pair at even index i becomes the key
		// billingmanager.<kind>.item.<i>; for example, ("consumable", "com.game.coins") at i = 0
		// gives billingmanager.consumable.item.0, a prefix that BillingManager.create scans for.
		for (int i = 0; i < items.length; i += 2) {
			settings.put("billingmanager." + items[i] + ".item." + i, items[i + 1]);
		}
		return settings;
	}

	private static boolean createStore() {
		return BillingManager.create(BACKEND,
				settings(true, "consumable", "com.game.coins", "consumable", "com.game.gems", "managed", "com.game.noads"));
	}

	/** A purchase as the store signs it. */
	private static Purchase purchase(String productId, int state, boolean signed) throws Exception {
		// State 0 is used for a bought purchase; storeResponsesMapToBillingErrors uses 4 for a
		// pending one.
		String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token" + (++tokens)
				+ "\",\"purchaseState\":" + state + "}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		// For an unsigned purchase, the JSON plus a trailing space is signed, so the signature is
		// well formed but does not match the JSON the Purchase carries.
		signature.update((signed ? json : json + " ").getBytes());
		return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
	}

	/**
	 * Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each round
	 * so posted callbacks run. A final idle flushes what the last call queued, and null is
	 * returned on a timeout.
	 */
	private static Object[] await(String name) throws InterruptedException {
		for (int i = 0; i < 500 && NativeCalls.last(name) == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		return NativeCalls.last(name);
	}

	@Test
	public void createNeedsDeveloperKeyAndItems() {
		// create fails without the developer key, without any item, or for a class that does not
		// exist; only the full settings succeed.
		assertFalse(BillingManager.create(BACKEND, settings(false, "managed", "com.game.noads")));
		assertFalse(BillingManager.create(BACKEND, settings(true)));
		assertFalse(BillingManager.create("com.hg.billing.NoSuchStore", settings(true, "managed", "com.game.noads")));
		assertTrue(createStore());
	}

	@Test
	public void buyAndConsumeACoinPack() throws Exception {
		assertTrue(createStore());
		BillingManager.isBillingSupported();
		assertArrayEquals(new Object[] { true }, await("fireOnInAppPurchaseSupported"));

		BillingManager.requestItemInformation();
		await("fireOnReceivedItemInformation");
		List<String> names = NativeCalls.names();
		// The per-item calls come first and the summary call comes last.
		assertEquals("fireOnReceivedItemInformation", names.get(names.size() - 1));
		assertArrayEquals(new Object[] { "com.game.coins", "100 Coins", "0,99 €" }, findItemInformation("com.game.coins"));
		assertArrayEquals(new Object[] { "com.game.noads", "No ads", "2,49 €" }, findItemInformation("com.game.noads"));

		// nobody pays: the flow ends cancelled
		BillingManager.requestPurchase("com.game.coins");
		// With no purchase delivered, the flow ends with code 1.
		assertArrayEquals(new Object[] { "com.game.coins", 1 }, await("fireOnRequestPurchaseFailure"));

		// Queued before the request so that the next purchase flow completes with it.
		BillingClient.deliverPurchases(purchase("com.game.coins", 0, true));
		BillingManager.requestPurchase("com.game.coins");
		assertArrayEquals(new Object[] { "com.game.coins" }, await("fireOnRequestPurchaseSuccess"));

		// consumed, so it can be bought again
		BillingManager.consumePurchase("com.game.coins");
		ShadowLooper.idleMainLooper();
		// Cleared so that await below finds only the new failure, not the earlier cancellation.
		NativeCalls.calls.clear();
		BillingManager.requestPurchase("com.game.coins");
		// After consuming, the coins are no longer owned and no purchase is queued, so the request
		// fails with 1 again rather than 3.
		assertArrayEquals(new Object[] { "com.game.coins", 1 }, await("fireOnRequestPurchaseFailure"));
		BillingManager.dispose();
	}

	private static Object[] findItemInformation(String item) {
		for (Object[] call : NativeCalls.calls) {
			// Each recorded call is a name and an argument array; the match is on the first
			// argument, the item identifier.
			if (call[0].equals("fireCreateNativeItemInformation") && ((Object[]) call[1])[0].equals(item)) {
				return (Object[]) call[1];
			}
		}
		return null;
	}

	@Test
	public void purchaseNeedsItemInformationFirst() throws Exception {
		assertTrue(createStore());
		BillingManager.requestPurchase("com.game.noads");
		// Without requestItemInformation the backend has no product details, so it fails at once
		// with 0, which is why no await is needed.
		assertArrayEquals(new Object[] { "com.game.noads", 0 }, NativeCalls.last("fireOnRequestPurchaseFailure"));
	}

	@Test
	public void badSignatureFailsOnlyItsPurchase() throws Exception {
		assertTrue(createStore());
		BillingManager.requestItemInformation();
		await("fireOnReceivedItemInformation");
		// The first purchase's signature does not match, so it fails with 5,
		// ERROR_DEVELOPER_ERROR, while the second, validly signed one still succeeds.
		BillingClient.deliverPurchases(purchase("com.game.gems", 0, false), purchase("com.game.gems", 0, true));
		BillingManager.requestPurchase("com.game.gems");
		assertArrayEquals(new Object[] { "com.game.gems" }, await("fireOnRequestPurchaseSuccess"));
		assertArrayEquals(new Object[] { "com.game.gems", 5 }, NativeCalls.last("fireOnRequestPurchaseFailure"));
	}

	@Test
	public void storeResponsesMapToBillingErrors() throws Exception {
		HashMap<String, BillingItem> items = new HashMap<String, BillingItem>();
		items.put("com.game.coins", new BillingItem("com.game.coins", true));
		// Built directly, bypassing BillingManager, so that onPurchasesUpdated can be fed store
		// results by hand.
		GooglePlayBilling billing = new GooglePlayBilling(settings(true), items);
		// Each pair is a store response code and the BillingError value expected for it; ERROR and
		// OK with a null purchase list both give 0.
		int[][] mapping = { { BillingClient.BillingResponseCode.USER_CANCELED, 1 },
				{ BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, 2 },
				{ BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, 3 },
				{ BillingClient.BillingResponseCode.ITEM_NOT_OWNED, 4 },
				{ BillingClient.BillingResponseCode.ERROR, 0 },
				// OK without purchases is a failure too
				{ BillingClient.BillingResponseCode.OK, 0 } };
		for (int[] pair : mapping) {
			billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(pair[0]).build(), null);
			// Argument 1 of the failure call is the error code.
			assertEquals(pair[1], NativeCalls.last("fireOnRequestPurchaseFailure")[1]);
		}
		// a pending purchase is not bought yet
		NativeCalls.calls.clear();
		billing.onPurchasesUpdated(BillingResult.newBuilder().build(),
				java.util.Arrays.asList(purchase("com.game.coins", 4, true)));
		assertEquals(0, NativeCalls.last("fireOnRequestPurchaseFailure")[1]);
		assertEquals(null, NativeCalls.last("fireOnRequestPurchaseSuccess"));
	}

	@Test
	public void managedItemIsAcknowledgedOnceAndRestored() throws Exception {
		assertTrue(createStore());
		BillingManager.requestItemInformation();
		await("fireOnReceivedItemInformation");
		Purchase noAds = purchase("com.game.noads", 0, true);
		BillingClient.deliverPurchases(noAds);
		BillingManager.requestPurchase("com.game.noads");
		await("fireOnRequestPurchaseSuccess");

		// For a managed item, consumePurchase acknowledges the purchase instead of consuming it,
		// so the item stays owned.
		BillingManager.consumePurchase("com.game.noads");
		ShadowLooper.idleMainLooper();
		assertTrue(noAds.isAcknowledged());

		// still owned: a new start restores it, and it cannot be bought twice
		BillingManager.requestRestoreTransactions();
		assertArrayEquals(new Object[] { "com.game.noads" }, await("fireOnTransactionRestored"));
		BillingManager.requestPurchase("com.game.noads");
		ShadowLooper.idleMainLooper();
		// The result is read after one looper idle rather than awaited, and 3 shows the item is
		// still owned.
		assertArrayEquals(new Object[] { "com.game.noads", 3 }, NativeCalls.last("fireOnRequestPurchaseFailure"));
	}
}
