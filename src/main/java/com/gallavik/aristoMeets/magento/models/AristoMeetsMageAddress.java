/*
 * Adds an email field to the Magento-backed Meets address through the AristoMeetsAddress
 * interface. The email lives only in this object's own field, not in the parent address data.
 */
package com.gallavik.aristoMeets.magento.models;

import com.gallavik.aristoMeets.models.AristoMeetsAddress;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.models.MeetsMageAddress;

public class AristoMeetsMageAddress extends MeetsMageAddress implements AristoMeetsAddress {

    private String email;

    public AristoMeetsMageAddress() {
    }

    public AristoMeetsMageAddress(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public AristoMeetsAddress setEmail(String email) {
        // Returns this so the call can start a chain of address setters, as createAddressModel in
        // the address activity does.
        this.email = email;
        return this;
    }

    @Override
    public String getEmail() {
        return email;
    }

}
