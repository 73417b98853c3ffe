// Stand-in for the Play Billing Library's BillingClient: an in-memory store that answers unpaid.
// Setup succeeds; products are those the host registers with addProduct; a billing flow ends in
// USER_CANCELED unless the caller's own deliverPurchases call set the purchases that flow returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    private static final Map<String, ProductDetails> PRODUCTS = new LinkedHashMap<String, ProductDetails>();
    private static final List<Purchase> OWNED = new ArrayList<Purchase>();
    private static List<Purchase> sPurchasesToDeliver;

    private final PurchasesUpdatedListener listener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Puts a product on sale in the store. */
    public static synchronized void addProduct(ProductDetails product) {
        PRODUCTS.put(product.getProductId(), product);
    }

    /** The purchases the next billing flow returns, as the user paying would; nothing is bought otherwise. */
    public static synchronized void deliverPurchases(Purchase... purchases) {
        sPurchasesToDeliver = new ArrayList<Purchase>(Arrays.asList(purchases));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainThread.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<ProductDetails>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = PRODUCTS.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
        }
        mainThread.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> delivered;
        synchronized (BillingClient.class) {
            String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
            boolean owned = false;
            for (Purchase purchase : OWNED) {
                owned |= purchase.getProducts().contains(productId);
            }
            if (owned) {
                responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
                delivered = null;
            } else if (sPurchasesToDeliver == null) {
                responseCode = BillingResponseCode.USER_CANCELED;
                delivered = null;
            } else {
                responseCode = BillingResponseCode.OK;
                delivered = sPurchasesToDeliver;
                sPurchasesToDeliver = null;
                for (Purchase purchase : delivered) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        OWNED.add(purchase);
                    }
                }
            }
        }
        mainThread.post(() -> listener.onPurchasesUpdated(result(responseCode), delivered));
        return result(BillingResponseCode.OK);
    }

    private static synchronized Purchase owned(String purchaseToken) {
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        Purchase purchase = owned(params.getPurchaseToken());
        synchronized (BillingClient.class) {
            OWNED.remove(purchase);
        }
        final int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainThread.post(() -> responseListener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = owned(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledge();
        }
        final int responseCode = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainThread.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<Purchase>(OWNED);
        }
        mainThread.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }
}
