// Stand-in for Play Billing's PurchasesUpdatedListener (the store's answer comes back through it).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
