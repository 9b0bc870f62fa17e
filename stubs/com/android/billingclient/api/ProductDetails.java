// Stand-in for Play Billing's ProductDetails: a product of the store's catalogue (Store), with its
// id, type and formatted price; a one-time product has one offer, a subscription one offer with an
// offer token and one pricing phase.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String id;
    private final String type;
    private final String price;

    ProductDetails(String id, String type, String price) {
        this.id = id;
        this.type = type;
        this.price = price;
    }

    public String getProductId() { return id; }
    public String getProductType() { return type; }

    /** The one-time offer, or null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return type.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails(price) : null;
    }

    /** The subscription's one offer, or null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return type.equals(BillingClient.ProductType.SUBS)
                ? Collections.singletonList(new SubscriptionOfferDetails(id + ":base-offer", price)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String price;
        OneTimePurchaseOfferDetails(String price) { this.price = price; }
        public String getFormattedPrice() { return price; }
    }

    public static final class SubscriptionOfferDetails {
        private final String token;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String token, String price) {
            this.token = token;
            phases = new PricingPhases(Collections.singletonList(new PricingPhase(price)));
        }

        public String getOfferToken() { return token; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        PricingPhases(List<PricingPhase> list) { this.list = list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String price;
        PricingPhase(String price) { this.price = price; }
        public String getFormattedPrice() { return price; }
    }
}
