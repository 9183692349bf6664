/*
 * Extends the Meets address contract with a chainable email property.
 */
package com.gallavik.aristoMeets.models;

import com.gallavik.meets.models.MeetsAddress;

public interface AristoMeetsAddress extends MeetsAddress {

    public String getEmail();

    public AristoMeetsAddress setEmail(String email);
}
