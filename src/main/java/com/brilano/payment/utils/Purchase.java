/*
 * Parses the JSON once into fields and keeps the text and signature as given, for the checks and
 * receipts that need them unchanged. optString lets a missing key pass without throwing, so only
 * text that isn't a JSON object throws JSONException.
 */
package com.brilano.payment.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play's billing service reports it, kept with its original JSON and signature. */
public class Purchase
{
    String m_itemType;
    String m_orderId;
    String m_sku;
    String m_token;
    String m_originalJson;
    String m_signature;

    public Purchase(String itemType, String json, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        // The item type comes from the caller, not from the JSON.
        m_itemType = itemType;
        m_orderId = o.optString("orderId");
        m_sku = o.optString("productId");
        m_token = o.optString("purchaseToken");
        m_originalJson = json;
        m_signature = signature;
    }

    public String getItemType() { return m_itemType; }
    public String getOrderId() { return m_orderId; }
    public String getSku() { return m_sku; }
    public String getToken() { return m_token; }
    public String getOriginalJson() { return m_originalJson; }
    public String getSignature() { return m_signature; }
}
