/*
 * Google Play channel settings that the app fills before calling the channel's init.
 */
package com.brilano.payment;

import com.brilano.paymentsmall.ZenPaymentChannelConfig;

public class ZenPaymentChannelConfigGooglePlay extends ZenPaymentChannelConfig
{
    // The app's base64 RSA public key from Play, which purchase signatures are verified with.
    public String google_public_key;
    public String device_id;
}
