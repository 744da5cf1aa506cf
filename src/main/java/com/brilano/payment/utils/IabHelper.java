/*
 * Binds Play's billing service and wraps its calls. startSetup must report success before any
 * other call, because only onServiceConnected sets m_service. A purchase spans two calls:
 * launchPurchaseFlow opens Play's screen and saves the request code, item type and listener, and
 * handleActivityResult, fed from the activity's onActivityResult, checks the result and hands it
 * to that listener. Inventory queries and consumes each run on a new thread and post their
 * listener calls through m_mainHandler. verifyPurchase checks both new purchases and the owned
 * ones a query returns.
 */
package com.brilano.payment.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Play's billing service. Async calls work on a thread of their own and call their listener
 * on the main thread. Own codes: -1001 remote error, -1002 bad response, -1003 bad signature, -1005
 * user cancelled, -1011 subscription update unsupported.
 */
public class IabHelper
{
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    static final String TAG = "IabHelper";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String UNAVAILABLE = "Billing service unavailable on device.";

    Context m_context;
    String m_publicKey;
    boolean m_debugLog = false;
    /**
     * Query and consume threads post their listener calls here, so those listeners run on the main
     * thread.
     */
    Handler m_mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is null until the service connects, and null again after a disconnect or dispose; the
     * other billing calls use it directly, so they need a successful setup first.
     */
    IInAppBillingService m_service;
    ServiceConnection m_serviceConn;
    /**
     * This is true only when setup found both API 3 inapp and API 5 subs support;
     * launchPurchaseFlow needs it to replace subscriptions.
     */
    boolean m_subscriptionUpdateSupported = false;
    // The purchase flow in progress, which handleActivityResult finishes.
    int m_requestCode;
    /**
     * handleActivityResult builds the Purchase with this type, since the extras it reads don't
     * carry one.
     */
    String m_purchasingItemType;
    OnIabPurchaseFinishedListener m_purchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        m_context = context;
        m_publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        m_debugLog = enable;
    }

    void logDebug(String msg)
    {
        if (m_debugLog) Log.d(TAG, msg);
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        m_serviceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name)
            {
                m_service = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service)
            {
                m_service = IInAppBillingService.Stub.asInterface(service);
                try
                {
                    // A null binder counts as code 3, unavailable, so the listener hears a failure
                    // instead of a crash.
                    int response = m_service == null ? 3 : m_service.isBillingSupported(3, m_context.getPackageName(), "inapp");
                    // The && stops at a nonzero inapp response, so the API 5 check runs only on a
                    // live service that passed the first check.
                    m_subscriptionUpdateSupported = response == 0 && m_service.isBillingSupported(5, m_context.getPackageName(), "subs") == 0;
                    listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : UNAVAILABLE));
                }
                catch (Exception e)
                {
                    // Any failure, including a RemoteException, reaches the listener as -1001 with
                    // the exception's text.
                    listener.onIabSetupFinished(new IabResult(-1001, "Error while setting up in-app billing: " + e));
                }
            }
        };
        // Setting the package makes the bind intent explicit, which bindService requires from API
        // 21 on.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, the listener hears code 3 at once on the caller's thread, and
        // onServiceConnected never runs.
        if (!m_context.bindService(intent, m_serviceConn, Context.BIND_AUTO_CREATE)) listener.onIabSetupFinished(new IabResult(3, UNAVAILABLE));
    }

    public void dispose()
    {
        logDebug("Disposing.");
        if (m_serviceConn != null) m_context.unbindService(m_serviceConn);
        m_serviceConn = null;
        m_service = null;
    }

    /** A remote error or a failure to start the purchase screen is thrown to the caller. */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws Exception
    {
        logDebug("Launching purchase flow for " + sku + ", item type: " + itemType);
        // An empty oldSkus list counts as a new purchase, not a replacement.
        boolean replacing = oldSkus != null && !oldSkus.isEmpty();
        // Replacing without API 5 support gives a null bundle, which the next line turns into
        // -1011 without asking the service.
        Bundle buyIntentBundle = !replacing ? m_service.getBuyIntent(3, m_context.getPackageName(), sku, itemType, extraData)
                : m_subscriptionUpdateSupported ? m_service.getBuyIntentToReplaceSkus(5, m_context.getPackageName(), oldSkus, sku, itemType, extraData) : null;
        int response = buyIntentBundle == null ? -1011 : buyIntentBundle.getInt(RESPONSE_CODE);
        if (response != 0)
        {
            // This is reported synchronously, and any saved flow state is left as it was.
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // These are saved only once Play has handed out a buy intent, so a refused request never
        // leaves a flow pending.
        m_requestCode = requestCode;
        m_purchasingItemType = itemType;
        m_purchaseListener = listener;
        // The result comes back to the activity's onActivityResult, which must pass it on to
        // handleActivityResult.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /** Finishes the purchase flow started with requestCode; returns false for any other result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For example, with request code 10001 pending, a result for code 42 returns false and
        // leaves the flow pending.
        if (m_purchaseListener == null || requestCode != m_requestCode) return false;
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before the listener runs, so a repeated result returns false and the listener
        // may start a new flow.
        m_purchaseListener = null;
        // A null intent reads as having no extras: no data, no signature and response 0.
        if (data == null) data = new Intent();
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        int response = data.getIntExtra(RESPONSE_CODE, 0);
        logDebug("Purchase result: " + resultCode + ", response: " + response);
        IabResult result = new IabResult(0, "Success");
        Purchase purchase = null;
        // Order matters: a cancel wins over any code, so StandInBillingService's cancelled result,
        // which carries RESPONSE_CODE 1, reaches the listener as -1005.
        if (resultCode == Activity.RESULT_CANCELED) result = new IabResult(-1005, "User canceled.");
        else if (response != 0) result = new IabResult(response, "Problem purchasing item.");
        else if (purchaseData == null || dataSignature == null) result = new IabResult(-1002, "Null purchase data or signature.");
        else if (!verifyPurchase(purchaseData, dataSignature)) result = new IabResult(-1003, "Signature verification failed.");
        else
        {
            try
            {
                // Only data whose signature verified gets parsed; malformed JSON becomes -1002
                // with a null purchase.
                purchase = new Purchase(m_purchasingItemType, purchaseData, dataSignature);
            }
            catch (Exception e)
            {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                                    QueryInventoryFinishedListener listener)
    {
        new Thread(() -> {
            Inventory inv = new Inventory();
            int response;
            try
            {
                // Subscriptions are queried only after the inapp query returns 0, and SKU details
                // are fetched only when querySkuDetails is true.
                response = queryInventory(inv, "inapp", querySkuDetails ? itemSkus : null);
                if (response == 0) response = queryInventory(inv, "subs", querySkuDetails ? subsSkus : null);
            }
            catch (Exception e)
            {
                // A failed remote call, a null bundle or list, or unparsable JSON all end here as
                // -1001.
                response = -1001;
            }
            IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
            // On failure the listener gets a null inventory, even if some purchases were already
            // added.
            m_mainHandler.post(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null));
        }).start();
    }

    /** Adds the owned purchases of itemType with a valid signature and, if skus is given, their details. */
    int queryInventory(Inventory inv, String itemType, List<String> skus) throws Exception
    {
        // No continuation token is sent or read, so the inventory holds only what this single call
        // returns.
        Bundle ownedItems = m_service.getPurchases(3, m_context.getPackageName(), itemType, null);
        if (ownedItems.getInt(RESPONSE_CODE) != 0) return ownedItems.getInt(RESPONSE_CODE);
        ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Signatures pair with data by position: the first JSON goes with the first signature, and
        // each signature is removed as it is used.
        for (String json : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
        {
            String signature = signatures.remove(0);
            // A bad signature skips only that item; the query still returns 0.
            if (verifyPurchase(json, signature)) inv.m_purchases.add(new Purchase(itemType, json, signature));
            else Log.w(TAG, "Purchase signature verification failed, not adding item: " + json);
        }
        if (skus == null || skus.isEmpty()) return 0;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle skuDetails = m_service.getSkuDetails(3, m_context.getPackageName(), itemType, querySkus);
        if (skuDetails.getInt(RESPONSE_CODE) != 0) return skuDetails.getInt(RESPONSE_CODE);
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
        {
            SkuDetails details = new SkuDetails(json);
            // Details are keyed by productId; a repeated productId keeps the later details.
            inv.m_skuMap.put(details.getSku(), details);
        }
        return 0;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
    {
        new Thread(() -> {
            int response;
            try
            {
                response = m_service.consumePurchase(3, m_context.getPackageName(), purchase.getToken());
            }
            catch (Exception e)
            {
                response = -1001;
            }
            IabResult result = new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + purchase.getSku());
            m_mainHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /** Checks the SHA1withRSA signature of purchaseData against the app's X.509 base64 public key. */
    boolean verifyPurchase(String purchaseData, String signature)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded on every call; a key that isn't valid base64 X.509 RSA makes this
            // throw, which is logged and read as false.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            // A signature that isn't valid base64 throws IllegalArgumentException, which also ends
            // as false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
