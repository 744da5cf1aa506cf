/*
 * Stands in for Play's billing service, which is not on these machines. It sells what its creator
 * puts in its catalogue, signs the purchases it hands out with its own RSA key, and answers unpaid:
 * its purchase screen ends cancelled by the buyer unless a test sets paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub
{
    /** Set by tests only. */
    public boolean paid = false;

    Context m_context;
    KeyPair m_keys;
    Map<String, String[]> m_catalogue = new HashMap<>(); // SKU -> type, title, price, description
    Map<String, String[]> m_owned = new LinkedHashMap<>(); // token -> type, SKU, purchase JSON
    int m_orders = 0;

    public StandInBillingService(Context context) throws GeneralSecurityException
    {
        this.m_context = context;
        this.m_keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** The base64 public key that verifies this service's signatures. */
    public String publicKey()
    {
        return Base64.encodeToString(m_keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void sell(String sku, String type, String title, String price, String description)
    {
        m_catalogue.put(sku, new String[] {type, title, price, description});
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // This always returns 0 here, for any API version or type; Play's service answers with an
        // error code for versions or types it doesn't support.
        return 0;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            String[] item = m_catalogue.get(sku);
            // These details carry only five fields; Play's also include the price's micros amount
            // and its currency code.
            if (item != null && item[0].equals(type)) details.add(json("productId", sku, "type", type, "title", item[1], "price", item[2], "description", item[3]));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        return getBuyIntentToReplaceSkus(apiVersion, packageName, new ArrayList<>(), sku, type, developerPayload);
    }

    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
    {
        String[] item = m_catalogue.get(newSku);
        if (item == null || !item[0].equals(type)) return response(4);
        for (String[] owned : m_owned.values())
        {
            // This refuses a repeat only for inapp, while Play's service also answers 7 when a
            // subscription is already owned.
            if (owned[1].equals(newSku) && type.equals("inapp")) return response(7);
        }
        Intent request = new Intent("com.android.vending.billing.PURCHASE").putExtra("package", packageName).putExtra("sku", newSku)
                .putExtra("type", type).putExtra("payload", developerPayload).putStringArrayListExtra("oldSkus", new ArrayList<>(oldSkus));
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, request, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** How the purchase screen that request started ends: its result code and data. */
    public Instrumentation.ActivityResult finishPurchase(Intent request)
    {
        if (!paid) return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        String token = "token." + (++m_orders);
        String json = json("orderId", "order." + m_orders, "packageName", request.getStringExtra("package"), "productId", request.getStringExtra("sku"),
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", request.getStringExtra("payload"), "purchaseToken", token);
        List<String> oldSkus = request.getStringArrayListExtra("oldSkus");
        for (String oldToken : new ArrayList<>(m_owned.keySet()))
        {
            if (oldSkus.contains(m_owned.get(oldToken)[1])) m_owned.remove(oldToken);
        }
        m_owned.put(token, new String[] {request.getStringExtra("type"), request.getStringExtra("sku"), json});
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Play's service also returns INAPP_PURCHASE_ITEM_LIST and may page its results with a
        // continuation token; this returns every match at once and ignores the token.
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] owned : m_owned.values())
        {
            if (owned[0].equals(type))
            {
                data.add(owned[2]);
                signatures.add(sign(owned[2]));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        String[] owned = m_owned.get(purchaseToken);
        if (owned == null || !owned[0].equals("inapp")) return 8;
        m_owned.remove(purchaseToken);
        return 0;
    }

    Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    String sign(String data)
    {
        try
        {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(m_keys.getPrivate());
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String json(Object... pairs)
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(map).toString();
    }
}
