/*
 * IabHelper.queryInventory fills the package-private fields; the getters return those same mutable
 * collections, not copies.
 */
package com.brilano.payment.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What an inventory query found: the owned purchases of both types and the products by SKU. */
public class Inventory
{
    final List<Purchase> m_purchases = new ArrayList<>();
    final Map<String, SkuDetails> m_skuMap = new HashMap<>();

    public List<Purchase> getAllPurchases() { return m_purchases; }

    public Map<String, SkuDetails> getAllSkuDetails() { return m_skuMap; }
}
