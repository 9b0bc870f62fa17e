// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (the store's answer comes back through it).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
