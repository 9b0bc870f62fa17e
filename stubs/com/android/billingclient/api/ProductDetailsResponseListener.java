// Stand-in for Play Billing's ProductDetailsResponseListener (the store's answer comes back through it).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
