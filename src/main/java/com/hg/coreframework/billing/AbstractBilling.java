package com.hg.coreframework.billing;

import java.util.HashMap;

/**
 * Base of the billing backends that {@link BillingManager} creates by class name. A backend reports
 * its results through BillingManager's fire methods.
 */
public abstract class AbstractBilling {

    /** The purchasable items, keyed by their store identifier. */
    protected final HashMap<String, BillingItem> mBillingItems;

    public AbstractBilling(HashMap<String, String> settings, HashMap<String, BillingItem> billingItems) {
        // Keeps the caller's map; BillingManager builds a new one for each create.
        mBillingItems = billingItems;
    }

    public abstract void init();

    public abstract void dispose();

    public abstract void isBillingSupported();

    public abstract void requestItemInformation();

    public abstract void requestPurchase(String itemIdentifier);

    public abstract void consumePurchase(String itemIdentifier);

    public abstract void requestRestoreTransactions();

    /**
     * Appends one line per purchasable item to a log message.
     */
    protected void logPurchaseableItems(StringBuilder logMessage) {
        // HashMap order, so the lines come in no fixed order; an empty map appends nothing.
        for (BillingItem item : mBillingItems.values()) {
            logMessage.append("    Item: ").append(item.getItemIdentifier())
                    .append(item.getIsConsumable() ? " (consumable)" : " (managed)").append("\n");
        }
    }

    /**
     * @return true if the item is registered and consumable
     */
    protected boolean isConsumableItem(String itemIdentifier) {
        // An identifier not in the map counts as not consumable.
        BillingItem item = mBillingItems.get(itemIdentifier);
        return item != null && item.getIsConsumable();
    }
}
