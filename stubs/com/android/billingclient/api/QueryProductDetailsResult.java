// Stand-in for Play Billing's QueryProductDetailsResult: the details of the products found.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> details;

    QueryProductDetailsResult(List<ProductDetails> details) { this.details = details; }

    public List<ProductDetails> getProductDetailsList() { return details; }
}
