// Stand-in for the Play Billing Library's ProductDetails: a product on sale and its one-time price.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails offer;

    public ProductDetails(String productId, String productType, String title, long priceAmountMicros,
            String priceCurrencyCode, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode, formattedPrice);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** @return null for subscriptions, which have no one-time offer */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? offer : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
