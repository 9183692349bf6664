/*
 * Stand-in for Google Analytics' ecommerce product (com.google.android.gms.analytics.ecommerce.Product);
 * see com.google.android.gms.analytics.GoogleAnalytics for why.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /** Parameter suffixes and values; build() puts the product's prefix in front. */
    private final Map<String, String> params = new HashMap<>();

    public Product setName(String name) {
        params.put("nm", name);
        return this;
    }

    public Product setPrice(double price) {
        params.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        params.put("qt", String.valueOf(quantity));
        return this;
    }

    public Product setCategory(String category) {
        params.put("ca", category);
        return this;
    }

    public Map<String, String> build(String prefix) {
        Map<String, String> built = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            built.put(prefix + entry.getKey(), entry.getValue());
        }
        return built;
    }
}
