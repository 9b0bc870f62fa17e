// Not a Play Billing class: stands in for the store's side of Play Billing, which is not rebuilt.
// It holds the catalogue (the products registered in the store's console; here the host or a test
// registers them) and the purchases the store records for this user. Payments never go through,
// so every purchase flow ends cancelled.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Store {
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    /** Whether the buyer's payment goes through. Nothing here or in the app sets it: tests alone do. */
    static boolean paid;

    private Store() {}

    /** Registers a product, as the store's console does: type "inapp" or "subs", a price such as "$0.99". */
    public static void addProduct(String id, String type, String formattedPrice) {
        if (!type.equals(BillingClient.ProductType.INAPP) && !type.equals(BillingClient.ProductType.SUBS)) {
            throw new IllegalArgumentException("product type " + type);
        }
        catalogue.put(id, new ProductDetails(id, type, formattedPrice));
    }

    /** Forgets the catalogue and the purchases. */
    public static void clear() {
        catalogue.clear();
        owned.clear();
        paid = false;
    }

    static Purchase owned(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    /**
     * Records a paid purchase of the product, in place of the subscription whose token is
     * oldToken (if any). Its signature is random bytes: no key made it.
     */
    static Purchase buy(ProductDetails product, String oldToken) {
        owned.remove(owned(oldToken));
        String token = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        String json = "{\"productId\":" + JSONObject.quote(product.getProductId())
                + ",\"purchaseToken\":" + JSONObject.quote(token) + ",\"purchaseTime\":" + time + "}";
        byte[] signature = new byte[256];
        new SecureRandom().nextBytes(signature);
        Purchase p = new Purchase(product.getProductType(), product.getProductId(), token, time, json,
                Base64.encodeToString(signature, Base64.NO_WRAP));
        owned.add(p);
        return p;
    }
}
