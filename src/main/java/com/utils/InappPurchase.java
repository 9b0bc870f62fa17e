/*
 * Connects the native game code to Google Play Billing through one shared instance that keeps the
 * products registered with addProduct, their store details, and the last verified purchase time
 * and token for each. A BillingClient is built on the UI thread once both init and setNativeInit
 * have run. Price and purchase-list requests made before the connection is ready set pending
 * flags, and a successful setup replays them. Purchases from launched flows, purchase queries and
 * restores all pass through handlePurchase, which checks the RSA signature, updates the product,
 * consumes or acknowledges it, and uses a cache of hashed tokens in the activity preferences to
 * decide whether to report a completed purchase. Results reach the native side through the native
 * callbacks; purchase-complete, purchase-failed and restore-complete are sent only after
 * setNativeInit.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.CrashHandlerInterface;

/**
 * Async wrapper for google billing system
 * Communicates with the native C++ code through native callbacks
 */

public class InappPurchase  {

    /**
     * Created lazily by getInstance; the static crash helpers and verify read it, so crash logging
     * does nothing until an instance exists and has a handler.
     */
    private static InappPurchase _instance;


    private final boolean mDebugMode = false;

    // BASE 64 public key, assembled from CODE_1..CODE_4 in init
    private String BASE_64_ENCODED_PUBLIC_KEY = "";
    // method purchaseFailedCallback results
    private static final int PURCHASE_CANCELLED_BY_USER = 1;
    /**
     * Used as the reason argument of purchaseFailedCallback; with this reason the second argument
     * carries either a billing response code or one of this class's own codes (1002 to 1005, or
     * 2000 or 3000 plus the last setup code).
     */
    private static final int PURCHASE_FAILED = 2;

    /**
     * verify and generatePublicKey read these two constants: the key is parsed as an X.509 RSA
     * public key, and the purchase JSON is checked against its Base64 signature with SHA-1 and
     * RSA.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * init joins the four parts in order into the verification key, so they must be assigned
     * before init runs; changes made later are not picked up.
     */
    public static String CODE_1 ="";
    public static String CODE_2 ="";
    public static String CODE_3 ="";
    public static String CODE_4 ="";
    // product list (used for queryskudetails) from java side
    private class ProductInfo {
        /**
         * Only the id and type are set here; details stay null, and purchase time and token stay
         * unset until a price response or a verified purchase fills them.
         */
        public ProductInfo(String id, int type) {
            mID = id;
            mType = type;
        }

        /**
         * Filled from requestProductPrices responses; while it is null, getProductPrice returns an
         * empty string and startPurchase fails with 1003.
         */
        public ProductDetails mProductDetails;
        public String mID;
        /**
         * Compared against the ProductType_ constants: 0 is non-consumable, 1 consumable, 2
         * subscription; any other value is queried as a one-time product and acknowledged rather
         * than consumed.
         */
        public int mType;
        /**
         * Set by handlePurchase from the millisecond purchase time divided by 1000, never stored
         * as 0 for a verified purchase, so 0 reads as not owned.
         */
        public long mPurchaseTime;  // is the time of the purchase since 1970 in seconds
        /**
         * startPurchase passes the token of another owned subscription as the old purchase when
         * the user switches subscriptions.
         */
        public String mPurchaseToken;
    }

    /**
     * Kept in addProduct order and searched linearly by id, so when an id is added twice the first
     * entry always wins; accesses lock on the list itself.
     */
    private ArrayList<ProductInfo> mProductInfos = new ArrayList<>();

    // activity on which everything runs
    private Activity mActivity = null;

    protected CrashHandlerInterface mCrashHandler = null;

    /**
     * Set only when billing setup finishes with OK and cleared on a setup error or disconnect;
     * together with a non-null client it decides whether requests run now or are postponed.
     */
    private volatile boolean isIAPSupported = false;
    /**
     * Holds the last setup response code, or 100 after a disconnect; startPurchase adds it to 2000
     * or 3000 in its failure code, so a disconnect seen on the main thread reports 2100.
     */
    private volatile int lastStartConnectionResult = 0;
    /**
     * Starts true, so the first successful connection queries owned purchases even if nothing
     * asked for them.
     */
    volatile boolean mPendingRequestProductPurchases = true;
    /**
     * Combined with OR across postponed calls, so if any of them wanted the native completion
     * callback, the replayed query sends it.
     */
    volatile boolean mNeedCallbackProductPurchases = false;
    /**
     * Set when prices are requested before a connection exists; cleared after the replay in
     * onBillingSetupFinished.
     */
    volatile boolean mPendingRequestProductPrices = false;


    // product types as passed to addProduct
    final public int ProductType_NonConsumable = 0;
    final public int ProductType_Consumable = 1;
    final public int ProductType_Subscription = 2;

    /**
     * Built in init and handed to the BillingClient builder, so every purchase flow result lands
     * in handleOnPurchasesUpdated; startConnection only runs with an activity set, which means
     * init has already created this listener.
     */
    PurchasesUpdatedListener mUpdatedListener;


    /**
     * Passes the message on only when both the instance and its crash handler exist; otherwise it
     * is dropped without error.
     */
    private static void _crashLog(String _log) {
        if (_instance != null && _instance.mCrashHandler != null) {
            _instance.mCrashHandler.crashLog(_log);
        }
    }

    private static void _crashRecordException(Throwable _throwable) {
        if (_instance != null && _instance.mCrashHandler != null) {
            _instance.mCrashHandler.crashRecordException(_throwable);
        }
    }

    private void _log(String _log)
    {
    }

    /**
     * Any decoding or key error is recorded and turns into null; verify then fails for that key,
     * so the purchase counts as unverified.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            _crashRecordException(e);
            Log.i("Game", "generatePublicKey - excep: " + e.toString());
        }
        return null;
    }

    /**
     * Returns the same instance on every later call; creation has no locking.
     */
    public static InappPurchase getInstance() {
        if (_instance == null) {
            _instance = new InappPurchase();
        }
        return _instance;
    }

    /**
     * Reports only the outcome of the last setup or disconnect event, not a fresh check of the
     * service.
     */
    public boolean isGoogleIAPEnabled() {
        return isIAPSupported;
    }

    // call this from c++ when IAPGoogle is created
    public void init(Activity activity, CrashHandlerInterface crashHandler, boolean userHandledDuplicateNonConsumableCallbacks)
    {

        // The key parts are read once here; the listener below must exist before any client is
        // built, which is why the connection only starts here when the native side has already
        // called setNativeInit.
        BASE_64_ENCODED_PUBLIC_KEY = CODE_1 + CODE_2 +CODE_3+CODE_4;
        mActivity = activity;
        mCrashHandler = crashHandler;
        // When true, verified non-consumables skip the token cache in handlePurchase and are
        // reported as complete each time they are seen.
        mUserHandledDuplicateNonConsumableCallbacks = userHandledDuplicateNonConsumableCallbacks;

        _log("init IAPBilling...");

        mUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                handleOnPurchasesUpdated(billingResult, purchases);
            }
        };

        // The connection needs both this call and setNativeInit; whichever runs second actually
        // starts it, since startConnection does nothing without an activity.
        if (sNativeInitialized)
            startConnection();
    }

    /**
     * Null means there is no usable connection; setup errors and disconnects reset it, so the next
     * startConnection builds a fresh client.
     */
    volatile BillingClient mBillingClient;

    /**
     * Called by the native side once its callbacks can be used; it opens the gate for the native
     * callbacks and starts the connection that init may have postponed.
     */
    public void setNativeInit()
    {
        sNativeInitialized = true;
        _log("setNativeInit");
        // delayed start connection
        startConnection();

    }

    /**
     * Gates the purchase-complete, purchase-failed and restore-complete native callbacks;
     * purchases arriving earlier are still processed, but those results are not sent.
     */
    static private volatile boolean sNativeInitialized = false;
    boolean mUserHandledDuplicateNonConsumableCallbacks;

    /**
     * The outer null check avoids posting needless work; the inner one runs on the UI thread and
     * stops a second client being built when several calls were posted before the first one ran.
     */
    void startConnection() {
        // establish own connection
        if (mBillingClient == null && mActivity != null) {
            _log("startConnection");
            // create new serviceconnection
            // when this is done we know if we can buy stuff or not
            // when service connection happens, handle any pending requests
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBillingClient == null) {
                        // Pending purchases are enabled for one-time products, purchase updates go
                        // to mUpdatedListener, and the library is allowed to reconnect the service
                        // by itself.
                        mBillingClient = BillingClient.newBuilder(mActivity)
                                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                                .setListener(mUpdatedListener)
                                .enableAutoServiceReconnection()
                                .build();


                        mBillingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                // Stored before the OK check so that a later startPurchase failure
                                // can include this code.
                                lastStartConnectionResult = billingResult.getResponseCode();
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // we know we are supported. We still have to reach c++
                                    _crashLog("IAP set supported=true");
                                    isIAPSupported = true;

                                    _log("IAPBilling is supported  pendingPurchases:" + mPendingRequestProductPurchases + " pendingPrices: " + mPendingRequestProductPrices);
                                    // Replays the postponed requests; they now see the supported
                                    // flag and the client set, so they run instead of being
                                    // postponed again, and their flags are cleared afterwards.
                                    if (mPendingRequestProductPurchases) {
                                        // do request
                                        requestProductPurchases(mNeedCallbackProductPurchases);
                                        mNeedCallbackProductPurchases = false;
                                        mPendingRequestProductPurchases = false;
                                    }
                                    if (mPendingRequestProductPrices) {
                                        // do request
                                        requestProductPrices();
                                        mPendingRequestProductPrices = false;
                                    }
                                } else {
                                    _crashLog("IAP response!=ok. set supported=false mBillingClient=null");
                                    // Dropping the client lets the next startConnection build a
                                    // new one instead of returning early.
                                    mBillingClient = null;
                                    isIAPSupported = false;
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                _crashLog("IAP onBillingServiceDisconnected. set supported=false mBillingClient=null");
                                mBillingClient = null;
                                isIAPSupported = false;

                                // 100 marks a disconnect so it can be told apart from setup
                                // response codes in startPurchase failure codes.
                                lastStartConnectionResult = 100; // special code so we know which place we were at
                                _log("billing service disconnected");
                            }
                        });
                    }
                }
            });
        }
    }

    //=============================================================================================
    // native interface (c++)
    //=============================================================================================

    public native void purchaseCompleteCallback(String productID);
    /**
     * For purchaseFailedCallback, reason is PURCHASE_CANCELLED_BY_USER or PURCHASE_FAILED and
     * param is 0 or the error code; the wrappers below send the purchase and restore results only
     * after setNativeInit.
     */
    public native void purchaseFailedCallback(int reason, int param);
    public native void requestProductPurchasesCompleteCallback(boolean success);
    public native void restoreCompleteCallback();
    public native void requestProductPricesCompleteCallback();

    // callback to java native for when the start purchaseFlow is canceled
    private void purchaseCanceledJavaCB()
    {
        if (sNativeInitialized) {
            purchaseFailedCallback(PURCHASE_CANCELLED_BY_USER, 0);
        }
    }

    // callback to java native for when the start purchase fails
    private void purchaseFailedJavaCB(int error)
    {
        if (sNativeInitialized) {
            purchaseFailedCallback(PURCHASE_FAILED, error);
        }
    }

    // callback to java native for when the restore completes
    private void restoreCompleteJavaCB()
    {
        if (sNativeInitialized) {
            restoreCompleteCallback();
        }
    }

    //=============================================================================================
    // inapp purchase functions
    //=============================================================================================

    // get price for product (eg "€ 3.99"). returns "" when not available
    public String getProductPrice(String sku) {
        // A matching id without details returns an empty string at once; subscriptions report the
        // first pricing phase of their first offer and one-time products their one-time offer
        // price; any exception, such as a subscription with no offers, also ends in an empty
        // string.
        try {
            synchronized (mProductInfos) {
                for (int i = 0; i < mProductInfos.size(); i++) {
                    ProductInfo pi = mProductInfos.get(i);
                    if (pi.mID.equals(sku)) {
                        if (pi.mProductDetails == null) {
                            // no _productDetails: we are not initalized for IAP? or we didnt request yet?
                            return "";
                        }
                        // "subs" and "inapp" are the billing library's product type strings; a
                        // match of any other type keeps scanning and ends in the not-found empty
                        // string.
                        if (pi.mProductDetails.getProductType().equals("subs"))
                        {
                            // subscription
                            return pi.mProductDetails.getSubscriptionOfferDetails().get(0).
                                    getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                        }
                        else
                        if (pi.mProductDetails.getProductType().equals("inapp"))
                            return pi.mProductDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                }
            }
        } catch (Exception e) {
            _crashRecordException(e);
            _log("getProductPrice - excp: " + e.toString());
        }

        _log("getProductPrice: product not found" + sku);
        return "";
    }

    /**
     * Returns seconds since the epoch of the last verified purchase, or 0 for an unknown id, an
     * unowned product, or after clearPurchaseTimes.
     */
    public long getProductPurchaseTime(String sku)
    {
        synchronized (mProductInfos) {
            for (int i=0; i<mProductInfos.size(); i++) {
                ProductInfo pi = mProductInfos.get(i);
                if (pi.mID.equals(sku))
                    return pi.mPurchaseTime;
            }
            return 0;
        }
    }

    /**
     * No duplicate check; products must be added before requestProductPrices, because the query
     * sends only what is in the list at that moment.
     */
    public void addProduct(String sku, int type) {
        synchronized (mProductInfos) {
            mProductInfos.add(new ProductInfo(sku, type));
        }
    }

    /**
     * Run by requestProductPurchases before replaying owned purchases, so products the store no
     * longer returns are left at 0.
     */
    public void clearPurchaseTimes() {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                mProductInfos.get(i).mPurchaseTime = 0;
            }
        }
    }

    /**
     * Shared by handlePurchase, price responses and startPurchase; returns null for unknown ids,
     * and callers check for it.
     */
    public ProductInfo getProductInfo(String sku) {
        synchronized (mProductInfos) {
            for (int i = 0; i < mProductInfos.size(); i++) {
                ProductInfo pi = mProductInfos.get(i);
                if (pi.mID.equals(sku))
                    return pi;
            }
        }
        return null;
    }

    /**
     * Only purchases in the PURCHASED state are handled, and pending ones are just logged; the
     * overload verifies the purchase and sends the callbacks, then consumables are consumed and
     * other types acknowledged if they are not already, both posted to the UI thread and skipped
     * when the client is gone.
     */
    private void handlePurchase(Purchase purchase, boolean _fromRestore) {
        if (purchase != null) {
            // Only the first product id is used; a purchase covering several products is logged,
            // and the rest of its products are not handled.
            String sku = purchase.getProducts().get(0);
            if (purchase.getProducts().size() != 1) {
                Log.i("xgame", "purchase has more than one sku");
            }

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                String token = purchase.getPurchaseToken();
                // handle
                handlePurchase(sku, token, purchase.getPurchaseTime(), purchase.getOriginalJson(), purchase.getSignature(), _fromRestore);
                try {
                    // we should call acknowledge/consume here
                    ProductInfo pi = getProductInfo(sku);
                    if ((token != null) && (pi != null)) {
                        // Consuming uses up the token so a consumable can be bought again; the
                        // consume and acknowledge results are only logged.
                        if (pi.mType == ProductType_Consumable) {

                            _log("Consume sku:" + sku);
                            final ConsumeResponseListener listener = new ConsumeResponseListener() {
                                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                    _log("onConsumeResponse " + billingResult.getDebugMessage());
                                }
                            };
                            // Final copy of the token so the UI-thread runnable can capture it.
                            final String tt = token;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBillingClient != null) {
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder()
                                                        .setPurchaseToken(tt)
                                                        .build();
                                        mBillingClient.consumeAsync(consumeParams, listener);
                                    }
                                }
                            });

                        } else if (!purchase.isAcknowledged()) {
                            _log("Acknowledge sku:" + sku);
                            final AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    _log("onAcknowledgePurchaseResponse " + billingResult.getDebugMessage());
                                }
                            };
                            final String tt = token;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBillingClient != null) {
                                        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(tt)
                                                        .build();

                                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("handlePurchase exception:" + e);
                }
            } else {
                _log("Purchase sku:" + sku + " state:" + purchase.getPurchaseState() + " (NOT PURCHASED)");
            }
        }
    }

    // used for both queryPurchases and handlePurchase

    private void handlePurchase(String sku, String token, long purchaseTime, String originalJSON, String signature, boolean _newPurchase) {
        // Only registered non-consumables keep the caller's new-purchase flag; consumables,
        // subscriptions and unknown ids rely on the token cache alone.
        ProductInfo pi = getProductInfo(sku);
        if (pi != null) {
            if (pi.mType != ProductType_NonConsumable)
                _newPurchase = false; // consumable or subscription
        }
        else {
            _log("Invalid product sku" + sku);
            _newPurchase = false;
        }

        // Stays false when there is no token, when the signature does not match, or when
        // verification throws.
        boolean isVerified = false;
        // stays false when there is no token or reading the local purchase list fails
        boolean isNewPurchase = false;


        // store/add it to the purchase list
        try {
            if (token != null) {
                // verify signature
                isVerified = verify(generatePublicKey(BASE_64_ENCODED_PUBLIC_KEY), originalJSON, signature);

                if (isVerified) {
                    if (pi != null) {
                        // Converts milliseconds to seconds: 1500 ms becomes 1, and 999 ms becomes
                        // 0 and is stored as 1, so a verified purchase never reads as not owned.
                        long _pt = purchaseTime / 1000;
                        pi.mPurchaseTime = _pt!=0?_pt:1;
                        pi.mPurchaseToken = token;
                        if (pi.mType == ProductType_Subscription) {
                            _log( sku + " purchase time: " + pi.mPurchaseTime + " token: " + token);
                        }
                    }

                    // we do this so a restore purchase doesnt trigger a complete for a product that wasnt really added
                    boolean needExtraCheck = true;
                    // When the native side handles duplicate callbacks itself, non-consumables
                    // skip the token cache and count as new each time.
                    if (mUserHandledDuplicateNonConsumableCallbacks && pi.mType==0)
                        needExtraCheck = false;

                    if (needExtraCheck) {
                        // The cache is one string in the activity's private preferences; each
                        // token is stored as its MD5 hex digest, 32 characters, after a '|'
                        // separator.
                        SharedPreferences pref = mActivity.getPreferences(Context.MODE_PRIVATE);
                        String dogbytePurchases = pref.getString("DogbytePurchases", null);
                        String newToken = MD5(token);

                        // A purchase is new when there is no cache yet or its hashed token does
                        // not appear in it.
                        isNewPurchase = dogbytePurchases == null || dogbytePurchases.indexOf(newToken) < 0;
                        _log( sku + " verified  isNewPurchase: " + isNewPurchase);
                        // add to purchase tokens
                        if (isNewPurchase) {
                            _log( "'DogbytePurchases' length: " + (dogbytePurchases != null ? dogbytePurchases.length() : 0));
                            if (dogbytePurchases == null) dogbytePurchases = "";
                            final int kMaxPurchaseCacheLength = 4096;
                            // keep only the most recent part of the cached tokens
                            if (dogbytePurchases.length() > kMaxPurchaseCacheLength) {
                                int numberOfCharactersToRemove = dogbytePurchases.length() - kMaxPurchaseCacheLength;
                                dogbytePurchases = dogbytePurchases.substring(numberOfCharactersToRemove);
                            }

                            dogbytePurchases += "|" + newToken;
                            _log( "'DogbytePurchases' length after adding new token: " + dogbytePurchases.length());
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("DogbytePurchases", dogbytePurchases);
                            // commit writes the cache synchronously, so the entry is stored before
                            // the completion callback below runs.
                            editor.commit();
                        }
                    } else {
                        isNewPurchase = true;
                    }
                } else {
                    // Unverified purchases still count as new so that the step below reports them
                    // with failure code 1005.
                    isNewPurchase = true;
                    _log("handlePurchase " + sku + " verification error.");
                }
            }
        }
        catch (Exception e) {
            _crashRecordException(e);
            _log("handlePurchase: handle local purchase list exception:" + e);
        }

        // Verified new purchases report completion and unverified ones report failure 1005; a
        // verified consumable whose token is already in the cache sends nothing, so a second query
        // of the same purchase stays silent.
        if (isNewPurchase || _newPurchase) {
            if (isVerified) {
                if (sNativeInitialized) {
                    _log("purchaseCompleteCallback:" + sku);
                    purchaseCompleteCallback(sku);
                }
            } else {
                purchaseFailedJavaCB(1005);
            }
        }
    }


    /**
     * Response code 0 is OK; an OK result with a null list falls through to the failure branch and
     * reports error 0, and user cancellation maps to the cancelled reason.
     */
    public void handleOnPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {

        _log("handleOnPurchasesUpdated: " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == 0 && purchaseList!=null) {
            // theres something new here
            for(Purchase purchase: purchaseList) {
                handlePurchase(purchase, false);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            purchaseCanceledJavaCB();
        } else {
            _log("handleOnPurchasesUpdated billingResult.getResponseCode() = "+billingResult.getResponseCode());
            purchaseFailedJavaCB(billingResult.getResponseCode());
        }
    }


    /**
     * The new thread only issues the first async call; the INAPP query's callback starts the SUBS
     * query, so the combined list is complete before the listener runs on the UI thread. Callers
     * check for a connected client first, since it is used here without a null check.
     */
    void queryPurchases(final PurchasesUpdatedListener listener) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    final List<Purchase> allPurchases = new ArrayList<Purchase>();

                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                            if (billingResult.getResponseCode() == 0 && purchaseList != null) {
                                // theres something new here
                                _log("queryPurchasesAsync INAPP purchaseList.size() = " + purchaseList.size());
                                for (Purchase purchase : purchaseList) {
                                    allPurchases.add(purchase);
                                }
                            }

                            mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                                    if (billingResult.getResponseCode() == 0 && purchaseList != null) {
                                        // theres something new here
                                        _log("queryPurchasesAsync SUBS purchaseList.size() = " + purchaseList.size());
                                        for (Purchase purchase : purchaseList) {
                                            allPurchases.add(purchase);
                                        }
                                    }

                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The result passed on is the SUBS query's, so an
                                            // INAPP query error shows only as missing purchases,
                                            // not in the response code.
                                            listener.onPurchasesUpdated(billingResult, allPurchases);
                                        }
                                    });

                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("queryPurchases exception:" + e);
                }
            }
        };
        t.start();

    }

    /**
     * When not connected, this sets the pending flag and returns; setup replays it. Otherwise it
     * takes a snapshot of the products and, on the UI thread, sends one details query per product
     * type, and each OK response stores details on the matching products.
     */
    public void requestProductPrices()
    {
        if ((isIAPSupported==false) || (mBillingClient==null)) {
            _log("requestProductPrices. IAP is not initalized. Postponing to onConnected");
            mPendingRequestProductPrices = true;
            startConnection();
            return;
        }

        _log("requestProductPrices java for " + mProductInfos.size() + " products...");
        // Snapshot of the registered products, so the runnable works on a fixed array even if more
        // are added meanwhile.
        final ProductInfo[] _products = mProductInfos.toArray(new ProductInfo[mProductInfos.size()]);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    ArrayList<QueryProductDetailsParams.Product> inappArr = new ArrayList<QueryProductDetailsParams.Product>();
                    ArrayList<QueryProductDetailsParams.Product> subsArr = new ArrayList<QueryProductDetailsParams.Product>();

                    for (int i=0; i<_products.length; i++) {
                        _log("product id:" + _products[i].mID + " type: " + _products[i].mType);

                        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(_products[i].mID)
                                        .setProductType(_products[i].mType==ProductType_Subscription?BillingClient.ProductType.SUBS:BillingClient.ProductType.INAPP)
                                        .build();

                        if (_products[i].mType == ProductType_Subscription){
                            // subscription
                            subsArr.add(product);
                        }
                        else
                            inappArr.add(product);
                    }

                    // Two async queries, INAPP then SUBS; each OK response sends
                    // requestProductPricesCompleteCallback, so the native side can get it twice
                    // for one request.
                    for (int j=0; j<2; j++) {
                        // first run for inapp, second for subs
                        ArrayList<QueryProductDetailsParams.Product> productsArr = j==0 ? inappArr : subsArr;
                        _log("queryProductDetailsAsync " + productsArr.size() + (j == 0 ? " INAPP" : " SUBS") + " items ");

                        QueryProductDetailsParams queryProductDetailsParams =
                                QueryProductDetailsParams.newBuilder()
                                        .setProductList(productsArr)
                                        .build();

                        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                                // Only OK responses store details and send the completion
                                // callback; a failure is just logged.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    _log("onProductDetailsResponse received info for " + queryProductDetailsResult.getProductDetailsList().size() + " items");
                                    for (ProductDetails productDetails: queryProductDetailsResult.getProductDetailsList()) {
                                        String product_sku = productDetails.getProductId();

                                        // our original products have now been initialized
                                        ProductInfo pi = getProductInfo(product_sku);
                                        if (pi != null) {
                                            pi.mProductDetails = productDetails;
                                        }

                                        // The log lines read the first subscription offer and
                                        // pricing phase, and the one-time offer for other types,
                                        // the same parts getProductPrice reports.
                                        if (productDetails.getProductType().equals("subs")) {
                                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                                            ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.getPricingPhases().getPricingPhaseList().get(0);

                                            _log("sub: " +  product_sku + " "  + pricingPhase.getFormattedPrice() + " " + subscriptionOfferDetails.getOfferToken());
                                        }
                                        else {
                                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

                                            _log("inapp: " +  product_sku + " "  + oneTimePurchaseOfferDetails.getFormattedPrice());
                                        }
                                    }
                                    requestProductPricesCompleteCallback();
                                } else {
                                    _log("onProductDetailsResponse failed:" + billingResult.getDebugMessage());
                                }

                            }
                        });
                    }

                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("getProductDetails exception:" + e);
                }
            }
        });


    }


    // request product purchases
    public void requestProductPurchases(final boolean _callNativeCallback) {
        // When not connected, the request is postponed until setup finishes; otherwise owned INAPP
        // and SUBS purchases are queried and replayed through handlePurchase.
        _log("requestProductPurchases java...");
        if ((isIAPSupported==false) || (mBillingClient==null)) {
            _log("requestProductPurchases: IAP is not yet initalized.");
            mPendingRequestProductPurchases = true;
            // OR keeps an earlier request for the callback even if a later postponed call did not
            // ask for it.
            mNeedCallbackProductPurchases |= _callNativeCallback;
            startConnection();
            return;
        }

        queryPurchases(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                try {
                    boolean error = false;
                    // Reset and replay run under the list lock, so getProductPurchaseTime never
                    // sees a half-reset state; clearPurchaseTimes locks the same list again, which
                    // Java monitors allow for the same thread.
                    synchronized (mProductInfos) {

                        // reset the purchase times
                        clearPurchaseTimes();

                        _log("PurchasesUpdatedListener threadID:" + Thread.currentThread().getId() );

                        int _responseCode = billingResult.getResponseCode();
                        // Only a non-OK response counts as an error; OK with a null list is a
                        // success with nothing owned.
                        if (_responseCode == BillingClient.BillingResponseCode.OK) {
                            if (purchaseList != null)
                            {
                                _log("requestProductPurchases purchaseList.size() = " + purchaseList.size());
                                for (Purchase purchase : purchaseList) {
                                    handlePurchase(purchase, false);
                                }
                            }
                        } else
                            error = true;
                    }

                    // Unlike the purchase callbacks, this one is not gated by setNativeInit.
                    if (_callNativeCallback)
                        requestProductPurchasesCompleteCallback(!error);
                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("requestProductPurchases exception:" + e);
                }
            }
        });
    }

    // start normal IAP purchase flow. plays popup with google's native payment window
    public void startPurchase(final String sku) {
        // Needs a connected client, a registered id, and loaded details; each failure reports its
        // own code through purchaseFailedJavaCB, and success launches the flow whose result
        // arrives through mUpdatedListener.
        _log("startPurchase: " + sku);

        if ((isIAPSupported==false) || (mBillingClient==null)) {
            _log("startPurchase no active billingclient");
            // on the main thread we cannot wait for the connection
            if (Looper.myLooper() == Looper.getMainLooper()) {
                purchaseFailedJavaCB(2000 + lastStartConnectionResult);
                // try to reconnect

                startConnection();
                return;
            }

            try {
                // try to connect, wait max 4 seconds
                _log("startPurchase starting connection");
                startConnection();

                // Polls up to 10 times every 400 ms, at most 4 seconds, and stops early once
                // connected; still unconnected gives 3000 plus the last code, such as 3100 after a
                // disconnect.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(400);
                    if (isIAPSupported && mBillingClient != null)
                        break;
                }
            } catch (Exception e) {
                _crashRecordException(e);
                _log("startPurchase wait for connection - excp: " + e.toString());
            }
            _log("recheck after waiting");
            if ((isIAPSupported==false) || (mBillingClient==null)) {
                purchaseFailedJavaCB(3000 + lastStartConnectionResult); // IAP error
                return;
            }
        }

        // Codes used here: 1002 unknown id, 1003 details not loaded yet, 1004 exception while
        // launching; handlePurchase adds 1005 for a bad signature.
        final ProductInfo pi = getProductInfo(sku);
        if (pi == null) {
            _log("Product not found sku:" + sku);
            purchaseFailedJavaCB(1002);
            return;
        }

        final ProductDetails _productDetails = pi.mProductDetails;
        if (_productDetails == null) {
            _log("Product has no details, requesting now: " + sku);

            // Starts a price request so that a retry after the details arrive can succeed; this
            // attempt still fails.
            requestProductPrices();

            purchaseFailedJavaCB(1003);
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(_productDetails);
                    // Subscription flows need an offer token; the first offer is always used, the
                    // same one getProductPrice shows.
                    if (pi.mType == ProductType_Subscription) {
                        // subscriptions need the offer token of the first offer
                        productDetailsParamsBuilder.setOfferToken(_productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }
                    ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                    productDetailsParamsList.add(productDetailsParamsBuilder.build());

                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList);

                    // Switching subscriptions: the token of another owned subscription is sent as
                    // the old purchase with time proration; if several exist, the last one in list
                    // order wins.
                    if (pi.mType == ProductType_Subscription) {
                        String oldPurchaseToken = null;
                        synchronized (mProductInfos) {
                            for (int i = 0; i < mProductInfos.size(); i++) {
                                ProductInfo pi1 = mProductInfos.get(i);
                                if (pi1 == pi)
                                    continue;
                                if (pi1.mType == ProductType_Subscription && pi1.mPurchaseToken != null) {
                                    oldPurchaseToken = pi1.mPurchaseToken;
                                }
                            }
                        }
                        if (oldPurchaseToken != null) {
                            _log("startPurchase adding oldPurchaseToken " + oldPurchaseToken);
                            builder.setSubscriptionUpdateParams(
                                    BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                            .setOldPurchaseToken(oldPurchaseToken)
                                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                            .build());
                        }
                    }


                    // Start the purchase_flow
                    BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, builder.build());
                    // The result is only logged; success, cancellation or error come back through
                    // handleOnPurchasesUpdated.
                    _log("launchBillingFlow response code:" + billingResult);

                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("startPurchase - excep: " + e.toString());
                    purchaseFailedJavaCB(1004);
                }
            }
        });
    }

    /**
     * Without a connection this reports the restore as complete at once so the native side is not
     * left waiting, then tries to connect; otherwise only subscriptions are queried, and
     * requestProductPurchases covers both types.
     */
    public void restorePurchases() {
        if ((isIAPSupported==false) || (mBillingClient==null)) {
            _log("restorePurchases. IAP is not initalized.");

            restoreCompleteJavaCB();
            startConnection();
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                            if (billingResult.getResponseCode() == 0 && purchaseList != null) {
                                // theres something new here
                                for (Purchase purchase : purchaseList) {
                                    // true is passed as the restore flag; in the overload it
                                    // survives only for registered non-consumables.
                                    handlePurchase(purchase, true);
                                }
                            }
                            // The restore is reported complete whatever the response code, after
                            // any purchases have been handled.
                            restoreCompleteJavaCB();
                        }
                    });
                } catch (Exception e) {
                    _crashRecordException(e);
                    _log("restore - excp: " + e.toString());

                    restoreCompleteJavaCB();
                }
            }
        });
    }

    /**
     * Lowercase hex MD5 of the string's default-charset bytes: each byte ORed with 0x100 gives
     * three hex digits and substring keeps the last two, so 0x0A becomes "10a" then "0a", giving
     * 32 characters; if MD5 is unavailable the input comes back unchanged.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
                        .substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return md5;
    }

    /**
     * Checks the Base64 signature over the raw JSON bytes; any exception, such as a null key or
     * bad Base64, is recorded and gives false, so callers never see an exception.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {

            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            _crashRecordException(e);
            InappPurchase.getInstance()._log("verify - excep: " + e.toString());
        }
        return false;
    }
}
