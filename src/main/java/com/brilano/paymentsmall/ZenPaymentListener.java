/*
 * Callbacks through which a payment channel reports to the app; the tests treat code 0 as success
 * and any other code as failure.
 */
package com.brilano.paymentsmall;

import java.util.List;

public interface ZenPaymentListener
{
    void onReceiveProducts(int code, List<ZenPaymentSkuData> products, String message);

    void onGetSubscriptionList(List<ZenPaymentPurchaseData> subscriptions, String message);

    void onGetUnverifiedReceiptList(List<ZenPaymentPurchaseData> receipts, String message);

    void onPurchaseFinished(int code, ZenPaymentPurchaseData purchase, String message);

    void onConsume(int code, String message);
}
