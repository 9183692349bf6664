/*
 * Holds a customer address under the server's field names and exposes it through the MeetsAddress
 * getters and setters, each setter returning this for chaining. fetch passes request a Request
 * whose method asks CustomerAddressInfo for the current customer_address_id. Its done step copies
 * the fetched address's fields into this object. The default-billing and default-shipping flags
 * are kept as text and read as booleans through Parsing.isTrue. toAddressData gives the fields for
 * sending, leaving the id out.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.CustomerAddressInfo;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.utils.Parsing;
import com.gallavik.meets.utils.StringUtils;

import java.util.Map;

/**
 * A customer address, with the fields of customerAddressList.
 */
public class MeetsMageAddress extends MeetsMageModel<MeetsAddress> implements MeetsAddress {
    /**
     * The one id field: getId and setId use it, and fetch sends it as the addressId parameter.
     */
    private int customer_address_id;
    private String firstname;
    private String lastname;
    private String street;
    private String city;
    private String region;
    private int region_id;
    private String postcode;
    private String country_id;
    private String telephone;
    // "1"/"0" or "true"/"false"
    private String is_default_billing;
    private String is_default_shipping;

    public MeetsMageAddress() {
    }

    public MeetsMageAddress(MeetsConnector connector) {
        super(connector);
    }

    /**
     * The fields to send as addressData (no id).
     */
    public Map<String, Object> toAddressData() {
        return toRequestData("customer_address_id");
    }

    @Override
    public MeetsAddress fetch() {
        return request(new ApiMethodModelHelper.Request<MeetsMageAddress>() {
            @Override
            public ApiMethod<MeetsMageAddress> method() {
                // The id is read when method() is called, so the value used is whatever was set at
                // that moment.
                return new CustomerAddressInfo(getConnector()).addParam("addressId", customer_address_id);
            }

            @Override
            public void done(MeetsMageAddress address) {
                // Every field except the id is copied, so this same object now holds the fetched
                // values and anyone who holds it sees them.
                firstname = address.firstname;
                lastname = address.lastname;
                street = address.street;
                city = address.city;
                region = address.region;
                region_id = address.region_id;
                postcode = address.postcode;
                country_id = address.country_id;
                telephone = address.telephone;
                is_default_billing = address.is_default_billing;
                is_default_shipping = address.is_default_shipping;
            }
        });
    }

    @Override
    public int getId() {
        return customer_address_id;
    }

    @Override
    public MeetsAddress setId(int id) {
        customer_address_id = id;
        return this;
    }

    @Override
    public String getFirstName() {
        return firstname;
    }

    @Override
    public MeetsAddress setFirstName(String firstName) {
        firstname = firstName;
        return this;
    }

    @Override
    public String getLastName() {
        return lastname;
    }

    @Override
    public MeetsAddress setLastName(String lastName) {
        lastname = lastName;
        return this;
    }

    @Override
    public String getTelephone() {
        return telephone;
    }

    @Override
    public MeetsAddress setTelephone(String telephone) {
        this.telephone = telephone;
        return this;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public MeetsAddress setStreet(String street) {
        this.street = street;
        return this;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public MeetsAddress setCity(String city) {
        this.city = city;
        return this;
    }

    @Override
    public int getRegionId() {
        return region_id;
    }

    @Override
    public MeetsAddress setRegionId(int regionId) {
        region_id = regionId;
        return this;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public MeetsAddress setRegion(String region) {
        this.region = region;
        return this;
    }

    @Override
    public String getPostCode() {
        return postcode;
    }

    @Override
    public MeetsAddress setPostCode(String postCode) {
        postcode = postCode;
        return this;
    }

    @Override
    public String getCountryId() {
        return country_id;
    }

    @Override
    public MeetsAddress setCountryId(String countryId) {
        country_id = countryId;
        return this;
    }

    @Override
    public boolean isDefaultBilling() {
        // The setter stores "true" or "false", while fetched data may hold "1" or "0" as the field
        // note says, so both forms are read through Parsing.isTrue.
        return Parsing.isTrue(is_default_billing);
    }

    @Override
    public MeetsAddress setDefaultBilling(boolean defaultBilling) {
        // String.valueOf always writes "true" or "false", never "1" or "0".
        is_default_billing = String.valueOf(defaultBilling);
        return this;
    }

    @Override
    public boolean isDefaultShipping() {
        return Parsing.isTrue(is_default_shipping);
    }

    @Override
    public MeetsAddress setDefaultShipping(boolean defaultShipping) {
        is_default_shipping = String.valueOf(defaultShipping);
        return this;
    }

    /**
     * The address as the account screen lists it: name, street, postcode and city, region.
     */
    @Override
    public String toString() {
        // Four lines: first and last name, street, postcode and city, then region, each part
        // passed through StringUtils.safeValueOf before joining.
        return StringUtils.safeValueOf(firstname) + " " + StringUtils.safeValueOf(lastname) + "\n"
                + StringUtils.safeValueOf(street) + "\n"
                + StringUtils.safeValueOf(postcode) + " " + StringUtils.safeValueOf(city) + "\n"
                + StringUtils.safeValueOf(region);
    }
}
