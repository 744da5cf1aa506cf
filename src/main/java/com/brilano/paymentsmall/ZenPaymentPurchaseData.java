/*
 * Plain holder with public fields; any field left unset stays null.
 */
package com.brilano.paymentsmall;

/**
 * A purchase as the app gets it: orderId is what consume() takes, and receipt with its signature is
 * what the app's server verifies.
 */
public class ZenPaymentPurchaseData
{
    public String orderId;
    public String sku;
    public String receipt;
    public String signature;
}
