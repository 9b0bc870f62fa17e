/*
 * Drives InappPurchase through the example host against the Store catalogue and checks what
 * reaches the native callbacks that NativeSide records. Each test starts from newGame's reset,
 * then starts the host activity, which registers the catalogue and calls init, and calls
 * setNativeInit, in either order, before asking for purchases, prices, purchase flows or restores.
 * Billing answers are posted to the main looper, so the tests run it with idle() directly or
 * through await. The last test checks the static MD5 and signature helpers without starting the
 * host.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import static com.utils.example.ExampleHostActivity.COINS;
import static com.utils.example.ExampleHostActivity.VIP;

import android.util.Base64;

import com.android.billingclient.api.Store;
import com.utils.example.ExampleHostActivity;
import com.utils.example.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Billing started by the example host, against the stand-in store (Store), whose catalogue
 * the host registers. The store answers unpaid; one test sets it to paid.
 */
@RunWith(RobolectricTestRunner.class)
public class InappPurchaseTest {
    /**
     * Product kinds passed to addProduct: COINS is added as 1 and VIP as 2.
     */
    private static final int CONSUMABLE = 1, SUBSCRIPTION = 2;
    /**
     * Fetched anew on each use rather than kept in a field, since newGame's reset clears
     * InappPurchase's static fields of its own type.
     */
    private static InappPurchase iap() { return InappPurchase.getInstance(); }

    @Before
    public void newGame() throws Exception {
        NativeSide.reset();
    }

    private static void startHost() {
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
    }

    /** Runs the main thread's posted work until the native side has had n calls of that name; their arguments. */
    private static List<List<Object>> await(String name, int n) throws InterruptedException {
        // Up to 300 rounds of running the main looper and sleeping 10 ms, about three seconds,
        // stopping as soon as n calls are recorded; the sleep leaves time for calls that come from
        // other threads.
        for (int i = 0; i < 300 && NativeSide.calls(name).size() < n; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<List<Object>> args = new ArrayList<>();
        // Returns every recorded call of that name, which may be more than n, so callers that
        // compare the whole list also check that no extra call came.
        for (NativeSide.Call c : NativeSide.calls(name)) args.add(List.of(c.args));
        assertTrue(name + " came " + args.size() + " times", args.size() >= n);
        return args;
    }

    /** The host starts, the native side inits, and the store's prices of coins and vip are in. */
    private void connectedWithPrices() throws InterruptedException {
        startHost();
        iap().setNativeInit();
        iap().addProduct(COINS, CONSUMABLE);
        iap().addProduct(VIP, SUBSCRIPTION);
        iap().requestProductPrices();
        // Needs at least two price-completion callbacks before returning; the tests after it then
        // read the prices of both products.
        await("requestProductPricesCompleteCallback", 2);
    }

    @Test
    public void initThenNativeInitConnects() throws Exception {
        startHost();
        // Runs the work onCreate posted; without setNativeInit, billing still reports disabled.
        shadowOf(getMainLooper()).idle();
        assertFalse(iap().isGoogleIAPEnabled());
        iap().setNativeInit();
        shadowOf(getMainLooper()).idle();
        // The same idle delivers the connection answer, which BillingClient posts to the main
        // looper.
        assertTrue(iap().isGoogleIAPEnabled());
        iap().requestProductPurchases(true);
        assertEquals(List.of(List.of(true)), await("requestProductPurchasesCompleteCallback", 1));
    }

    @Test
    public void nativeInitBeforeInitConnectsAndReplaysTheRequest() throws Exception {
        // Native init and the purchase request both come before the host has called init; the test
        // expects the request to be answered once the host starts.
        iap().setNativeInit();
        iap().requestProductPurchases(true);
        startHost();
        assertEquals(List.of(List.of(true)), await("requestProductPurchasesCompleteCallback", 1));
        assertTrue(iap().isGoogleIAPEnabled());
    }

    @Test
    public void pricesOfAOneTimeProductAndASubscription() throws Exception {
        connectedWithPrices();
        assertEquals("$0.99", iap().getProductPrice(COINS));
        assertEquals("$4.99", iap().getProductPrice(VIP));
        // An id never added by addProduct gives an empty string, not null.
        assertEquals("", iap().getProductPrice("unknown"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        connectedWithPrices();
        // Store is not paid here, so the billing flow ends in USER_CANCELED; the test expects that
        // to reach the native side as (1, 0).
        iap().startPurchase(VIP);
        assertEquals(List.of(List.of(1, 0)), await("purchaseFailedCallback", 1));
    }

    @Test
    public void purchaseFailsBeforeTheConnectionForAnUnknownSkuAndWithoutDetails() throws Exception {
        startHost();
        iap().setNativeInit();
        iap().addProduct(COINS, CONSUMABLE);
        iap().startPurchase(COINS);
        // Delivers the posted connection answer, so the first purchase is the only one made before
        // the connection.
        shadowOf(getMainLooper()).idle();
        iap().startPurchase("unknown");
        // COINS was added, but its prices were never requested, so no product details exist for
        // it.
        iap().startPurchase(COINS);
        // One failure per call, each with first argument 2, listed in the order the three calls
        // were made.
        assertEquals(List.of(List.of(2, 2000), List.of(2, 1002), List.of(2, 1003)), await("purchaseFailedCallback", 3));
    }

    @Test
    public void aPaidPurchaseWithAnUnverifiedSignatureFails() throws Exception {
        // Sets Store's private static paid flag, so the flow answers OK with a purchase from
        // Store.buy; its signature does not verify, so no completion is expected and the purchase
        // time stays 0.
        NativeSide.staticField(Store.class, "paid").set(null, true);
        connectedWithPrices();
        iap().startPurchase(COINS);
        assertEquals(List.of(List.of(2, 1005)), await("purchaseFailedCallback", 1));
        assertTrue(NativeSide.calls("purchaseCompleteCallback").isEmpty());
        assertEquals(0, iap().getProductPurchaseTime(COINS));
    }

    @Test
    public void restoreCompletesBeforeAndAfterTheConnectionAndNothingIsOwned() throws Exception {
        startHost();
        iap().setNativeInit();
        iap().addProduct(VIP, SUBSCRIPTION);
        iap().restorePurchases();
        // Checked without running the looper: before the connection, restorePurchases reports
        // completion at once.
        assertEquals(1, NativeSide.calls("restoreCompleteCallback").size());
        shadowOf(getMainLooper()).idle();
        iap().restorePurchases();
        // After the connection the second restore's answer is posted, and await runs the looper
        // until it arrives; with nothing owned in Store, VIP has no purchase time.
        assertEquals(2, await("restoreCompleteCallback", 2).size());
        assertEquals(0, iap().getProductPurchaseTime(VIP));
    }

    @Test
    public void signatureCheckAndMd5() throws Exception {
        // MD5 of "abc" as lower-case hex, the well-known test vector.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", iap().MD5("abc"));
        // generatePublicKey gives null for text that is not an encoded key, and verify refuses a
        // null key.
        assertNull(InappPurchase.generatePublicKey("not a key"));
        assertFalse(InappPurchase.verify(null, "{}", "AAAA"));
        // A public key with a random modulus: nobody holds a private key for it, so no signature passes.
        BigInteger modulus = new BigInteger(2048, new SecureRandom()).setBit(2047).setBit(0);
        PublicKey random = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
        // Round trip: the key's X.509 encoding, in Base64, must come back as an equal key.
        PublicKey key = InappPurchase.generatePublicKey(Base64.encodeToString(random.getEncoded(), Base64.DEFAULT));
        assertEquals(random, key);
        // 256 bytes is the size of a signature for a 2048-bit modulus, so the signature has the
        // right length and still must fail.
        assertFalse(InappPurchase.verify(key, "{\"productId\":\"coins\"}", Base64.encodeToString(new byte[256], Base64.DEFAULT)));
    }
}
