/*
 * Extends the Meets product contract with version-keyed image URLs.
 */
package com.gallavik.aristoMeets.models;

import com.gallavik.meets.models.MeetsProduct;

public interface AristoMeetsProduct extends MeetsProduct {

    public String getImageUrl(String version);
}
