// Stand-in for Play Billing's BillingClient, a client of the stand-in store (Store). It connects at
// once, answers from the store's catalogue and records, and calls back on the main thread. Nothing
// is paid: a purchase flow is cancelled by the user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * The context is ignored here; the real BillingClient builds on it to reach the Play Store.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        /**
         * Pending-purchase and auto-reconnection options are accepted and ignored here, while the
         * real builder applies them.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private static BillingResult result(int code) { return new BillingResult(code, code == 0 ? "" : "code " + code); }

    public void startConnection(BillingClientStateListener l) {
        post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    /** Answers the products of the catalogue among those asked for (same id and type). */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.products) {
                ProductDetails d = Store.catalogue.get(p.id);
                if (d != null && d.getProductType().equals(p.type)) found.add(d);
            }
            l.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found));
        });
    }

    /** Answers the store's purchases of that type that are not consumed. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        post(() -> {
            List<Purchase> found = new ArrayList<>();
            for (Purchase p : Store.owned) if (p.type.equals(params.type)) found.add(p);
            l.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
        });
    }

    /** Answers OK; the outcome of the flow goes to the client's PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.products.get(0).details;
        String oldToken = params.update == null ? null : params.update.oldToken;
        post(() -> {
            if (!Store.paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            } else if (product.getProductType().equals(ProductType.INAPP) && owns(product.getProductId())) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(Store.buy(product, oldToken)));
            }
        });
        // Always OK, even for a flow that cannot start; the real launchBillingFlow reports in this
        // result whether the flow could be launched.
        return result(BillingResponseCode.OK);
    }

    private static boolean owns(String productId) {
        for (Purchase p : Store.owned) if (p.getProducts().contains(productId)) return true;
        return false;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        post(() -> {
            Purchase p = Store.owned(params.token);
            if (p != null) p.acknowledged = true;
            l.onAcknowledgePurchaseResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        post(() -> {
            Purchase p = Store.owned(params.token);
            Store.owned.remove(p);
            l.onConsumeResponse(result(p != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.token);
        });
    }
}
