/*
 * Gets the app-private SharedPreferences store of the given name from context.
 */
package com.brilano.paymentsmall.utils;

import android.content.Context;

public class ReceiptRecords
{
    public ReceiptRecords(Context context, String name)
    {
        context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
