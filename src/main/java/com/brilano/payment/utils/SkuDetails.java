/*
 * Reads a product's fields from its JSON; optString lets a missing field pass without throwing, so
 * only text that isn't a JSON object throws JSONException. price stays the display text and is not
 * parsed as a number.
 */
package com.brilano.payment.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as Play's billing service describes it. */
public class SkuDetails
{
    String m_sku;
    String m_type;
    String m_title;
    String m_price;
    String m_description;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject o = new JSONObject(json);
        m_sku = o.optString("productId");
        m_type = o.optString("type");
        m_title = o.optString("title");
        m_price = o.optString("price");
        m_description = o.optString("description");
    }

    public String getSku() { return m_sku; }
    public String getType() { return m_type; }
    public String getTitle() { return m_title; }
    public String getPrice() { return m_price; }
    public String getDescription() { return m_description; }
}
