/*
 * Mirrors a Magento customer account and its address book through the customer API calls. Profile
 * fields are set locally and sent by save, which creates the account when the id is 0 and updates
 * it otherwise, while fetch and the login lookup copy a server profile in through copyProfile.
 * fetchByEmailAndCheckPassword lists customers by email and checks the returned hash here, not on
 * the server. Addresses come from fetchAddresses; saveAddress creates or updates one and then
 * reloads the list, while removeAddress drops the entry locally before sending the delete.
 */
package com.gallavik.meets.magento.models;

import com.gallavik.meets.apimethod.ApiMethod;
import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.magento.methods.CustomerAddressCreate;
import com.gallavik.meets.magento.methods.CustomerAddressDelete;
import com.gallavik.meets.magento.methods.CustomerAddressList;
import com.gallavik.meets.magento.methods.CustomerAddressUpdate;
import com.gallavik.meets.magento.methods.CustomerCustomerCreate;
import com.gallavik.meets.magento.methods.CustomerCustomerInfo;
import com.gallavik.meets.magento.methods.CustomerCustomerList;
import com.gallavik.meets.magento.methods.CustomerCustomerUpdate;
import com.gallavik.meets.magento.models.base.MeetsMageModel;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCustomer;

import org.apache.commons.codec.digest.DigestUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Magento customer with its addresses. The password is only sent (save); the stored hash is only
 * read to check a login.
 */
public class MeetsMageCustomer extends MeetsMageModel<MeetsCustomer> implements MeetsCustomer {
    private int customer_id;
    private String email;
    private String firstname;
    private String lastname;
    private String taxvat;
    /**
     * Set only through setPassword and sent only by save inside customerData; nothing here reads
     * it back.
     */
    private String password;
    /**
     * Filled only by the customer list reply and read by passwordMatches; customerData never sends
     * it.
     */
    private String password_hash;
    /**
     * These come from replies through copyProfile, but customerData sends the connector's website
     * and store ids instead.
     */
    private int website_id;
    private int store_id;
    private List<MeetsAddress> addresses = new ArrayList<MeetsAddress>();

    public MeetsMageCustomer() {
    }

    public MeetsMageCustomer(MeetsConnector connector) {
        super(connector);
    }

    @Override
    public int getId() {
        return customer_id;
    }

    @Override
    public MeetsCustomer setId(int id) {
        customer_id = id;
        return this;
    }

    @Override
    public boolean isNew() {
        // An id of 0 means the account does not exist on the server yet, so save creates instead
        // of updating and MeetsMageCart leaves out customer_id.
        return customer_id == 0;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public MeetsCustomer setEmail(String email) {
        this.email = email;
        return this;
    }

    @Override
    public String getFirstName() {
        return firstname;
    }

    @Override
    public MeetsCustomer setFirstName(String firstName) {
        firstname = firstName;
        return this;
    }

    @Override
    public String getLastName() {
        return lastname;
    }

    @Override
    public MeetsCustomer setLastName(String lastName) {
        lastname = lastName;
        return this;
    }

    @Override
    public String getVatNumber() {
        return taxvat;
    }

    @Override
    public MeetsCustomer setVatNumber(String vatNumber) {
        taxvat = vatNumber;
        return this;
    }

    @Override
    public MeetsCustomer setPassword(String password) {
        this.password = password;
        return this;
    }

    private void copyProfile(MeetsMageCustomer customer) {
        // Copies profile fields only; the password, the password hash and the addresses stay as
        // they were, so a fetch keeps the local address list.
        customer_id = customer.customer_id;
        email = customer.email;
        firstname = customer.firstname;
        lastname = customer.lastname;
        taxvat = customer.taxvat;
        website_id = customer.website_id;
        store_id = customer.store_id;
    }

    @Override
    public MeetsCustomer fetch() {
        return request(new ApiMethodModelHelper.Request<MeetsMageCustomer>() {
            @Override
            public ApiMethod<MeetsMageCustomer> method() {
                return new CustomerCustomerInfo(getConnector()).addParam("customerId", customer_id);
            }

            @Override
            public void done(MeetsMageCustomer customer) {
                copyProfile(customer);
            }
        });
    }

    @Override
    public MeetsCustomer fetchByEmailAndCheckPassword(final String email, final String password) {
        return request(new ApiMethodModelHelper.Request<List<MeetsMageCustomer>>() {
            @Override
            public ApiMethod<List<MeetsMageCustomer>> method() {
                // Builds the filters {filter: [{key: email, value: the given email}]} for the
                // customer list call.
                Map<String, Object> emailFilter = new LinkedHashMap<String, Object>();
                emailFilter.put("key", "email");
                emailFilter.put("value", email);
                Map<String, Object> filters = new LinkedHashMap<String, Object>();
                filters.put("filter", Collections.singletonList(emailFilter));
                return new CustomerCustomerList(getConnector()).addParam("filters", filters);
            }

            @Override
            public void done(List<MeetsMageCustomer> customers) throws Exception {
                // The first listed customer whose email matches ignoring case and whose stored
                // hash fits the password is taken. Its addresses are then cleared, so no earlier
                // address list stays with the newly loaded account.
                for (MeetsMageCustomer customer : customers) {
                    if (email.equalsIgnoreCase(customer.email) && passwordMatches(customer.password_hash, password)) {
                        copyProfile(customer);
                        addresses = new ArrayList<MeetsAddress>();
                        return;
                    }
                }
                // Reached when the list is empty or no entry matches, with the same message for a
                // wrong email and a wrong password.
                throw new Exception("Wrong email or password");
            }
        });
    }

    /**
     * Magento 1 keeps md5(salt + password) + ":" + salt, or md5(password) with no salt.
     */
    private static boolean passwordMatches(String passwordHash, String password) {
        // A null hash or password never matches. For a stored value H:ab, the part before the
        // first colon is H and the salt is ab, so md5Hex of ab followed by the password is
        // compared with H ignoring case; with no colon the salt is empty.
        if (passwordHash == null || password == null) return false;
        int colon = passwordHash.indexOf(':');
        String hash = colon < 0 ? passwordHash : passwordHash.substring(0, colon);
        String salt = colon < 0 ? "" : passwordHash.substring(colon + 1);
        return hash.equalsIgnoreCase(DigestUtils.md5Hex(salt + password));
    }

    @Override
    public MeetsCustomer fetchAddresses() {
        return request(new ApiMethodModelHelper.Request<List<MeetsAddress>>() {
            @Override
            public ApiMethod<List<MeetsAddress>> method() {
                return new CustomerAddressList(getConnector()).addParam("customerId", customer_id);
            }

            @Override
            public void done(List<MeetsAddress> result) {
                // The reply is copied into a new list, so removeAddress edits a list owned here.
                addresses = new ArrayList<MeetsAddress>(result);
            }
        });
    }

    /**
     * The customerData of create and update; null fields are left out.
     */
    private Map<String, Object> customerData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("email", email);
        data.put("firstname", firstname);
        data.put("lastname", lastname);
        data.put("taxvat", taxvat);
        data.put("password", password);
        data.put("website_id", mageConnector().getWebsiteId());
        data.put("store_id", mageConnector().getStoreId());
        // values() is a view of the map, so removing null from it removes those entries; the
        // password therefore goes out only when setPassword gave one.
        data.values().removeAll(Collections.singleton(null));
        return data;
    }

    @Override
    public MeetsCustomer save() {
        // A new customer is created, its returned id is stored and save ends there; only an
        // existing customer gets an update with its id. Neither branch refreshes local fields from
        // the server.
        if (isNew()) {
            return request(new ApiMethodModelHelper.Request<MeetsCustomer>() {
                @Override
                public ApiMethod<MeetsCustomer> method() {
                    return new CustomerCustomerCreate(getConnector()).addParam("customerData", customerData());
                }

                @Override
                public void done(MeetsCustomer created) {
                    customer_id = created.getId();
                }
            });
        }
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                return new CustomerCustomerUpdate(getConnector()).addParam("customerId", customer_id)
                        .addParam("customerData", customerData());
            }
        });
    }

    @Override
    public MeetsCustomer shallowCopyFrom(MeetsCustomer customer) {
        // Copies only the email, names and VAT number; the id, password and addresses are
        // untouched, so a later save updates this account, or creates one when the id is 0.
        email = customer.getEmail();
        firstname = customer.getFirstName();
        lastname = customer.getLastName();
        taxvat = customer.getVatNumber();
        return this;
    }

    @Override
    public List<MeetsAddress> getAddresses() {
        return addresses;
    }

    @Override
    public MeetsAddress getDefaultBillingAddress() {
        // Returns the first address marked as default billing, or null when none is marked or the
        // addresses were never fetched.
        for (MeetsAddress address : addresses) {
            if (address.isDefaultBilling()) return address;
        }
        return null;
    }

    @Override
    public MeetsAddress getDefaultShippingAddress() {
        for (MeetsAddress address : addresses) {
            if (address.isDefaultShipping()) return address;
        }
        return null;
    }

    @Override
    public MeetsCustomer saveAddress(final MeetsAddress address) {
        // The address data is taken when saveAddress is called and needs a MeetsMageAddress; an id
        // of 0 marks a new address.
        final Map<String, Object> addressData = ((MeetsMageAddress) address).toAddressData();
        if (address.getId() == 0) {
            request(new ApiMethodModelHelper.Request<MeetsAddress>() {
                @Override
                public ApiMethod<MeetsAddress> method() {
                    return new CustomerAddressCreate(getConnector()).addParam("customerId", customer_id)
                            .addParam("addressData", addressData);
                }

                @Override
                public void done(MeetsAddress created) {
                    // The new id is written onto the caller's own address object.
                    address.setId(created.getId());
                }
            });
        } else {
            request(new ApiMethodModelHelper.Request<Boolean>() {
                @Override
                public ApiMethod<Boolean> method() {
                    return new CustomerAddressUpdate(getConnector()).addParam("addressId", address.getId())
                            .addParam("addressData", addressData);
                }
            });
        }
        // The server moves the default flags; the list shows them as they are now.
        return nextWaitForPrevious().fetchAddresses();
    }

    @Override
    public MeetsCustomer removeAddress(final int addressId) {
        // Every local entry with that id is dropped before the delete call is made, and nothing
        // here puts it back if the call fails.
        for (Iterator<MeetsAddress> it = addresses.iterator(); it.hasNext(); ) {
            if (it.next().getId() == addressId) it.remove();
        }
        return request(new ApiMethodModelHelper.Request<Boolean>() {
            @Override
            public ApiMethod<Boolean> method() {
                return new CustomerAddressDelete(getConnector()).addParam("addressId", addressId);
            }
        });
    }
}
