/*
 * Connects Google Play in-app billing, through IabHelper, to the payment-channel interface and
 * reports every outcome to a ZenPaymentListener as an integer status plus a message. init must run
 * first to store the config, activity and listener, and onCreate then starts the asynchronous
 * setup that sets mSetupDone. requestProducts needs finished setup and fills skuAllMap and
 * skuSubscriptionMap, which purchase reads afterwards. One-time purchases are kept by order ID in
 * skuPurchaseMap until consume finds them and the consume callback drops them. The host activity
 * must forward onActivityResult so the helper can complete a purchase flow.
 */
package com.brilano.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.brilano.payment.utils.IabHelper;
import com.brilano.payment.utils.IabResult;
import com.brilano.payment.utils.Inventory;
import com.brilano.payment.utils.Purchase;
import com.brilano.payment.utils.SkuDetails;
import com.brilano.paymentsmall.ZenPaymentChannelBase;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentListener;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;
import com.brilano.paymentsmall.ZenPaymentSkuData;
import com.brilano.paymentsmall.utils.ReceiptRecords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZenPaymentChannelGooglePlay extends ZenPaymentChannelBase
{
    public static String TAG = "ZenPaymentGooglePlay";
    private static String KEY = "PLACEHOLDER_KEY";
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 999;

    protected ZenPaymentChannelConfigGooglePlay m_config;
    protected String m_strPublicKey;
    protected String m_strAndroidId;

    protected Activity m_activity;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * the Runnables posted by requestProducts and getUnverifiedReceiptList run on that thread, and
     * construction fails on a thread without a Looper.
     */
    protected Handler m_handler = new Handler();
    protected ReceiptRecords m_receipts = null;
    protected ZenPaymentListener m_listener;
    protected IabHelper mHelper = null;
    /**
     * Becomes true only in the successful setup callback; while false, requestProducts and
     * purchase answer with status 3 and append mSetupFailReason, which stays empty unless setup
     * reported a failure.
     */
    protected boolean mSetupDone = false;
    /**
     * Set by the first successful product query and never reset, so purchase returns status 4
     * until requestProducts has succeeded once.
     */
    protected boolean mReceivedProducts = false;
    protected String mSetupFailReason = "";

    public ZenPaymentChannelGooglePlay()
    {
        SetPaymentChannel(10000);
    }

    /**
     * Keyed by order ID rather than SKU, because consume receives an order ID; filled by
     * non-subscription purchases and by the unverified-receipt query, and emptied entry by entry
     * in the consume callback.
     */
    private Map<String, Purchase> skuPurchaseMap = new HashMap<String, Purchase>();
    /**
     * Keyed by SKU and holding only owned subscriptions; rebuilt from scratch on every successful
     * product query.
     */
    private Map<String, Purchase> skuSubscriptionMap = new HashMap<String, Purchase>();
    /**
     * Keyed by SKU and never cleared, so details from earlier product queries remain available to
     * purchase.
     */
    private Map<String, SkuDetails> skuAllMap = new HashMap<String, SkuDetails>();

    /**
     * The config must be a ZenPaymentChannelConfigGooglePlay or the cast throws
     * ClassCastException; this must run before onCreate, which builds the helper from m_activity
     * and m_strPublicKey.
     */
    public void init(ZenPaymentChannelConfig config, Activity context, ZenPaymentListener listener)
    {
        this.m_config = (ZenPaymentChannelConfigGooglePlay) config;
        this.m_strPublicKey = m_config.google_public_key;
        this.m_strAndroidId = m_config.device_id;
        this.m_activity = context;
        this.m_listener = listener;
        this.m_receipts = new ReceiptRecords(m_activity, "googleplay_receipts");
    }

    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG,"Google Play IAP plugin onCreate");
        try
        {
            // Create the helper, passing it our context and the public key to verify signatures with
            mHelper = new IabHelper(m_activity, m_strPublicKey);
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG,"onIabSetupFinished: " + result);

                    // On failure mSetupDone stays false and the message is kept so later "not yet
                    // setup" errors can explain why.
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.e(TAG,"Problem setting up in-app billing: " + result);
                        mSetupFailReason = result.getMessage();
                        return;
                    }
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                    {
                        return;
                    }
                    mSetupDone = true;
                    Log.d(TAG,"Setup successful. Querying inventory.");
                }
            });
        }
        catch (Exception e)
        {
            // An exception here leaves mSetupDone false, so every entry point keeps reporting
            // status 3.
            Log.e(TAG, "Error in setup Google InApp Billing: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void onDestroy()
    {
        // The helper is nulled even if dispose throws, and the setup callback checks for null so a
        // late setup result after this is ignored.
        if (mHelper != null)
        {
            try {
                mHelper.dispose();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }
    public void onStart(){}
    public void onStop(){}
    public void onPause(){}
    public void onResume(){}
    /**
     * Returns whether the helper handled the result; mHelper is null before onCreate and after
     * onDestroy, and calling this then throws NullPointerException.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    public void onNewIntent(Intent intent)
    {

    }

    public void requestProducts(final String[] skuArray)
    {
        Log.d(TAG, "RequestProducts");

        // Status codes seen by the listener: 3 for setup not done and 1 for an empty or null SKU
        // array; neither case starts a query.
        if (!mSetupDone)
        {
            m_listener.onReceiveProducts(3, null, "google play payment is not yet setup done!" + mSetupFailReason);
            return;
        }

        if (skuArray == null || skuArray.length == 0)
        {
            m_listener.onReceiveProducts(1, null, "sku array is null");
            return;
        }
        // The query runs later on the handler's thread; the same SKU list is passed both as in-app
        // and as subscription SKUs so each SKU is looked up under both types, and the result
        // arrives in mRequestProductListener.
        m_handler.post(new Runnable() {
            public void run()
            {
                try
                {
                    List<String> skuList = new ArrayList<>();
                    for(int i=0; i<skuArray.length; i++)
                    {
                        skuList.add(skuArray[i]);
                    }
                    mHelper.queryInventoryAsync(true, skuList, skuList,
                            mRequestProductListener);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Error:" + e.getMessage());
                    m_listener.onReceiveProducts(1, null, e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the product listener, a failed query here is only logged and the listener gets no
     * callback; every returned purchase, subscriptions included, is stored under its order ID so
     * consume can find it.
     */
    IabHelper.QueryInventoryFinishedListener mGetUnverifiedPurchaseListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            try
            {
                Log.d(TAG, "mGetUnverifiedPurchaseListener");
                if (result.isFailure() || inv == null)
                {
                    Log.e(TAG, result.toString());
                    return;
                }

                List<Purchase> allPurchase = inv.getAllPurchases();
                List<ZenPaymentPurchaseData> purchaseDatas = new ArrayList<>();

                for(Purchase purchase : allPurchase)
                {
                    purchaseDatas.add(CreatePurchase(purchase));
                    skuPurchaseMap.put(purchase.getOrderId(), purchase);
                }

                m_listener.onGetUnverifiedReceiptList(purchaseDatas, "");

                Log.d(TAG, "Query inventory finished, inventory has " + allPurchase.size() + " purchases");
            }catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports SKU details with status 0, then the owned subscriptions in a second callback.
     * Example: SKUs a (in-app) and b (subscription), with b owned, give onReceiveProducts both a
     * and b, onGetSubscriptionList only b, and skuSubscriptionMap {b}.
     */
    IabHelper.QueryInventoryFinishedListener mRequestProductListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            try
            {
                Log.d(TAG, "mRequestProductFinished");
                if (result.isFailure() || inv == null)
                {
                    Log.e(TAG, result.toString());
                    m_listener.onReceiveProducts(1, null, result.toString());
                    return;
                }
                Log.d(TAG, "mRequestProductFinished: mReceivedProducts = true");
                mReceivedProducts = true;
                Map<String, SkuDetails> map = inv.getAllSkuDetails();
                List<ZenPaymentSkuData> productDatas = new ArrayList<>();
                Iterator<Map.Entry<String, SkuDetails>> entries = map.entrySet().iterator();
                while(entries.hasNext())
                {
                    Map.Entry<String, SkuDetails> entry = entries.next();
                    Log.d(TAG ,"onQueryInventoryFinished: sku:" + entry.getKey());
                    SkuDetails details = entry.getValue();
                    productDatas.add(new ZenPaymentSkuData(details.getSku(), details.getTitle(), details.getPrice(), details.getDescription()));
                    skuAllMap.put(details.getSku(), details);
                }

                m_listener.onReceiveProducts(0, productDatas, "");

                List<Purchase> allPurchase = inv.getAllPurchases();
                List<ZenPaymentPurchaseData> subscriptionDatas = new ArrayList<>();

                // Clearing first means a subscription absent from this query no longer blocks a
                // new purchase of its SKU.
                skuSubscriptionMap.clear();
                for(Purchase purchase : allPurchase)
                {
                    if(purchase.getItemType().equals("subs"))
                    {
                        subscriptionDatas.add(CreatePurchase(purchase));
                        skuSubscriptionMap.put(purchase.getSku(), purchase);
                    }
                }
                m_listener.onGetSubscriptionList(subscriptionDatas, "");

            }
            catch (Exception e)
            {
                // An exception thrown after the status 0 call still produces this status 1 call,
                // so the listener can receive both for one query.
                m_listener.onReceiveProducts(1, null, e.getMessage());
                Log.e(TAG, e.getMessage());
            }
        }
    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            try
            {
                Log.i(TAG, "onIabPurchaseFinished result:" + result.isFailure());

                // Response -1005 maps to status 2, -1011 to status 5 and any other failure to 1;
                // info may be null here and is wrapped as is.
                if (result.isFailure())
                {
                    int returnCode = 1;
                    if(result.getResponse() == -1005)
                    {
                        returnCode = 2;
                    }
                    else if(result.getResponse() == -1011)
                    {
                        returnCode = 5;
                    }
                    m_listener.onPurchaseFinished(
                            returnCode,
                            CreatePurchase(info),
                            result.getMessage());
                }
                else
                {
                    m_listener.onPurchaseFinished(
                            0,
                            CreatePurchase(info),
                            result.getMessage());

                    //是否是订阅类商品
                    if(info.getItemType().equals("subs"))
                    {
                        // Subscriptions are not stored here; they enter skuSubscriptionMap only on
                        // the next successful product query.
                        Log.i(TAG, "You have subscribe sku " + info.getSku());
                    }
                    else
                    {
                        // Stored by order ID so that consume, which is called with that ID, can
                        // find the purchase.
                        skuPurchaseMap.put(info.getOrderId(), info);
                    }
                }
            }catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
                m_listener.onPurchaseFinished(
                        1,
                        CreatePurchase(null),
                        e.getMessage());
            }
        }
    };

    /**
     * Checks run in order: setup done (3), products received (4), then subscription ownership; an
     * SKU missing from skuAllMap makes info null, and the resulting exception is reported as
     * status 1 after a toast.
     */
    public void purchase(String sku)
    {
        if (!mSetupDone)
        {
            m_listener.onPurchaseFinished(3, CreatePurchase(null), "google play payment is not yet setup done!" + mSetupFailReason);
            return;
        }

        if(!mReceivedProducts)
        {
            Log.e(TAG, "Not received products");
            m_listener.onPurchaseFinished(
                    4,
                    CreatePurchase(null),
                    "no available SKU");
            return;
        }

        // The same fixed payload string is sent with every purchase flow.
        String payload = "simple_payload";
        Log.e(TAG, "Purchase: " + sku);

        try
        {
        	SkuDetails info = skuAllMap.get(sku);
            String type = info.getType();
    		List<String> oldSkus = null;
    		// For a subscription already owned, status 1 "repeat SKU" is reported without
    		// launching a flow; otherwise the SKUs of all owned subscriptions go to the flow as
    		// oldSkus, while in-app items keep oldSkus null.
    		if(type.equals("subs")){
    			Purchase purchase = skuSubscriptionMap.get(sku);
    			if(purchase != null){
    				Log.e(TAG, "[Purchase Error] has owned the subscription : " + sku);
    				m_listener.onPurchaseFinished(
                            1,
                            CreatePurchase(null),
                            "repeat SKU");
    				return;
    			}else{
    				oldSkus = new ArrayList<String>();
    				for(Purchase p: skuSubscriptionMap.values()){
    					oldSkus.add(p.getSku());
    				}
    			}
    		}
    		
            // launch the purchase UI flow.
            mHelper.launchPurchaseFlow(m_activity, sku, type, oldSkus, RC_REQUEST, mPurchaseFinishedListener, payload);
        }
        catch (Exception ex)
        {
            Toast.makeText(m_activity,
                    "Please retry in a few seconds.", Toast.LENGTH_SHORT)
                    .show();
            m_listener.onPurchaseFinished(
                    1,
                    CreatePurchase(null),
                    ex.getMessage());
        }
    }

    /**
     * The entry is removed whether consumption succeeded or not, so after a failure consume
     * reports "can not find" until getUnverifiedReceiptList reloads the purchase.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            try
            {
                if (result.isSuccess())
                {
                    m_listener.onConsume(0, result.getMessage());
                } else
                {
                    m_listener.onConsume(1, result.getMessage());
                }
                skuPurchaseMap.remove(purchase.getOrderId());
            }catch (Exception e)
            {
                Log.e(TAG, "ConsumeFinished:" + e.getMessage());
                m_listener.onConsume(1, e.getMessage());
            }
        }
    };


    /**
     * Expects an order ID, the key of skuPurchaseMap, not an SKU; an unknown ID reports status 1
     * without contacting the helper.
     */
    public void consume(String purchaseId)
    {
        try
        {
            Log.d(TAG,"consume: " + purchaseId );
            Purchase purchase = skuPurchaseMap.get(purchaseId);
            if (purchase != null)
            {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else
            {
                Log.e(TAG, "consume error, can not find purchaseId:" + purchaseId);
                m_listener.onConsume(1, "consume error, can not find purchaseId:" + purchaseId);
            }
        }catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            m_listener.onConsume(1, e.getMessage());
        }
    }


    public void getUnverifiedReceiptList()
    {
        Log.d(TAG, "getUnverifiedReceiptList");

        // Unlike requestProducts, neither this early return nor a failure inside the posted
        // Runnable notifies the listener.
        if (!mSetupDone)
        {
            Log.d(TAG, "google play payment is not yet setup done!");
            return;
        }
        m_handler.post(new Runnable() {
            public void run()
            {
                try
                {
                    mHelper.queryInventoryAsync(mGetUnverifiedPurchaseListener);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "getUnverifiedReceiptList Error:" + e.getMessage());
                }
            }
        });
    }


	@Override
	public ZenPaymentChannelConfig getConfig() 
	{
		return m_config;
	}
	@Override
	public String getPaymentChannelName()
	{
		return "GooglePlay";
	}

    /**
     * Wraps the purchase for the listener; error paths pass null, so PurchaseDataGooglePlay
     * receives null whenever no purchase exists.
     */
    private ZenPaymentPurchaseData CreatePurchase(Purchase info)
    {
        return new PurchaseDataGooglePlay(info);
    }
}
