// Stand-in for Play Billing's BillingClientStateListener (the answer to startConnection).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
