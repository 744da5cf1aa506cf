/*
 * Test host: each callback stores what it receives in public fields and queues one event name in
 * heard, and the test's hear pops these in order.
 */
package com.brilano.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.brilano.paymentsmall.ZenPaymentListener;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;
import com.brilano.paymentsmall.ZenPaymentSkuData;

import java.util.ArrayList;
import java.util.List;

/** How an app wires the channel: it creates it, feeds it its lifecycle and results, and listens. */
public class ExampleActivity extends Activity implements ZenPaymentListener
{
    /** The app's base64 public key from Play. */
    public static String publicKey;

    /**
     * Created in onCreate, so each rebuilt activity gets a new channel.
     */
    public ZenPaymentChannelGooglePlay channel;
    // What the app heard, oldest first, with the latest message, product list and purchases.
    public List<String> heard = new ArrayList<>();
    public List<ZenPaymentSkuData> products;
    public List<ZenPaymentPurchaseData> purchases;
    public ZenPaymentPurchaseData purchase;
    public String message;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        channel = new ZenPaymentChannelGooglePlay();
        ZenPaymentChannelConfigGooglePlay config = new ZenPaymentChannelConfigGooglePlay();
        // Read here, so a test must set publicKey before building the activity.
        config.google_public_key = publicKey;
        config.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        channel.init(config, this, this);
        channel.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The channel returns whether the result was its own; any other result goes to Activity's
        // handling.
        if (!channel.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The test checks that this unbinds the billing service.
        channel.onDestroy();
        super.onDestroy();
    }

    void hear(String event, String message, List<ZenPaymentPurchaseData> purchases)
    {
        Log.i("ExampleActivity", event + ": " + message);
        heard.add(event);
        this.message = message;
        // Events without a list reset purchases to null, so a test must read it right after the
        // event that brought it.
        this.purchases = purchases;
    }

    public void onReceiveProducts(int code, List<ZenPaymentSkuData> products, String message)
    {
        this.products = products;
        // The code becomes part of the event name, as in products 0.
        hear("products " + code, message, null);
    }

    public void onGetSubscriptionList(List<ZenPaymentPurchaseData> subscriptions, String message)
    {
        hear("subscriptions", message, subscriptions);
    }

    public void onGetUnverifiedReceiptList(List<ZenPaymentPurchaseData> receipts, String message)
    {
        hear("receipts", message, receipts);
    }

    public void onPurchaseFinished(int code, ZenPaymentPurchaseData purchase, String message)
    {
        this.purchase = purchase;
        hear("purchase " + code, message, null);
    }

    public void onConsume(int code, String message)
    {
        hear("consume " + code, message, null);
    }
}
