// Stand-in for Play Billing's ConsumeResponseListener (the store's answer comes back through it).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
