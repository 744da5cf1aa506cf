/*
 * Abstract base for payment channels: each one supplies its config and name, and SetPaymentChannel
 * stores an id for subclasses.
 */
package com.brilano.paymentsmall;

public abstract class ZenPaymentChannelBase
{
    protected int m_paymentChannel;

    public void SetPaymentChannel(int paymentChannel)
    {
        this.m_paymentChannel = paymentChannel;
    }

    public abstract ZenPaymentChannelConfig getConfig();

    public abstract String getPaymentChannelName();
}
