/*
 * Plain product record whose constructor copies its four strings in order; the tests read title,
 * price and description from it.
 */
package com.brilano.paymentsmall;

public class ZenPaymentSkuData
{
    public String sku;
    public String title;
    public String price;
    public String description;

    public ZenPaymentSkuData(String sku, String title, String price, String description)
    {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
    }
}
