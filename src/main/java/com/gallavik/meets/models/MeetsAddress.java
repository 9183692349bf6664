/*
 * Address model contract: getters and setters for name, phone, street, city, region, post code,
 * country and the two default flags, plus fetch. Each setter returns the address, so calls can be
 * chained.
 */
package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;

public interface MeetsAddress extends MeetsModel<MeetsAddress> {
	public int getId();

	public MeetsAddress setId(int id);

	public String getFirstName();

	public MeetsAddress setFirstName(String firstName);

	public String getLastName();

	public MeetsAddress setLastName(String lastName);

	public String getTelephone();

	public MeetsAddress setTelephone(String telephone);

	public String getStreet();

	public MeetsAddress setStreet(String street);

	public String getCity();

	public MeetsAddress setCity(String city);

	/**
	 * The region is kept as both an id and a text name, each with its own setter.
	 */
	public int getRegionId();

	public MeetsAddress setRegionId(int regionId);

	public String getRegion();

	public MeetsAddress setRegion(String region);

	public String getPostCode();

	public MeetsAddress setPostCode(String postCode);

	public String getCountryId();

	public MeetsAddress setCountryId(String countryId);

	/**
	 * The two defaults are separate flags, so one address can hold both.
	 */
	public boolean isDefaultBilling();

	public MeetsAddress setDefaultBilling(boolean defaultBilling);

	public boolean isDefaultShipping();

	public MeetsAddress setDefaultShipping(boolean defaultShipping);

	public MeetsAddress fetch();
}
