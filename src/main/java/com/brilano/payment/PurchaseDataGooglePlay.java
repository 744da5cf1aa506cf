/*
 * Copies a billing Purchase's order id, SKU, signed JSON and signature into the channel-neutral
 * purchase record; the JSON is kept verbatim so its signature still matches it.
 */
package com.brilano.payment;

import com.brilano.payment.utils.Purchase;
import com.brilano.paymentsmall.ZenPaymentPurchaseData;

public class PurchaseDataGooglePlay extends ZenPaymentPurchaseData
{
    // info is null on the error paths, which leaves the data empty.
    public PurchaseDataGooglePlay(Purchase info)
    {
        if (info != null)
        {
            this.orderId = info.getOrderId();
            this.sku = info.getSku();
            this.receipt = info.getOriginalJson();
            this.signature = info.getSignature();
        }
    }
}
