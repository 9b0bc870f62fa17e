// Stand-in for Play Billing's Purchase: one product bought, with its token, time (ms since 1970),
// JSON, signature and whether it was acknowledged.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    final String type;
    private final String product;
    private final String token;
    private final long time;
    private final String json;
    private final String signature;
    boolean acknowledged;

    Purchase(String type, String product, String token, long time, String json, String signature) {
        this.type = type;
        this.product = product;
        this.token = token;
        this.time = time;
        this.json = json;
        this.signature = signature;
    }

    public List<String> getProducts() { return Collections.singletonList(product); }
    /**
     * Every purchase here reads as PURCHASED; Play Billing can also report pending and unspecified
     * states.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }
    public String getPurchaseToken() { return token; }
    public long getPurchaseTime() { return time; }
    public String getOriginalJson() { return json; }
    public String getSignature() { return signature; }
    public boolean isAcknowledged() { return acknowledged; }
}
