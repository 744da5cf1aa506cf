/*
 * Empty base type that each channel's config subclass extends with its own fields.
 */
package com.brilano.paymentsmall;

public class ZenPaymentChannelConfig
{
}
