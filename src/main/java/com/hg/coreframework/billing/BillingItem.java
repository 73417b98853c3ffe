package com.hg.coreframework.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The internal desription of how item data is stored.
 */
public class BillingItem {
	/** The currency used for the price. */
	private String mItemCurrency;

	/** The name for this data entry. Can be null. */
	private String mItemName;

	/** The price of this item. 0.0 until it is known. */
	private double mItemPrice;

	/** The price of this item as a string, formatted for display. Can be null. */
	private String mItemPriceString;

	/** The unique identifier for this entry. */
	private final String mItemIdentifier;

	/** If this product is consumable. */
	private final boolean mIsConsumeable;

	/** The store's details of this product, null until item information was received. */
	private Object mProductDetails;

	/**
	 * Create a new instance. The price of this item is not known yet, but that
	 * will be set once this information is available.
	 * 
	 * @param itemIdentifier
	 *            The unique identifier for this product.
	 * @param isConsumable
	 *            Indicates if this product is removed from the store once the
	 *            purchase is complete.
	 */
	public BillingItem(String itemIdentifier, boolean isConsumable) {
		// Name, price and currency stay unset until updateFromJsonObject runs.
		mItemIdentifier = itemIdentifier;
		mIsConsumeable = isConsumable;
	}

	/**
	 * Indicates if this product is removed from the store once the purchase is
	 * complete.
	 * 
	 * @return True if the product is removed from store.
	 */
	public boolean getIsConsumable() {
		return mIsConsumeable;
	}

	/**
	 * Retrieve the currency used for the price.
	 */
	public String getItemCurrency() {
		return mItemCurrency;
	}

	/**
	 * Retrieve the store's details of this product, or null if they are not known yet.
	 */
	public Object getProductDetails() {
		return mProductDetails;
	}

	/**
	 * Retrieve the unique identifier for this item.
	 */
	public String getItemIdentifier() {
		return mItemIdentifier;
	}

	/**
	 * Retrieve the name for this data entry. Can be null.
	 */
	public String getItemName() {
		return mItemName;
	}

	/**
	 * Retrieve the price of this item. Can be 0.0
	 */
	public double getItemPrice() {
		// Also 0.0 before any update, so it cannot tell a free item from an unknown price.
		return mItemPrice;
	}

	/**
	 * Retrieve the price of this item as a string, formatted for display.
	 */
	public String getItemPriceString() {
		return mItemPriceString;
	}

	/**
	 * Fill this object with the data from a JSON object.
	 * 
	 * @param object
	 *            The object with the data.
	 * @throws JSONException
	 *             Thrown if the data could not be extracted.
	 */
	public void updateFromJsonObject(JSONObject object) throws JSONException {
		// Each getter throws JSONException on a missing key; fields read before it keep their new
		// values.
		mItemName = object.getString("title");
		// Micros to units: 1990000 becomes 1.99. getLong also accepts a number sent as a string.
		mItemPrice = (double) object.getLong("price_amount_micros") / 1000000.0;
		mItemCurrency = object.getString("price_currency_code");
		// The store's display text, kept apart from the numeric price.
		mItemPriceString = object.getString("price");
	}

	/**
	 * Fill this object with the data from a JSON object and keep the store's details of the
	 * product.
	 * 
	 * @param object
	 *            The object with the data.
	 * @param productDetails
	 *            The store's details of this product.
	 * @throws JSONException
	 *             Thrown if the data could not be extracted.
	 */
	public void updateFromJsonObjectWithProductDetails(JSONObject object, Object productDetails) throws JSONException {
		updateFromJsonObject(object);
		// Set only after parsing succeeded, so a failed update keeps the old details.
		mProductDetails = productDetails;
	}
}
