package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;

import java.util.List;

public interface MeetsCustomer extends MeetsModel<MeetsCustomer> {
	public int getId();

	public MeetsCustomer setId(int id);

	/**
	 * True while the customer has no server id (not logged in, not created).
	 */
	public boolean isNew();

	public String getEmail();

	public MeetsCustomer setEmail(String email);

	public String getFirstName();

	public MeetsCustomer setFirstName(String firstName);

	public String getLastName();

	public MeetsCustomer setLastName(String lastName);

	public String getVatNumber();

	public MeetsCustomer setVatNumber(String vatNumber);

	/**
	 * Sent on save only; null leaves the stored password as it is.
	 */
	public MeetsCustomer setPassword(String password);

	public MeetsCustomer fetch();

	/**
	 * Finds the customer by email and checks the password against the stored hash; a wrong
	 * password, or no customer, is a failure.
	 */
	public MeetsCustomer fetchByEmailAndCheckPassword(String email, String password);

	public MeetsCustomer fetchAddresses();

	/**
	 * Creates the customer when it is new, else updates it.
	 */
	public MeetsCustomer save();

	/**
	 * Takes the profile fields (names, email, VAT number) of the other customer.
	 */
	public MeetsCustomer shallowCopyFrom(MeetsCustomer customer);

	public List<MeetsAddress> getAddresses();

	public MeetsAddress getDefaultBillingAddress();

	public MeetsAddress getDefaultShippingAddress();

	/**
	 * Creates the address when it has no id, else updates it; then lists the addresses again.
	 */
	public MeetsCustomer saveAddress(MeetsAddress address);

	public MeetsCustomer removeAddress(int addressId);
}
