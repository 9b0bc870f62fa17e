// Stand-in for Play Billing's BillingFlowParams: what launchBillingFlow buys (the product, the
// subscription offer) and, when switching subscriptions, the token of the one replaced.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> products;
    final SubscriptionUpdateParams update;

    private BillingFlowParams(List<ProductDetailsParams> products, SubscriptionUpdateParams update) {
        this.products = products;
        this.update = update;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final List<ProductDetailsParams> products = new ArrayList<>();
        private SubscriptionUpdateParams update;
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { products.clear(); products.addAll(list); return this; }
        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { this.update = update; return this; }
        /**
         * Accepts an empty product list; Play Billing's builder throws an IllegalArgumentException
         * when no product details are given.
         */
        public BillingFlowParams build() { return new BillingFlowParams(new ArrayList<>(products), update); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        final String offerToken;

        private ProductDetailsParams(ProductDetails details, String offerToken) {
            this.details = details;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offerToken;
            public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }
            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(details, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        /** How the replaced subscription's remaining time is credited; the stand-in keeps none. */
        public interface ReplacementMode {
            int WITH_TIME_PRORATION = 1;
        }

        final String oldToken;

        private SubscriptionUpdateParams(String oldToken) { this.oldToken = oldToken; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String oldToken;
            public Builder setOldPurchaseToken(String token) { oldToken = token; return this; }
            /**
             * The mode is dropped, so every subscription switch here is alike; Play Billing keeps
             * it to decide how the old plan's remaining time is credited.
             */
            public Builder setSubscriptionReplacementMode(int mode) { return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldToken); }
        }
    }
}
