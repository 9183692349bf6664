/*
 * Caches one CatalogClient for the current store id, built lazily from the "country" entry of
 * private preferences (default "1"); setStoreId swaps it for another store.
 */
package com.gallavik.persistence.api;

import android.content.Context;

import com.gallavik.persistence.api.clients.CatalogClient;

public class APIClients {

    private static String storeId = "1";
    private static CatalogClient catalogClient;

    public static CatalogClient getCatalogClient(Context context) {
        if (catalogClient == null) {
            catalogClient =
                    ServiceGenerator.createServiceWithStoreId(CatalogClient.class, getStoreId(context), true);
        }

        return catalogClient;
    }

    public static void setStoreId(String storeId) {
        APIClients.storeId = storeId;
        // Rebuilds immediately, so later getCatalogClient calls skip the preference lookup; the
        // preferences are not written.
        catalogClient =
                ServiceGenerator.createServiceWithStoreId(CatalogClient.class, storeId, true);
    }

    private static String getStoreId(Context context) {
        return context.getSharedPreferences("AristoPreferences", Context.MODE_PRIVATE)
                .getString("country", "1");
    }

}
