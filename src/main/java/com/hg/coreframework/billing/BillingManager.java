package com.hg.coreframework.billing;

import android.util.Log;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's entry to in-app billing: creates the backend by class name and forwards the game's
 * calls to it. The backend's results reach the game through the native methods.
 */
public final class BillingManager {
    public static final String LOG_TAG = "BillingManager";

    private static final String KEY_MANAGED_ITEM = "billingmanager.managed.item";
    private static final String KEY_CONSUMABLE_ITEM = "billingmanager.consumable.item";

    /**
     * Errors reported with a failed purchase. The value is what the game receives.
     */
    public enum BillingError {
        ERROR_UNKNOWN(0),
        ERROR_USER_CANCELED(1),
        ERROR_ITEM_UNAVAILABLE(2),
        ERROR_ITEM_ALREADY_OWNED(3),
        ERROR_ITEM_NOT_OWNED(4),
        ERROR_DEVELOPER_ERROR(5);

        private final int value;

        BillingError(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static AbstractBilling sBackend;

    private BillingManager() {}

    /**
     * Creates the billing backend. The items are read from the settings: every
     * billingmanager.managed.item.&lt;n&gt; and billingmanager.consumable.item.&lt;n&gt; names one
     * store identifier.
     *
     * @param backendClassName the backend's class, e.g. com.hg.billing.GooglePlayBilling
     * @param settings the backend's settings
     * @return true if the backend was created
     */
    public static boolean create(String backendClassName, HashMap<String, String> settings) {
        // A fresh item map per create; earlier items are not carried over.
        HashMap<String, BillingItem> items = new HashMap<String, BillingItem>();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Entries whose value comes back null are skipped.
            String identifier = FrameworkWrapper.getStringProperty(entry.getKey(), settings, null);
            if (identifier == null) {
                continue;
            }
            // Keys match by prefix, so any suffix such as .1 or .2 counts. Other settings add no
            // item.
            if (entry.getKey().startsWith(KEY_CONSUMABLE_ITEM)) {
                // Keyed by identifier: one listed twice keeps a single entry, and which kind wins
                // follows the map's iteration order.
                items.put(identifier, new BillingItem(identifier, true));
            } else if (entry.getKey().startsWith(KEY_MANAGED_ITEM)) {
                items.put(identifier, new BillingItem(identifier, false));
            }
        }

        try {
            // The backend needs a public constructor taking the settings and the item map, both as
            // HashMap.
            sBackend = (AbstractBilling) Class.forName(backendClassName)
                    .getConstructor(HashMap.class, HashMap.class).newInstance(settings, items);
            return true;
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "BillingManager::create failed: " + e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(LOG_TAG, "BillingManager::create no backend " + backendClassName + ": " + e);
        }
        // A failed create leaves no backend; the previous one is replaced without dispose.
        sBackend = null;
        return false;
    }

    public static void isBillingSupported() {
        // Without a backend the call is ignored and the game hears nothing back.
        if (sBackend != null) {
            sBackend.isBillingSupported();
        }
    }

    public static void requestItemInformation() {
        if (sBackend != null) {
            sBackend.requestItemInformation();
        }
    }

    public static void requestPurchase(String itemIdentifier) {
        if (sBackend != null) {
            sBackend.requestPurchase(itemIdentifier);
        }
    }

    public static void consumePurchase(String itemIdentifier) {
        if (sBackend != null) {
            sBackend.consumePurchase(itemIdentifier);
        }
    }

    public static void requestRestoreTransactions() {
        if (sBackend != null) {
            sBackend.requestRestoreTransactions();
        }
    }

    public static void dispose() {
        if (sBackend != null) {
            // Disposed before the reference is dropped; a second call does nothing.
            sBackend.dispose();
            sBackend = null;
        }
    }

    //region native calls to the game

    public static native void fireOnInAppPurchaseSupported(boolean supported);

    public static native void fireCreateNativeItemInformation(String itemIdentifier, String name, String price);

    public static native void fireOnReceivedItemInformation();

    public static native void fireOnRequestPurchaseSuccess(String itemIdentifier);

    /**
     * The game receives the error's number.
     */
    public static void fireOnRequestPurchaseFailure(String itemIdentifier, BillingError error) {
        fireOnRequestPurchaseFailure(itemIdentifier, error.getValue());
    }

    private static native void fireOnRequestPurchaseFailure(String itemIdentifier, int errorCode);

    public static native void fireOnTransactionRestored(String itemIdentifier);
}
