// Stand-in for Play Billing's BillingResult: a response code (BillingClient.BillingResponseCode)
// and a debug message.
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;
    private final String message;

    BillingResult(int code, String message) { this.code = code; this.message = message; }

    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }
    @Override public String toString() { return code + " " + message; }
}
