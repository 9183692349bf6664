/*
 * Adds per-version image URLs to the Magento-backed Meets product through the AristoMeetsProduct
 * interface, reading them from a map held by the instance.
 */
package com.gallavik.aristoMeets.magento.models;

import com.gallavik.aristoMeets.models.AristoMeetsProduct;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.models.MeetsMageProduct;

import java.util.HashMap;

public class AristoMeetsMageProduct extends MeetsMageProduct implements AristoMeetsProduct {

    /**
     * Keyed by version string; getImageUrl returns the entry for the requested version.
     */
    private HashMap<String, String> image_url;

    public AristoMeetsMageProduct() {
    }

    public AristoMeetsMageProduct(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public String getImageUrl(String version) {
        return image_url.get(version);
    }

}
