package com.hg.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Defines the integration of Google Play to the library's billing system. Using
 * this module requires the <code>{@value #BACKEND_KEY_DEVELOPER_KEY}</code>
 * property; the optional <code>{@value #BACKEND_KEY_ANALYTICS_MODULE}</code>
 * property names the analytics module used to track purchases.
 * </p>
 */
public class BillingBackendGooglePlay
	implements
		BillingBackend,
		ServiceConnection,
		IActivityResultListener,
		IActivityLifecycleListener {
	/**
	 * Property key for the developer key, the Base64-encoded public key used to
	 * verify purchase signatures.
	 */
	private static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.developer.key"; //$NON-NLS-1$
	/**
	 * Property key for the name of the analytics module.
	 */
	private static final String BACKEND_KEY_ANALYTICS_MODULE = "googleplay.analytics.module"; //$NON-NLS-1$
	/**
	 * Property key to enable debug logging.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs"; //$NON-NLS-1$
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mDeveloperKey;
	private final String mAnalyticsModule;
	private IInAppBillingService mService;
	/**
	 * Set from bindService until unbindService, whether or not the connection
	 * has arrived.
	 */
	private boolean mServiceBound;
	private boolean mInAppBillingSupportedRequestActive;
	private boolean mItemInformationRequestActive;
	private boolean mRestoreTransactionsRequestActive;
	private int mPurchaseRequestCode;
	private final HashMap<String, ItemData> mItemData;
	/**
	 * Holds key/value String pairs to map the item identifier for in-game items
	 * to item identifiers used for the in-app purchase system.
	 * <p>
	 * The key of this map holds the item identifier used by the game, the value
	 * holds the identifier used by the store.
	 * </p>
	 * <p>
	 * The mappings are read from the properties starting with
	 * <code>billingmanager.map.items</code>.
	 * </p>
	 */
	private HashMap<String, String> mItemMappings = new HashMap<>();
	/**
	 * Holds the queue of pending <code>AsyncTask</code> objects to process when
	 * the service connection has been established.
	 */
	private final ArrayList<AsyncTask<IInAppBillingService, Void, ?>> mPendingRequests;
	/**
	 * Broadcast Receiver that will receive intents from Google Play.
	 */
	private IabBroadcastReceiver mBroadcastReceiver;
	private String mPendingPurchaseItem;
	/**
	 * Hashmap to hold item identifiers and their purchase receipts which need
	 * to be consumed. Synchronized, as restoring transactions fills it on a
	 * background thread.
	 */
	private Map<String, String> mPurchasesToConsume = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Creates the module from the given properties.
	 * 
	 * @param moduleIdentifier
	 *            the identifier for this module.
	 * @param properties
	 *            the properties for this module.
	 * @throws IllegalArgumentException
	 *             if the developer key is missing or no items were registered.
	 */
	public BillingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> properties) {
		mModuleIdentifier = moduleIdentifier;
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
		mAnalyticsModule = FrameworkWrapper.getStringProperty(BACKEND_KEY_ANALYTICS_MODULE, properties, null);
		mDeveloperKey = FrameworkWrapper.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, properties, null);
		mPendingRequests = new ArrayList<>();
		mInAppBillingSupportedRequestActive = false;
		mItemInformationRequestActive = false;
		mRestoreTransactionsRequestActive = false;
		// read the mapping definitions
		String mappingPropertyKeyPrefix = "billingmanager.map.items" + "."; //$NON-NLS-1$
		for (String currentKey : properties.keySet()) {
			if (currentKey.startsWith("billingmanager.map.items")) {
				String mappedIdentifier = FrameworkWrapper.getStringProperty(currentKey, properties, null);
				if (mappedIdentifier != null) {
					// Strips the prefix plus its dot, so "billingmanager.map.items.coins" with
					// value "com.game.coins" stores the mapping "coins" -> "com.game.coins". The
					// key is the game identifier and the value is the store identifier.
					currentKey = currentKey.substring(mappingPropertyKeyPrefix.length());
					mItemMappings.put(currentKey, mappedIdentifier);
				}
			}
		}
		// read item definitions
		mItemData = new HashMap<>();
		// Items that share a store identifier collapse into one entry, and the last property seen
		// wins. HashMap key order is unspecified.
		for (String entry : properties.keySet()) {
			// This runs after the mapping loop on purpose. A property value that names a game
			// identifier is turned into its store identifier here, so mItemData is always keyed by
			// store identifier. It is computed for every property, but only the two item prefixes
			// below store it.
			String currentItemIdentifier = getStoreItemIdentifier(properties.get(entry));
			if (entry.startsWith("billingmanager.consumable.item")) {
				mItemData.put(currentItemIdentifier, new ItemData(currentItemIdentifier, true));
			} else if (entry.startsWith("billingmanager.managed.item")) {
				mItemData.put(currentItemIdentifier, new ItemData(currentItemIdentifier, false));
			}
		}
		// verify if the plugin is configured correctly
		if (mDeveloperKey == null || mItemData.size() == 0) {
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("BillingBackendGooglePlay(").append(mModuleIdentifier).append("): ctor()\n");
			errorMessage.append("    ERROR creating the plugin");
			if (mDeveloperKey == null) {
				errorMessage.append("\n    Missing developer key, use ").append(BACKEND_KEY_DEVELOPER_KEY)
						.append("to set a valid developer key");
			}
			if (mItemData.size() == 0) {
				errorMessage.append("\n    No items were registered, use either ")
						.append("billingmanager.managed.item").append(".<item index> or ")
						.append("billingmanager.consumable.item").append(".<item index> to register items");
			}
			FrameworkWrapper.logError(errorMessage.toString());
			throw new IllegalArgumentException("Failed to create BillingBackend-GooglePlay module: " //$NON-NLS-1$
					+ mModuleIdentifier);
		}
	}

	@Override
	public void consumePurchase(String itemIdentifier) {
		String storeItemIdentifier = getStoreItemIdentifier(itemIdentifier);
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): consumePurchase()\n");
			debugStatement.append("    Item Identifier: ").append(storeItemIdentifier).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		// remove() hands out each stored receipt at most once. A second consumePurchase for the
		// same item, or one for an item that has no receipt, does nothing.
		String receipt = mPurchasesToConsume.remove(storeItemIdentifier);
		if (receipt != null) {
			// This uses mService directly instead of queuing through processRequest, so it relies
			// on the service being connected at call time.
			BillingAPI.consumePurchase(mService, receipt);
		}
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): dispose()\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		unregisterBroadcastReceiver();
		PluginRegistry.unregisterActivityLifecycleListener(this);
		// This releases the request code obtained in init, so results from the purchase flow no
		// longer reach this module.
		PluginRegistry.unregisterActivityResultListener(mPurchaseRequestCode);
		if (mServiceBound) {
			// The service is unbound while bound, connected or not, and mService is cleared so
			// that later requests are queued rather than sent to a dead binder.
			FrameworkWrapper.getActivity().unbindService(this);
			mServiceBound = false;
			mService = null;
		}
	}

	@Override
	public void init() {
		// The request code has to exist before any purchase, since requestPurchase passes it to
		// the store flow and onActivityResult is routed by it.
		mPurchaseRequestCode = PluginRegistry.registerActivityResultListener(this);
		bindBillingService();
		PluginRegistry.registerActivityLifecycleListener(this);
		registerBroadcastReceiver();
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): init()\n");
			debugStatement.append("    Managed Items:\n");
			boolean hasItems = false;
			for (ItemData currentItem : mItemData.values()) {
				if (!currentItem.getIsConsumable()) {
					debugStatement.append("        ").append(currentItem.getItemIdentifier()).append("\n");
					hasItems = true;
				}
			}
			if (!hasItems) {
				debugStatement.append("        none\n");
			}
			debugStatement.append("    Consumable Items:\n");
			hasItems = false;
			for (ItemData currentItem : mItemData.values()) {
				if (currentItem.getIsConsumable()) {
					debugStatement.append("        ").append(currentItem.getItemIdentifier()).append("\n");
					hasItems = true;
				}
			}
			if (!hasItems) {
				debugStatement.append("        none\n");
			}

			debugStatement.append("    Item Mappings:\n");
			for (String key : mItemMappings.keySet()) {
				debugStatement.append("        ").append(key).append(" -> ").append(mItemMappings.get(key))
						.append("\n");
			}
			debugStatement.append("    Analytics Module: ").append(mAnalyticsModule).append("\n");
			debugStatement.append("    Developer Key: ").append(mDeveloperKey).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
	}

	@Override
	public void isBillingSupported() {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): isBillingSupported()\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		// While a check is in flight, further calls are ignored and get no extra callback. The
		// flag is reset in onPostExecute so that the next call can start a new check.
		if (!mInAppBillingSupportedRequestActive) {
			mInAppBillingSupportedRequestActive = true;
			processRequest(new AsyncTask<IInAppBillingService, Void, Integer>() {
				@Override
				protected Integer doInBackground(IInAppBillingService... services) {
					return BillingAPI.isBillingSupported(services[0]);
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (mEnableDebugLogs) {
						StringBuffer debugStatement = new StringBuffer();
						debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
								.append("): isBillingSupported()\n");
						debugStatement.append("    Result: ").append(result).append("\n");
						debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(debugStatement.toString());
					}
					// The flag is cleared before firing, so a listener may call isBillingSupported
					// again from inside the callback.
					mInAppBillingSupportedRequestActive = false;
					// Any non-zero billing response code is reported as "not supported".
					if (result == 0) {
						BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, true);
					} else {
						BillingManager.fireOnInAppPurchaseSupported(mModuleIdentifier, false);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): onActivityResult()\n");
			debugStatement.append("    Request Code: ").append(requestCode).append("\n");
			debugStatement.append("    Result Code: ").append(resultCode).append("\n");
			debugStatement.append("    Intent: ").append(data).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		if (data == null) {
			FrameworkWrapper.logError("BillingBackend-GooglePlay: Purchase failed, as we didn't receive any response data");
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
					getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_UNKNOWN);
		} else {
			// A missing RESPONSE_CODE extra defaults to 0 and counts as success. The outcome then
			// depends only on resultCode and on the purchase data and signature.
			int requestProcessingResponse = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String purchaseDataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_OK && requestProcessingResponse == 0) {
				if (purchaseData == null || purchaseDataSignature == null) {
					FrameworkWrapper
							.logError("BillingBackend-GooglePlay: Could not determine purchase or signature data");
					BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
							getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_UNKNOWN);
				} else {
					// The purchase is reported as successful only after the signature over the raw
					// purchase JSON checks out against mDeveloperKey. A failed check is reported
					// as a developer error, not an unknown one.
					if (!verifyPurchase(mDeveloperKey, purchaseData, purchaseDataSignature)) {
						FrameworkWrapper.logError("BillingBackend-GooglePlay: Signature verification failed");
						trackBillingResult(mPendingPurchaseItem, "ERROR: Signature verification Failed");
						BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
								getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_DEVELOPER_ERROR);
					} else {
						try {
							JSONObject receipt = new JSONObject(purchaseData);
							// This falls back to the identifier recorded by requestPurchase when
							// the receipt has no productId.
							String itemIdentifier = receipt.optString("productId", mPendingPurchaseItem);
							String orderIdentifier = receipt.optString("orderId", "<unknown order>");
							// The "token" field is preferred, with "purchaseToken" as the
							// fallback. If neither is present, the placeholder text is stored as
							// the receipt.
							String receiptString = receipt.optString("token", receipt.optString("purchaseToken",
									"<unknown token>"));
							// Give item information to analytics module
							if (mAnalyticsModule != null) {
								ItemData purchaseItem = mItemData.get(itemIdentifier);
								if (purchaseItem != null) {
									double itemPrice = purchaseItem.getItemPrice();
									String itemCurrency = purchaseItem.getItemCurrency();
									// The price is only known after requestItemInformation has
									// filled ItemData. Before that the price is not positive, and
									// the ecommerce event is skipped.
									if (itemPrice > 0 && itemCurrency != null) {
										// always assume 1 unit was bought
										AnalyticsManager.trackEcommercEvent(mAnalyticsModule, orderIdentifier,
												"GooglePlay", itemPrice, itemIdentifier, itemIdentifier, itemCurrency,
												1);
									}
								}
							}
							trackBillingResult(itemIdentifier, "SUCCESS");
							BillingManager.fireOnRequestPurchaseSuccess(mModuleIdentifier,
									getGameItemIdentifier(itemIdentifier), 1);
							// if this is a consumable - we need to consume it
							if (isConsumeableItem(itemIdentifier)) {
								// The receipt is kept until the game calls consumePurchase. It is
								// keyed by store identifier, so a second purchase of the same item
								// before consumption replaces the earlier receipt.
								mPurchasesToConsume.put(itemIdentifier, receiptString);
							}
						} catch (JSONException e) {
							FrameworkWrapper
									.logError("BillingBackend-GooglePlay: Exception parsing the server response: "
											+ e.getMessage());
							trackBillingResult(mPendingPurchaseItem, "ERROR: Invalid Server Response");
							BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
									getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_UNKNOWN);
						}
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				FrameworkWrapper.logError("BillingBackend-GooglePlay: Error processing purchase request");
				trackBillingResult(mPendingPurchaseItem, "ERROR: Cannot process request");
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
						getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_UNKNOWN);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				FrameworkWrapper
						.logError("BillingBackend-GooglePlay: Error processing purchase request: User cancelled");
				trackBillingResult(mPendingPurchaseItem, "CANCELED");
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
						getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_USER_CANCELED);
			} else {
				FrameworkWrapper
						.logError("BillingBackend-GooglePlay: Error processing purchase request: Unkown error");
				trackBillingResult(mPendingPurchaseItem, "ERROR: unkown error");
				BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
						getGameItemIdentifier(mPendingPurchaseItem), BillingError.ERROR_UNKNOWN);
			}
		}
	}

	@Override
	public void onCreate() {
		// NO-OP
	}

	@Override
	public void onDestroy() {
		// NO-OP
	}

	@Override
	public void onPause() {
		// Pause and resume unbind and rebind the service. Requests made while unbound are queued
		// by processRequest, as long as mService has been cleared.
		unbindBillingService();
	}

	@Override
	public void onRestart() {
		// NO-OP
	}

	@Override
	public void onResume() {
		bindBillingService();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): onServiceConnected()\n");
			debugStatement.append("    ComponentName: ").append(name).append("\n");
			debugStatement.append("    IBinder: ").append(service).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		// The binder is wrapped first so that the queued tasks below receive a usable interface.
		mService = IInAppBillingService.Stub.asInterface(service);
		// Process any in-app purchase requests so far received before the
		// service connection was opened.
		for (AsyncTask<IInAppBillingService, Void, ?> currentRequest : mPendingRequests) {
			// Queued tasks run in the order they were added. An AsyncTask can only be executed
			// once, which is why the queue is cleared right after and never replayed on a later
			// reconnect.
			currentRequest.execute(mService);
		}
		mPendingRequests.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): onServiceDisconnected()\n");
			debugStatement.append("    ComponentName: ").append(name).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		// After this, new requests are queued again by processRequest until the next
		// onServiceConnected.
		mService = null;
	}

	@Override
	public void onStart() {
		// NO-OP
	}

	@Override
	public void onStop() {
		// NO-OP
	}

	@Override
	public void requestItemInformation() {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): requestItemInformation()\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		if (!mItemInformationRequestActive) {
			mItemInformationRequestActive = true;
			processRequest(new AsyncTask<IInAppBillingService, Void, Bundle>() {
				@Override
				protected Bundle doInBackground(IInAppBillingService... services) {
					return BillingAPI.getSkuDetails(services[0], mItemData);
				}

				@Override
				protected void onPostExecute(Bundle result) {
					// This is cleared first, so the request can be reissued even if parsing below
					// throws.
					mItemInformationRequestActive = false;
					if (result != null) {
						// A null bundle or a non-zero response code skips the item updates, but
						// listeners are still notified below.
						if (getResponseCodeFromBundle(result) == 0) {
							ArrayList<String> response = result.getStringArrayList("DETAILS_LIST"); //$NON-NLS-1$
							for (String currentResponse : response) {
								try {
									JSONObject object = new JSONObject(currentResponse);
									String productId = object.getString("productId"); //$NON-NLS-1$
									// Details for products not registered in mItemData are
									// ignored.
									ItemData item = mItemData.get(productId);
									if (item != null) {
										item.updateFromJsonObject(object);
										if (mEnableDebugLogs) {
											FrameworkWrapper.logDebug("BillingBackendGooglePlay"
													+ ": received item information: " + productId + " Name: "
													+ item.getItemName() + " Price: " + item.getItemPriceString());
										}

										BillingManager.fireCreateNativeItemInformation(mModuleIdentifier,
												getGameItemIdentifier(productId), item.getItemName(),
												item.getItemPriceString());
									}
								} catch (JSONException e) {
									FrameworkWrapper
											.logError("BillingBackendGooglePlay: Error processing getSkuDetails(): "
													+ e.getMessage());
								}
							}
						}
					}
					// This always fires, including on failure, so callers waiting for item
					// information are never left hanging.
					BillingManager.fireOnReceivedItemInformation(mModuleIdentifier);
				}
			});
		}
	}

	@Override
	public void requestPurchase(String itemIdentifier) {
		String storeItemIdentifier = getStoreItemIdentifier(itemIdentifier);
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): requestPurchase()\n");
			debugStatement.append("    Item Identifier: ").append(storeItemIdentifier).append("\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}

		// The purchase is not queued. If the service is not bound yet, the result depends on how
		// BillingAPI handles a null service, and any non-zero result is reported as a failure
		// right away.
		int requestSuccessfull = BillingAPI.requestPurchase(mService, mPurchaseRequestCode, storeItemIdentifier);
		if (requestSuccessfull == 0) {
			// This is recorded only when the purchase flow started. onActivityResult uses it to
			// name the item in failure reports, because the result intent may carry no product
			// data.
			mPendingPurchaseItem = storeItemIdentifier;
			// Analytics tracking for Google Play Billing API
			if (mAnalyticsModule != null) {
				AnalyticsManager.enterView(mAnalyticsModule, "HG:GooglePlayBillingPopup");
			}
		} else {
			BillingManager.fireOnRequestPurchaseFailure(mModuleIdentifier,
					getGameItemIdentifier(storeItemIdentifier), BillingError.ERROR_UNKNOWN);
		}
	}

	@Override
	public void requestRestoreTransactions() {
		if (mEnableDebugLogs) {
			StringBuffer debugStatement = new StringBuffer();
			debugStatement.append("BillingBackendGooglePlay(").append(mModuleIdentifier)
					.append("): requestRestoreTransactions()\n");
			debugStatement.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(debugStatement.toString());
		}
		if (!mRestoreTransactionsRequestActive) {
			mRestoreTransactionsRequestActive = true;
			processRequest(new AsyncTask<IInAppBillingService, Void, Integer>() {
				@Override
				protected Integer doInBackground(IInAppBillingService... services) {
					return requestRestoreTransactionsRecursive(services[0], null);
				}

				@Override
				protected void onPostExecute(Integer result) {
					// Only failures are logged. A result of 0 cannot tell "nothing to restore"
					// from "everything restored".
					mRestoreTransactionsRequestActive = false;
					if (result != 0) {
						FrameworkWrapper
								.logError("BillingBackendGooglePlay: Error restoring purchases: " + result);
					}
				}
			});
		}
	}

	/**
	 * Binds this module to the Google Play in-app billing service.
	 */
	private void bindBillingService() {
		Activity activity = FrameworkWrapper.getActivity();
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND"); //$NON-NLS-1$
		serviceIntent.setPackage("com.android.vending"); //$NON-NLS-1$
		// BIND_AUTO_CREATE starts the store service if needed. The connection arrives
		// asynchronously in onServiceConnected.
		activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		mServiceBound = true;
	}

	/**
	 * Generates a <code>PublicKey</code> instance from a String containing the
	 * Base64-encoded public key.
	 * 
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @return the public key, or <code>null</code> if encodedPublicKey is
	 *         invalid.
	 */
	private PublicKey generatePublicKey(String encodedPublicKey) {
		PublicKey result = null;
		try {
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
			result = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			FrameworkWrapper.logError("Error generating public key: " + e.getMessage()); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Maps from the in-app identifier used for contacting the in-app service
	 * to the one used natively in the game, based on the content of
	 * {@link #mItemMappings}.
	 * 
	 * @param inAppIdentifier
	 *            the identifier used in the web-service.
	 * @return the identifier used natively in the game, or the given
	 *         identifier if no mapping was found.
	 */
	private String getGameItemIdentifier(String inAppIdentifier) {
		String result = inAppIdentifier;
		for (String currentMapping : mItemMappings.keySet()) {
			// This is a reverse lookup over all mappings. If several game identifiers map to the
			// same store identifier, whichever is found first in HashMap order is returned.
			// Unmapped identifiers pass through unchanged.
			if (mItemMappings.get(currentMapping).equals(inAppIdentifier)) {
				result = currentMapping;
				break;
			}
		}
		return result;
	}

	/**
	 * Reports the result code from a <code>Bundle</code>.
	 * 
	 * @param responseBundle
	 *            the service response bundle. Cannot be <code>null</code>.
	 * @return the result code from the bundle. In case of an unexpected value
	 *         type <code>6</code> is returned.
	 */
	static int getResponseCodeFromBundle(Bundle responseBundle) {
		int result = 0;
		Object responseBundleValue = responseBundle.get("RESPONSE_CODE"); //$NON-NLS-1$
		if (responseBundleValue == null) {
			// IGNORE: if the bundle does not contain the RESPONSE_CODE key,
			// success is assumed
		} else if (responseBundleValue instanceof Integer) {
			result = ((Integer) responseBundleValue).intValue();
		} else if (responseBundleValue instanceof Long) {
			// the code may also be stored as a long value
			result = (int) ((Long) responseBundleValue).longValue();
		} else {
			FrameworkWrapper.logError("Unexpected type for bundle response code: " //$NON-NLS-1$
					+ responseBundleValue.getClass().getName());
			// 6 is the same value that requestRestoreTransactionsRecursive uses for a failed
			// service call.
			result = 6;
		}
		return result;
	}

	/**
	 * Maps from the item identifier as used natively in the game to the one
	 * used for contacting the in-app purchase server, based on the content of
	 * {@link #mItemMappings}.
	 * 
	 * @param gameIdentifier
	 *            the item identifier used natively in the game.
	 * @return the identifier used in the web-service, or the given identifier
	 *         if none.
	 */
	private String getStoreItemIdentifier(String gameIdentifier) {
		// Identifiers that have no mapping are used as store identifiers unchanged, so mapping
		// entries are optional.
		String result = mItemMappings.get(gameIdentifier);
		if (result == null) {
			result = gameIdentifier;
		}
		return result;
	}

	/**
	 * Determines if a given item identifier is of a consumable type.
	 * 
	 * @param itemIdentifier
	 *            the item identifier.
	 * @return <code>true</code> if the item is of a consumable type, else
	 *         <code>false</code>.
	 */
	private boolean isConsumeableItem(String itemIdentifier) {
		boolean result = false;
		ItemData itemData = mItemData.get(itemIdentifier);
		if (itemData != null) {
			result = itemData.getIsConsumable();
		}
		return result;
	}

	/**
	 * Executes a request against the billing service, or queues it until the
	 * service connection is established.
	 * <p>
	 * The method is supposed to be called from the UI thread.
	 * </p>
	 * 
	 * @param request
	 *            the request to process. Cannot be <code>null</code>.
	 */
	private void processRequest(AsyncTask<IInAppBillingService, Void, ?> request) {
		// This must be called on the UI thread: mPendingRequests is an unsynchronized list that
		// onServiceConnected also walks on the UI thread.
		if (mService == null) {
			// Service is not bound yet: enqueue request and it will be processed
			// later upon service connection.
			mPendingRequests.add(request);
		} else {
			// Service is bound: submit to thread queue
			request.execute(mService);
		}
	}

	/**
	 * Registers the {@link #mBroadcastReceiver} to handle intents sent by
	 * Google Play.
	 */
	private void registerBroadcastReceiver() {
		// The receiver instance is reused across registrations.
		if (mBroadcastReceiver == null) {
			mBroadcastReceiver = new IabBroadcastReceiver(mModuleIdentifier, mEnableDebugLogs);
		}
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"); //$NON-NLS-1$
		FrameworkWrapper.getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);
	}

	/**
	 * Recursively queries for historical purchase transactions of a given user.
	 * <p>
	 * In case the Google Play server returns a continuation token, the query is
	 * repeated so that the next query returns the yet-unqueried transactions.
	 * </p>
	 * 
	 * @param service
	 *            the in-app purchase service interface
	 * @param continuationToken
	 *            a <code>String</code> representing the next query's offset in
	 *            the list of historical transactions. Can be <code>null</code>
	 *            to request the first page.
	 * @return the result code from the operation:
	 *         <dl>
	 *         <dt><code>6</code></dt>
	 *         <dd>if there was any problem with the service communication.</dd>
	 *         <dt><code>0</code></dt>
	 *         <dd>if the query was successfull.</dd>
	 *         </dl>
	 *         Note that if transaction receipts were correctly received, this
	 *         method will always return <code>0</code>, so no distinction can
	 *         be made between cases where no transactions were restored or
	 *         where they were all restored sucessfully.
	 */
	private int requestRestoreTransactionsRecursive(IInAppBillingService service, String continuationToken) {
		// This starts as failure and becomes 0 only once a page is read with response code 0.
		int result = 6;
		Bundle receiptsResponse = BillingAPI.getPurchases(service, continuationToken);
		if (receiptsResponse != null) {
			if (getResponseCodeFromBundle(receiptsResponse) == 0) {
				result = 0; // so far everything is ok
				ArrayList<String> items = receiptsResponse.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> data = receiptsResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = receiptsResponse.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String newContinuationToken = receiptsResponse.getString("INAPP_CONTINUATION_TOKEN");
				// If any of the three lists is missing, the whole page is skipped, but the
				// continuation token is still followed.
				if ((signatures == null) || items == null || data == null) {
					FrameworkWrapper.logError("BillingBackend-GooglePlay: error restoring transactions: Invalid data"); //$NON-NLS-1$
				} else {
					// process all receipts contained in the list
					for (int index = 0; index < data.size(); index++) {
						String currentData = data.get(index);
						String currentSignature = signatures.get(index);
						String currentItem = items.get(index);
						if (!verifyPurchase(mDeveloperKey, currentData, currentSignature)) {
							FrameworkWrapper.logError("BillingBackend-GooglePlay: Failed to restore purchase for item " //$NON-NLS-1$
									+ currentItem + ": Signature verification failed"); //$NON-NLS-1$
						} else {
							// purchase succeded
							try {
								if (mEnableDebugLogs) {
									FrameworkWrapper
											.logDebug("BillingBackend-GooglePlay: Restoring purchase for item " + currentItem); //$NON-NLS-1$
								}
								JSONObject receipt = new JSONObject(currentData);
								// The identifier comes from the item list, not from the productId
								// inside the receipt JSON.
								String itemIdentifier = currentItem;
								String receiptString = receipt.optString("token", receipt.optString("purchaseToken", //$NON-NLS-1$ //$NON-NLS-2$
										"<unknown token>")); //$NON-NLS-1$
								// A restored consumable is both reported and queued for
								// consumption. Restoring again before consumption replaces its
								// stored receipt.
								BillingManager.fireOnTransactionRestored(mModuleIdentifier,
										getGameItemIdentifier(itemIdentifier), 1);
								// if this is a consumable - we need to consume
								// it
								if (isConsumeableItem(itemIdentifier)) {
									mPurchasesToConsume.put(itemIdentifier, receiptString);
								}
							} catch (JSONException e) {
								FrameworkWrapper
										.logError("BillingBackend-GooglePlay: exception parsing the server response: " + e.getMessage()); //$NON-NLS-1$
							}
						}
					}
				}
				// Each further page is fetched by recursion on the same background thread. The
				// result of the last page replaces the earlier ones, so a failure on a later page
				// turns the overall result into 6.
				if (newContinuationToken != null) {
					// recursively call for the next set
					result = requestRestoreTransactionsRecursive(service, newContinuationToken);
				}
			}
		}
		return result;
	}

	/**
	 * Tracks results of the billing API using the Analytics Module registered to
	 * the module with event name "HG:InAppPurchase".
	 * 
	 * @param itemIdentifier
	 *            the item identifier corresponding to the purchase.
	 * @param resultMessage
	 *            the result message to be reported by the Analytics Manager.
	 */
	private void trackBillingResult(String itemIdentifier, String resultMessage) {
		if (mAnalyticsModule != null) {
			// track billing result
			AnalyticsManager.logEventWithParameters(mAnalyticsModule, "HG:InAppPurchase", itemIdentifier,
					resultMessage);
		}
	}

	/**
	 * Takes care to unbind this module from the billing service.
	 */
	private void unbindBillingService() {
		try {
			if (mServiceBound) {
				// Cleared first, so requests made while unbound are queued by processRequest.
				mServiceBound = false;
				mService = null;
				Activity activity = FrameworkWrapper.getActivity();
				activity.unbindService(this);
			}
		} catch (IllegalArgumentException e) {
			// Unbinding something that is not bound throws IllegalArgumentException. Here it is
			// only logged, so a pause without an active binding is harmless.
			FrameworkWrapper.logError("Tried to unbind from a non-registered service");
		}
	}

	/**
	 * Unregisters this module's {@link #mBroadcastReceiver} from handling
	 * intents sent by Google Play.
	 */
	private void unregisterBroadcastReceiver() {
		// The reference is kept after unregistering, so registerBroadcastReceiver can reuse the
		// same instance.
		if (mBroadcastReceiver != null) {
			FrameworkWrapper.getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Verifies if the signature for the provided data proves that it was signed
	 * with the private key matching the given public key.
	 * 
	 * @param publicKey
	 *            the public key. Cannot be <code>null</code>.
	 * @param signedData
	 *            the data to verify. Cannot be <code>null</code>.
	 * @param signature
	 *            the Base64-encoded signature coming with the data. Cannot be
	 *            <code>null</code>.
	 * @return <code>true</code> if the signature is valid, else
	 *         <code>false</code>.
	 */
	private boolean verify(PublicKey publicKey, String signedData, String signature) {
		boolean result = false;
		try {
			Signature signer = Signature.getInstance("SHA1withRSA"); //$NON-NLS-1$
			signer.initVerify(publicKey);
			// getBytes() uses the platform default charset. The bytes must match the ones the
			// store signed.
			signer.update(signedData.getBytes());
			// The signature arrives as Base64 and is decoded before checking. A bad encoding
			// throws and ends up in the catch below as false.
			if (!signer.verify(Base64.decode(signature, Base64.DEFAULT))) {
				FrameworkWrapper.logError("Error verifying purchase"); //$NON-NLS-1$
			} else {
				result = true;
			}
		} catch (Exception e) {
			// invalid key specification, no such algorithm, invalid digest,
			// invalid signature, not base64, ...
			FrameworkWrapper.logError("Exception verifying purchase: " + e.getMessage()); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Verifies if the signature for the provided data proves that it was signed
	 * with the private key matching the given public key.
	 * 
	 * @param base64PublicKey
	 *            the public key in base 64 form.
	 * @param signedData
	 *            the data to verify.
	 * @param signature
	 *            the signature coming with the data.
	 * @return <code>true</code> if the signature is valid, else
	 *         <code>false</code>, also when any argument is empty.
	 */
	private boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		boolean result = false;
		// Empty or null inputs fail before any key parsing, which also covers a missing developer
		// key.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
				|| TextUtils.isEmpty(signature)) {
			FrameworkWrapper.logError("Purchase verification failed: missing data."); //$NON-NLS-1$
		} else {
			PublicKey key = generatePublicKey(base64PublicKey);
			// A key that cannot be parsed makes the check fail instead of throwing.
			if (key != null) {
				result = verify(key, signedData, signature);
			}
		}
		return result;
	}

}
