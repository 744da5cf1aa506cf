/*
 * Runs the Google Play channel end to end under Robolectric against StandInBillingService. setUp
 * stocks the store's catalogue and gives the app its key; each test starts ExampleActivity, drives
 * the channel and asserts the events heard, in order. Billing threads post results to the main
 * looper, which runs only while start or hear idles it, so each channel call is followed by hear
 * before app fields are read.
 */
package com.brilano.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.brilano.paymentsmall.ZenPaymentSkuData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZenPaymentChannelGooglePlayTest
{
    StandInBillingService store;
    ActivityController<ExampleActivity> controller;
    ExampleActivity app;

    @Before
    public void setUp() throws Exception
    {
        store = new StandInBillingService(RuntimeEnvironment.getApplication());
        store.sell("gem", "inapp", "Gem", "$1", "A gem");
        store.sell("vip", "subs", "VIP", "$5", "A month");
        store.sell("vip_year", "subs", "VIP year", "$50", "A year");
        // The app verifies with the store's own key, so the store's signatures pass.
        ExampleActivity.publicKey = store.publicKey();
        register(store);
    }

    static void register(StandInBillingService service)
    {
        // Robolectric hands this binder to the helper's onServiceConnected on bindService; null
        // leaves the helper with no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "B"), service);
    }

    void start()
    {
        // setup() runs onCreate through onResume, which creates and initialises the channel.
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        app = controller.get();
        // Runs the queued service connection callback, so setup has finished before the test calls
        // the channel.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app hears its next event, and returns that event. */
    String hear() throws InterruptedException
    {
        // This allows at most 500 rounds of 10 ms, about five seconds; if nothing arrives,
        // remove(0) on the empty list throws and the test fails.
        for (int i = 0; i < 500 && app.heard.isEmpty(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return app.heard.remove(0);
    }

    void requestProducts(String... skus) throws InterruptedException
    {
        app.channel.requestProducts(skus);
        assertEquals("products 0", hear());
        // A products request is answered by two events: products, then subscriptions.
        assertEquals("subscriptions", hear());
    }

    /** Buys sku, the stand-in's purchase screen ending as it does, and returns what the app heard. */
    String buy(String sku) throws InterruptedException
    {
        app.channel.purchase(sku);
        Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult result = store.finishPurchase(request);
        shadowOf(app).receiveResult(request, result.getResultCode(), result.getResultData());
        return hear();
    }

    @Test
    public void listsProductsOfBothTypes() throws Exception
    {
        start();
        // unknown isn't sold, so it is dropped: gem comes from the inapp query and vip from the
        // subs query, giving two products.
        app.channel.requestProducts(new String[] {"gem", "vip", "unknown"});
        assertEquals("products 0", hear());
        String products = "";
        for (ZenPaymentSkuData product : app.products) products += product.title + product.price + product.description + ",";
        assertEquals(2, app.products.size());
        assertTrue(products, products.contains("Gem$1A gem,") && products.contains("VIP$5A month,"));
        assertEquals("subscriptions", hear());

        // An empty request fails with code 1.
        app.channel.requestProducts(new String[0]);
        assertEquals("products 1", hear());
    }

    @Test
    public void withoutServiceSetupFailsWithItsMessage() throws Exception
    {
        register(null);
        start();
        app.channel.requestProducts(new String[] {"gem"});
        // The null binder makes setup report 3 with the unavailable message, and the products
        // request passes both on.
        assertEquals("products 3", hear());
        assertTrue(app.message, app.message.endsWith("Billing service unavailable on device."));
    }

    @Test
    public void buys() throws Exception
    {
        start();
        app.channel.purchase("gem");
        // Buying before any products were requested fails with 4.
        assertEquals("purchase 4", hear());
        requestProducts("gem");
        // The store isn't paid yet, so its screen ends cancelled, the helper reports -1005 and the
        // app hears 2.
        assertEquals("purchase 2", buy("gem"));
        store.paid = true;
        assertEquals("purchase 0", buy("gem"));
        assertEquals("gem", app.purchase.sku);
        // The receipt is the signed purchase JSON, which holds the orderId.
        assertTrue(app.purchase.receipt.contains(app.purchase.orderId));
        app.channel.purchase("vip");
        // vip was never requested in this test, and buying it gives 1.
        assertEquals("purchase 1", hear());
    }

    @Test
    public void ownedSubscriptionIsRefusedAndAnotherReplacesIt() throws Exception
    {
        store.paid = true;
        start();
        requestProducts("vip", "vip_year");
        assertEquals("purchase 0", buy("vip"));
        requestProducts("vip", "vip_year");
        // Buying an owned subscription is refused before any screen opens, so the test calls hear
        // directly.
        app.channel.purchase("vip");
        assertEquals("purchase 1", hear());
        assertEquals("repeat SKU", app.message);
        // vip_year replaces vip: the store drops owned items whose SKU was sent as an old SKU.
        assertEquals("purchase 0", buy("vip_year"));
        requestProducts("vip");
        assertEquals(1, app.purchases.size());
        assertEquals("vip_year", app.purchases.get(0).sku);
    }

    @Test
    public void purchaseSignedWithAnotherKeyFails() throws Exception
    {
        ExampleActivity.publicKey = new StandInBillingService(RuntimeEnvironment.getApplication()).publicKey();
        store.paid = true;
        start();
        requestProducts("gem");
        assertEquals("purchase 1", buy("gem"));
    }

    @Test
    public void consumesOnce() throws Exception
    {
        store.paid = true;
        start();
        requestProducts("gem");
        buy("gem");
        app.channel.consume(app.purchase.orderId);
        assertEquals("consume 0", hear());
        // The first consume removed the store's token, so the second consume fails with 1.
        app.channel.consume(app.purchase.orderId);
        assertEquals("consume 1", hear());
    }

    @Test
    public void listsUnverifiedReceiptsToConsumeAfterARestart() throws Exception
    {
        store.paid = true;
        start();
        requestProducts("gem");
        buy("gem");
        String orderId = app.purchase.orderId;
        // Rebuilding the activity makes a new channel, while the store still owns the unconsumed
        // gem.
        controller.destroy();
        start();
        app.channel.getUnverifiedReceiptList();
        assertEquals("receipts", hear());
        assertEquals(orderId, app.purchases.get(0).orderId);
        app.channel.consume(orderId);
        assertEquals("consume 0", hear());
    }

    @Test
    public void destroyUnbindsTheService()
    {
        start();
        controller.destroy();
        // The only unbound connection is the helper's.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
