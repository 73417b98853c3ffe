/*
 * Connects the shared billing framework to the Google Play Billing client. The constructor checks
 * the settings and opens a billing connection, and client callbacks are turned into BillingManager
 * events. requestItemInformation runs an async product-details query and stores a ProductDetails
 * on each BillingItem; requestPurchase needs that stored value to launch the purchase flow.
 * Purchases from the flow or from a restore go through handlePurchase, which checks each signature
 * against the developer key and keeps verified ones in mPurchasesToHandle, keyed by product id,
 * until consumePurchase consumes or acknowledges them. billingSetupState is set by the setup
 * callback and polled by isBillingSupported; mPendingPurchaseItem names the item reported in most
 * failure events.
 */
package com.hg.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.hg.framework.FrameworkWrapper;
import com.hg.coreframework.Platform;
import com.hg.coreframework.billing.AbstractBilling;
import com.hg.coreframework.billing.BillingItem;
import com.hg.coreframework.billing.BillingManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of BillingManager API's for Google Play.
 * 
 * Clients should call the constructor, and then dispatch calls
 * to this class.
 */
public class GooglePlayBilling extends AbstractBilling implements PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Tag passed to every Log call in this class.
     */
    public final static String LOG_TAG = "GooglePlayBilling";
    
    /**
     * A final true, so every block guarded by this flag runs, including the init log that prints
     * the developer key.
     */
    private final boolean mEnableDebugLogs = true;

    // The public key used to verify the signature of purchases.
    private final String mDeveloperKey;

    // Guards against starting the same request again while one is still running.
    private boolean mInAppBillingSupportedRequestActive;
    /**
     * Set while a product-details query is in flight and cleared in that query's callback. A
     * second requestItemInformation made before then returns without querying.
     */
    private boolean mItemInformationRequestActive;
    /**
     * Product id of the last billing flow that launched with an OK result. It is only replaced by
     * the next such launch. It is the item named in failure events, and the fallback id when a
     * purchase's JSON has no productId.
     */
    private String mPendingPurchaseItem;

    /**
     * Created in init and set to null by dispose. requestItemInformation, requestPurchase and
     * consumePurchase use it without a null check, so they rely on init having run and dispose not
     * yet having run.
     */
    BillingClient billingClient;

    /**
     * Verified purchases waiting for consumePurchase, keyed by product id. A later verified
     * purchase or restore of the same id replaces the earlier entry.
     */
    private HashMap<String, Purchase> mPurchasesToHandle = new HashMap<String, Purchase>();

    /**
     * 0 while setup is pending, 1 after an OK setup result, and -1 after any other result;
     * isBillingSupported waits for it to leave 0.
     */
    private int billingSetupState = 0;

    /**
     * Reads the developer key from the "billingmanager.developer.key" setting, with null as the
     * default. With no key or no registered items it logs every reason and throws, so a
     * constructed instance always has a key, items and a started connection.
     */
    public GooglePlayBilling(HashMap<String, String> settings, HashMap<String, BillingItem> billingItems)
    {
        super(settings, billingItems);

        mDeveloperKey = FrameworkWrapper.getStringProperty("billingmanager.developer.key", settings, null);

        this.mInAppBillingSupportedRequestActive = false;
        this.mItemInformationRequestActive = false;

        // Both conditions are checked separately below, so one message can report both problems at
        // once.
        if ((this.mDeveloperKey == null) || (mBillingItems.size() == 0)) {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("GooglePlayBilling(");
            errorMessage.append("): ctor()\n");
            errorMessage.append("    ERROR creating the plugin");
            if (this.mDeveloperKey == null) {
                errorMessage.append("\n    Missing developer key, use ");
                errorMessage.append("billingmanager.developer.key");
                errorMessage.append("to set a valid developer key");
            }
            if (mBillingItems.size() == 0) {
                errorMessage.append("\n    No items were registered, use either ");
                errorMessage.append("billingmanager.managed.item.");
                errorMessage.append(".<item index> or ");
                errorMessage.append("billingmanager.managed.item.");
                errorMessage.append(".<item index> to register items");
            }
            
            Log.d(LOG_TAG, errorMessage.toString());

            // Thrown after logging, so the caller gets the exception and the details appear only
            // in the log.
            throw new IllegalArgumentException("Failed to create GooglePlayBilling");
        } else {
            //initialise BillingClient
            init();
        }
    }
    

    @Override
    public void init() {
        // The client reports purchase results to this object's onPurchasesUpdated. With pending
        // purchases enabled, a purchase can come back in a state other than PURCHASED, and
        // handlePurchase reports that as a failure.
        billingClient = BillingClient.newBuilder(Platform.getMainActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection starts asynchronously. Its result arrives later in
        // onBillingSetupFinished, which sets billingSetupState; until then the state stays 0.
        billingClient.startConnection(this);

        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): init()\n");
            this.logPurchaseableItems(logMessage);
            logMessage.append("    Developer Key: ").append(mDeveloperKey).append("\n");

            Log.d(LOG_TAG, logMessage.toString());
        }
    }

    @Override 
    public void dispose() {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): dispose()\n");

            Log.d(LOG_TAG, logMessage.toString());
        }
        // The null check makes repeated dispose calls harmless; after the first one the client is
        // gone.
        if (this.billingClient != null) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * Reports whether billing setup succeeded, on a background thread, after waiting for setup to
     * finish. Calls made while an earlier check is still waiting return at once and fire nothing.
     */
    @Override
    public void isBillingSupported() {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): isBillingSupported()\n");

            Log.d(LOG_TAG, logMessage.toString());
        }
        if (mInAppBillingSupportedRequestActive) {
            return;
        } else {
            mInAppBillingSupportedRequestActive = true;
        }

        // A fresh single-thread pool is made for each check, so the polling below never blocks the
        // caller's thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        // Waits until the billing setup has finished, then reports the result
        Runnable billingSupportedChecker = new Runnable() {
            @Override
            public void run() {
                 // If the sleep is interrupted, the exception is swallowed and this outer loop
                 // starts polling again, so the runnable only leaves through the return after the
                 // event fires.
                 while(true) {
                    try {
                        // Polls every 300 ms. There is no time limit, so the loop keeps waiting as
                        // long as the connection result has not arrived.
                        while (billingSetupState == 0) {
                            TimeUnit.MILLISECONDS.sleep(300); 
                        }
                        if (mEnableDebugLogs) {
                            StringBuilder logMessage = new StringBuilder();
                            logMessage.append("GooglePlayBilling(");
                            logMessage.append("): isBillingSupported()\n");
                            logMessage.append("    Result: ").append(Boolean.toString(billingSetupState == 1)).append("\n");

                            Log.d(LOG_TAG, logMessage.toString());
                        }
                        boolean result = billingSetupState == 1;
                        // onBillingSetupFinished fires this same event on its own. A check made
                        // before setup completes can therefore see the event twice, once from each
                        // path.
                        BillingManager.fireOnInAppPurchaseSupported(result);
                     
                        // This runs on the pool's only thread, and that thread is still busy with
                        // this task, so the pool cannot terminate. awaitTermination waits 500 ms,
                        // returns false, and shutdown is then called, which lets the thread end
                        // once the runnable returns.
                        if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                            executor.shutdown();
                        }
                        // Cleared only after the event has fired, so a new isBillingSupported call
                        // made from an event handler returns without starting another check.
                        mInAppBillingSupportedRequestActive = false;
                        return;
                    } catch (InterruptedException e) {
                    }
                }    
            }
        };

        executor.execute(billingSupportedChecker);
    }

    /**
     * Queries Play for the details of every registered item and pushes the name and price of each
     * known product to BillingManager. It ends by firing onReceivedItemInformation even when the
     * query fails.
     */
    @Override
    public void requestItemInformation() {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): requestItemInformation()\n");

            Log.d(LOG_TAG, logMessage.toString());
        }
        // A call made during an in-flight query is dropped, and that call gets no separate
        // completion event.
        if (mItemInformationRequestActive) {
            return;
        } else {
            mItemInformationRequestActive = true;
        }

        // Get a list of all purchaseable items
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Every registered id is sent as a one-time INAPP product in a single query; subscription
        // types are never requested here.
        for (String productId : mBillingItems.keySet()) {
            productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());
        }
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();
        
        // Before trying to purchase an inapp product, you must query the product details.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            // A non-OK response skips all item updates but still falls through to the completion
            // event and the flag reset below.
            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                // Only returned products matter here; ids Play did not return keep their old
                // information, and returned ids not in the item map are skipped.
                for (ProductDetails productDetails : productDetailsList) {
                    try {
                        String productId = productDetails.getProductId();
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = 
                            productDetails.getOneTimePurchaseOfferDetails();
                        
                        // Update corresponding item
                        BillingItem managedItem = mBillingItems.get(productId);
                        if (managedItem != null) {
                            // Prices use Play's micro units, where one million micros make one
                            // currency unit. For example, 990000 micros with currency code EUR is
                            // 0.99 EUR, and "price" carries Play's formatted string for display.
                            JSONObject productsDetailInJSON = new JSONObject()
                                    .put("title", productDetails.getTitle())
                                    .put("price_amount_micros", oneTimePurchaseOfferDetails.getPriceAmountMicros())
                                    .put("price_currency_code", oneTimePurchaseOfferDetails.getPriceCurrencyCode())
                                    .put("price", oneTimePurchaseOfferDetails.getFormattedPrice());

                            // Stores the ProductDetails on the item; requestPurchase later reads
                            // it back and refuses to launch the flow without it.
                            managedItem.updateFromJsonObjectWithProductDetails(productsDetailInJSON, productDetails);

                                               
                            if (mEnableDebugLogs) {
                                Log.d(LOG_TAG, "GooglePlayBilling: received item information: " 
                                        + productId + " Name: " + managedItem.getItemName() + " Price: " + managedItem.getItemPriceString());
                            }
                            // Fires once for each matched product, using the name and price string
                            // as the BillingItem reports them after the update.
                            BillingManager.fireCreateNativeItemInformation(productId,
                            managedItem.getItemName(), managedItem.getItemPriceString());
                    
                        }
                    } catch (JSONException e) {
                        // A JSON failure affects only this product; the loop goes on to the next
                        // one.
                        Log.e(LOG_TAG, "GooglePlayBilling: Error processing ProductDetails(): " + e.getMessage());
                    }
                }
            }
            // Fired exactly once per query that ran, then the guard is cleared so the next request
            // can query again.
            BillingManager.fireOnReceivedItemInformation();
            mItemInformationRequestActive = false;
        });
    }

    /**
     * Launches the Play purchase dialog for one registered item. The outcome arrives later through
     * onPurchasesUpdated; only a launch that fails at once is reported from here.
     */
    @Override
    public void requestPurchase(String itemIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(): requestPurchase()\n");
            logMessage.append("    Item Identifier: ").append(itemIdentifier).append("\n");
            Log.d(LOG_TAG, logMessage.toString());
        }

        // itemIdentifier must be a registered id. The stored details stay null until a successful
        // requestItemInformation has matched this product.
        ProductDetails result = (ProductDetails) mBillingItems.get(itemIdentifier).getProductDetails();
        if (result == null) {
            Log.e(LOG_TAG, "GooglePlayBilling: Error purchasing item: " + itemIdentifier 
                + ". ProductDetails not available. Did you request item information?");
            BillingManager.fireOnRequestPurchaseFailure(itemIdentifier, BillingManager.BillingError.ERROR_UNKNOWN);
            return;
        }

        //Build purchase
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // Exactly one product is bought per flow.
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(result)
                    .build());
                    
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setIsOfferPersonalized(false)
                .build();

        // launchBillingFlow returns as soon as the dialog starts. Recording the pending item only
        // on OK means a failed launch leaves the previous pending item in place.
        BillingResult billingResult = billingClient.launchBillingFlow(Platform.getMainActivity(), billingFlowParams);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            mPendingPurchaseItem = itemIdentifier;
        } else {
            BillingManager.fireOnRequestPurchaseFailure(itemIdentifier, BillingManager.BillingError.ERROR_UNKNOWN);
        }
    }

    /**
     * Finishes a verified purchase held in mPurchasesToHandle: consumable items are consumed so
     * they can be bought again, and others are acknowledged so ownership stays. Success fires no
     * event; only failures are reported.
     */
    @Override
    public void consumePurchase(String itemIdentifier) {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(): consumePurchase()\n");
            logMessage.append("    Item Identifier: ").append(itemIdentifier).append("\n");
            Log.d(LOG_TAG, logMessage.toString());
        }

        // The entry is removed before any Play call. A second call for the same id, or a call for
        // an id with no verified purchase, finds nothing and does nothing. A failed consume or
        // acknowledge does not put the entry back.
        Purchase purchase  = mPurchasesToHandle.remove(itemIdentifier);
    
        if (purchase != null) {
            String purchaseToken = purchase.getPurchaseToken();
            if (purchaseToken != null) {

                // isConsumableItem comes from the superclass and decides, per item id, between
                // consuming and acknowledging.
                if (this.isConsumableItem(itemIdentifier)) {
                    ConsumeParams consumeParams = 
                        ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            if (mEnableDebugLogs) {
                                StringBuilder logMessage = new StringBuilder();
                                logMessage.append("GooglePlayBilling(): billingClient.consumeAsync()\n");
                                logMessage.append("    purchaseToken: ").append(purchaseToken).append("\n");
                                logMessage.append("    BillingResult.ResponseCode: ").append(billingResult.getResponseCode()).append("\n");
                                Log.d(LOG_TAG, logMessage.toString());
                            }
                            // A failure is reported under mPendingPurchaseItem, the last launched
                            // item, not under itemIdentifier.
                            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                            }
                        }
                    };

                    billingClient.consumeAsync(consumeParams, listener);

                } else {

                    // Purchases from a restore may already be acknowledged; those only produce a
                    // log line and no Play call.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();

                        AcknowledgePurchaseResponseListener listener = billingResult -> {
                            
                            if (mEnableDebugLogs) {
                                StringBuilder logMessage = new StringBuilder();
                                logMessage.append("GooglePlayBilling(): billingClient.acknowledgePurchase()\n");
                                logMessage.append("    BillingResult.ResponseCode: ").append(billingResult.getResponseCode()).append("\n");
                                Log.d(LOG_TAG, logMessage.toString());
                            }
                            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                            }
                        };
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    } else {
                        if (mEnableDebugLogs) {
                            Log.i(LOG_TAG, "GooglePlayBilling: Item " + itemIdentifier
                                + " is already acknowledged.");
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "GooglePlayBilling: Error consuming purchase: Purchase tocken is null");
                // A null token ends handling for this purchase, and the entry has already been
                // removed from the map.
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
            }
        }
    }

    /**
     * Asks Play for the in-app purchases the user owns. Each one goes through handlePurchase as a
     * restore, so verified purchases fire a restored event and are kept for consumePurchase.
     */
    @Override
    public void requestRestoreTransactions() {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): requestRestoreTransactions()\n");
            Log.d(LOG_TAG, logMessage.toString());
        }
        // After dispose the client is null, so the call does nothing and fires no event.
        if (billingClient != null) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (billingResult, list) -> {
                // A non-OK result is only logged, so callers get no failure event for a failed
                // restore.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    handlePurchase(billingResult, list, true);
                } else {
                    Log.e(LOG_TAG, "GooglePlayBilling: Error restoring purchases: " + billingResult.getResponseCode());
                }
            });
        }
    }

    /**
     * Records the connection outcome in billingSetupState for isBillingSupported and fires the
     * supported event directly, whether or not a check is waiting.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): onBillingSetupFinished()\n");
            logMessage.append("    BillingResult.ResponseCode: ").append(billingResult.getResponseCode()).append("\n");
            Log.d(LOG_TAG, logMessage.toString());
        }
        // Any code other than OK counts as unsupported (-1), which also ends the polling in
        // isBillingSupported.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            this.billingSetupState = 1;
        } else {
           this.billingSetupState = -1;
        }
        boolean result = this.billingSetupState == 1;
        BillingManager.fireOnInAppPurchaseSupported(result);
    }

    /**
     * Only logs. billingSetupState keeps its previous value and no reconnect is attempted, so
     * later client calls run on a disconnected client.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): onBillingServiceDisconnected()\n");
            Log.d(LOG_TAG, logMessage.toString());
        }
    }

    /**
     * Callback when new purchases have completed or otherwise updated in the user's account
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): onPurchasesUpdated()\n");
            logMessage.append("    BillingResult.ResponseCode: ").append(billingResult.getResponseCode()).append("\n");
            Log.d(LOG_TAG, logMessage.toString());
        }
        // Results from the purchase dialog are treated as new purchases, not restores, so success
        // fires fireOnRequestPurchaseSuccess.
        handlePurchase(billingResult, purchases, false);
    }

    /**
     * Handles both live purchases and restores, depending on restoreTransactions. Non-OK codes
     * reach this method only from onPurchasesUpdated, because requestRestoreTransactions passes
     * along only OK results.
     */
    private void handlePurchase(BillingResult billingResult, List<Purchase> purchases, boolean restoreTransactions) {
         // This function processes the result from a purchase request, and defines the actions taken
         // based on the return codes.
        if (mEnableDebugLogs) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("GooglePlayBilling(");
            logMessage.append("): handlePurchase()\n");
            logMessage.append("    BillingResult.ResponseCode: ").append(billingResult.getResponseCode()).append("\n");
            Log.d(LOG_TAG, logMessage.toString());
        }
        int resultResponse = billingResult.getResponseCode();
        switch (resultResponse) {
            case BillingResponseCode.OK:
                // Successful purchase. Verified purchases are kept until they are consumed or acknowledged.
                try {
                    
                    // An OK result with no purchases is a failure only for a live purchase. A
                    // restore with an empty list runs the loop below zero times and fires nothing.
                    if ((purchases == null || purchases.size() < 1) && restoreTransactions == false) {
                        Log.e(LOG_TAG, "GooglePlayBilling: Purchase failed, as we didn't receive any response data");
                        BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                        return;
                    }

                    for (Purchase purchase: purchases) { 
                    
                        // The id comes from the purchase's own "productId" field.
                        // mPendingPurchaseItem is used only when that field is absent.
                        JSONObject purchaseObject = new JSONObject(purchase.getOriginalJson());
                        String itemIdentifier = purchaseObject.optString("productId", mPendingPurchaseItem);
                        
                        // Any state other than PURCHASED, such as a pending payment, is reported
                        // as a failure, and the purchase is not stored.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            // A purchase whose signature fails against the developer key fires a
                            // developer-error failure and is skipped without being stored; the
                            // loop goes on with the remaining purchases.
                            boolean verify = verifyPurchase(mDeveloperKey, purchase.getOriginalJson(), purchase.getSignature());
                            if (!verify) {
                                Log.e(LOG_TAG, "GooglePlayBilling: Signature verification failed");
                                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_DEVELOPER_ERROR);
                                continue;
                            }

                            // Purchase token, only used for debug output
                            String purchaseToken = purchaseObject.optString("token", purchaseObject.optString("purchaseToken", "<unknown token>"));
                            if (mEnableDebugLogs) {
                                StringBuilder logMessage = new StringBuilder();
                                logMessage.append("GooglePlayBilling: Successful purchase\n");
                                logMessage.append("    itemIdentifier: ").append(itemIdentifier).append("\n");
                                logMessage.append("    purchaseToken: ").append(purchaseToken).append("\n");
                                Log.d(LOG_TAG, logMessage.toString());
                            }

                            // Only verified, completed purchases reach this map, which is the sole
                            // source consumePurchase draws from.
                            mPurchasesToHandle.put(itemIdentifier, purchase);
                            
                            // Restored transactions are reported separately from new purchases.
                            if (restoreTransactions) {
                                BillingManager.fireOnTransactionRestored(itemIdentifier);
                                
                            } else {
                                BillingManager.fireOnRequestPurchaseSuccess(itemIdentifier);
                            }
                            
                        } else {
                            Log.e(LOG_TAG, "GooglePlayBilling: this item (" + itemIdentifier + "), has not been purchased yet: purchase.getPurchaseState = " + purchase.getPurchaseState());
                            BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                        }
                    }
                    
                } catch (org.json.JSONException e) {
                    // An error occurred while attempting to parse the response data
                    Log.e(LOG_TAG, "GooglePlayBilling: Exception parsing the server response: " + e.getMessage());
                    // A parse error stops the loop, but purchases already stored and reported
                    // earlier in the same list stay in the map.
                    BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                }

                break;
            // Each specific Play code maps to the matching BillingError. All of them are reported
            // under mPendingPurchaseItem, because a failed result carries no purchase to take an
            // id from.
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                // Already purchased item. This will have to be handled by the developer client side
                Log.e(LOG_TAG, "GooglePlayBilling: Error processing purchase request for "
                        + mPendingPurchaseItem + " : Item already owned");
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_ITEM_ALREADY_OWNED);
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                // The user attempted to perform an action on an item that he/she does no longer own
                Log.e(LOG_TAG, "GooglePlayBilling: Error processing purchase request for "
                        + mPendingPurchaseItem + " : Item not owned");
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_ITEM_NOT_OWNED);
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                // The requested item is not available for purchase
                Log.e(LOG_TAG, "GooglePlayBilling: Error processing purchase request for "
                        + mPendingPurchaseItem + " : Item unavailable");
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_ITEM_UNAVAILABLE);
                break;
            case BillingResponseCode.USER_CANCELED:
                // The user declined to perform a purchase
                Log.e(LOG_TAG, "GooglePlayBilling: Error processing purchase request for "
                        + mPendingPurchaseItem + " : User cancelled");
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_USER_CANCELED);
                break;
            // Every other code, including service errors, becomes ERROR_UNKNOWN.
            default:
                Log.e(LOG_TAG, "GooglePlayBilling: Error processing purchase request for "
                        + mPendingPurchaseItem + " : Unkown error");
                BillingManager.fireOnRequestPurchaseFailure(mPendingPurchaseItem, BillingManager.BillingError.ERROR_UNKNOWN);
                break;      
        }
    }

    /**
     * Base64-decodes the key and parses it as an X.509-encoded RSA public key. Any failure, such
     * as bad Base64 or a malformed key, is logged and turns into null, never an exception.
     */
    private PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error generating public key: " + e.getMessage());
            return null;
        }
    }

    /**
     * Empty or null data, key or signature fails at once. A key that cannot be parsed also returns
     * false, so only a real signature check can return true.
     */
    private boolean verifyPurchase(String publicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) ||
                TextUtils.isEmpty(signature)) {
            Log.e(LOG_TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(publicKey);

        if (key != null) {
            return verify(key, signedData, signature);
        } else {
            return false;
        }
    }

    /**
     * Checks an SHA1withRSA signature over the bytes of the purchase JSON, with the signature
     * Base64-decoded first. It returns true only when verification succeeds; a mismatch or any
     * exception, such as a bad Base64 signature, gives false.
     */
    private boolean verify(PublicKey publicKey, String signedData, String signature) {
        
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(LOG_TAG, "Error verifying purchase");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception verifying purchase: " + e.getMessage());
        }
        return false;
    }
}
