/*
 * Holds the settings for one Magento backend and builds models for it. setBaseUrl derives the
 * REST, SOAP and WSDL urls from the base url, and getBaseUrl returns the REST one. The store id is
 * added to request params, and every model method asks the factory for a model that carries this
 * connector. OAuth is not supported: its getters return null and its setters throw. The SOAP
 * session id is read and written under a read-write lock, and the lock is exposed so callers can
 * hold it across several calls.
 */
package com.gallavik.meets.magento.connector;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.connector.OAuthRequest;
import com.gallavik.meets.connector.OAuthToken;
import com.gallavik.meets.magento.models.base.MeetsMageFactory;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class represents a Magento app connector, it needs to know the base url path to generate the requests.
 * The REST and SOAP urls are derived from the base url, and models are created through the factory.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MeetsMageConnector<CONNECTOR extends MeetsMageConnector> implements MeetsConnector<CONNECTOR> {
    // These path suffixes are public and can be changed. setBaseUrl appends them to the trimmed
    // base url, so a change only affects urls set by later setBaseUrl calls.
    public static String soapWsdlPath = "/api/v2_soap/?wsdl";
    public static String soapPath = "/api/v2_soap/";
    public static String restPath = "/api/rest/";

    private String baseUrl;
    private String basicAuthName;
    private String basicAuthPass;

    private String restBaseUrl;
    private String soapBaseUrl;
    private String soapWsdlUrl;

    // Stays 0 if setStoreId is never called, and addRequestParams then sends 0.
    private int storeId;
    private int websiteId;

    private String soapApiUser;
    private String soapApiPass;

    // transient because it shouldn't be serialized
    private transient ReentrantReadWriteLock soapSessionLock = new ReentrantReadWriteLock();
    // Null means no SOAP session; every access goes through soapSessionLock.
    private String soapSessionId;


    // Builds every model; each make call receives this connector.
    private MeetsFactory factory;

    // The no-arg constructor leaves the urls and the factory null, so getBaseUrl returns null and
    // the model methods need setCustomFactory first.
    MeetsMageConnector() {}

    public MeetsMageConnector(String baseUrl) {
        // A null baseUrl throws NullPointerException from replaceAll before any field is set.
        this.setBaseUrl(baseUrl);
        this.factory = new MeetsMageFactory();
    }







    /*
     * CONNECTOR implementation, interface methods
     */
    public String getBaseUrl() {
        // Returns the derived REST url, which already ends in restPath, not the trimmed base url.
        return restBaseUrl;
    }

    public MeetsFactory getFactoryInstance() {
        return factory;
    }





    /*
     * Getters
     */

    public String getSoapUrl() {
        return soapBaseUrl;
    }

    public String getSoapWsdlUrl() {
        return soapWsdlUrl;
    }

    public String getSoapApiUser() {
        return soapApiUser;
    }

    public String getSoapApiPass() {
        return soapApiPass;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getBasicAuthName() {
        return basicAuthName;
    }

    public String getBasicAuthPass() {
        return basicAuthPass;
    }

    public OAuthRequest getOAuthRequest() {
        // Both OAuth getters return null because OAuth is not supported here.
        return null;
    }

    public OAuthToken getOauthToken() {
        return null;
    }

    public void addRequestParams(Map<String, Object> params) {
        int storeId = getStoreId();
        // the store id is sent under each of its param name variations
        params.put("store", storeId);
        // put replaces any values the caller already had under these keys.
        params.put("storeId", storeId);
        params.put("storeView", storeId);
    }







    /*
     * Setters
     */

    @SuppressWarnings("unchecked")
    public CONNECTOR setCustomFactory(MeetsFactory customFactory) {
        this.factory = customFactory;
        return (CONNECTOR) this;
    }

    // The regex removes only one trailing slash: "host/" becomes "host" and the REST url becomes
    // "host/api/rest/", while "host//" keeps one slash.
    public CONNECTOR setBaseUrl(String baseUrl) {
        // remove last slash
        this.baseUrl = baseUrl.replaceAll("/$", "");
        // These calls overwrite urls set earlier with setRestUrl, setSoapUrl or setSoapWsdlUrl, so
        // custom urls must be set after setBaseUrl.
        this.setRestUrl(this.baseUrl + restPath);
        this.setSoapUrl(this.baseUrl + soapPath);
        this.setSoapWsdlUrl(this.baseUrl + soapWsdlPath);

        return (CONNECTOR) this;
    }

    // Changes only the REST url; baseUrl and the SOAP urls keep their values.
    public CONNECTOR setRestUrl(String restBaseUrl) {
        this.restBaseUrl = restBaseUrl;
        return (CONNECTOR) this;
    }

    public CONNECTOR setSoapUrl(String soapBaseUrl) {
        this.soapBaseUrl = soapBaseUrl;
        return (CONNECTOR) this;
    }

    public CONNECTOR setSoapWsdlUrl(String soapWsdlUrl) {
        this.soapWsdlUrl = soapWsdlUrl;
        return (CONNECTOR) this;
    }

    public CONNECTOR setSoapApiUser(String soapApiUser) {
        this.soapApiUser = soapApiUser;
        return (CONNECTOR) this;
    }

    public CONNECTOR setSoapApiPass(String soapApiPass) {
        this.soapApiPass = soapApiPass;
        return (CONNECTOR) this;
    }

    public CONNECTOR setWebsiteId(int websiteId) {
        this.websiteId = websiteId;
        return (CONNECTOR) this;
    }

    public CONNECTOR setStoreId(int storeId) {
        this.storeId = storeId;
        return (CONNECTOR) this;
    }

    @SuppressWarnings("unchecked")
    public CONNECTOR setBasicAuth(String basicAuthName, String basicAuthPass) {
        this.basicAuthName = basicAuthName;
        this.basicAuthPass = basicAuthPass;
        return (CONNECTOR) this;
    }

    /*
     * Set OAuth token, magento doesn't implements oauth so this will throw an exception on call
     */
    public CONNECTOR setOAuthToken(OAuthToken token) {
        // Always throws, with the concrete class's simple name, and changes no state.
        throw new UnsupportedOperationException("OAuth is not supported by " + this.getClass().getSimpleName());
    }
    /*
     * Set OAuth request, magento doesn't implements oauth so this will throw an exception on call
     */
    public CONNECTOR setOAuthRequest(OAuthRequest oAuthRequest) {
        throw new UnsupportedOperationException("OAuth is not supported by " + this.getClass().getSimpleName());
    }




    /*
     * getModel methods
     */

    // Products

    public MeetsProduct product() {
        // Because each model method passes this to the factory, a factory set with
        // setCustomFactory changes the class of every model made afterwards, and the method
        // classes read their response types from these models.
        return factory.makeProduct(this);
    }

    public MeetsProduct product(int productId) {
        return factory.makeProduct(this, productId);
    }

    public MeetsCollection<MeetsProduct> products() {
        return factory.makeProductCollection(this);
    }



    // Category

    public MeetsCategory category() {
        return factory.makeCategory(this);
    }

    public MeetsCategory category(int categoryId) {
        return factory.makeCategory(this, categoryId);
    }




    // Customer

    public MeetsCustomer customer() {
        return factory.makeCustomer(this);
    }

    public MeetsCustomer customer(int customerId) {
        return factory.makeCustomer(this, customerId);
    }

    public MeetsAddress address() {
        return factory.makeAddress(this);
    }

    public MeetsAddress address(int addressId) {
        return factory.makeAddress(this, addressId);
    }





    // Cart

    public MeetsCart cart() {
        return factory.makeCart(this);
    }

    public MeetsCart cart(int cartId) {
        return factory.makeCart(this, cartId);
    }

    public MeetsCart.Item cartItem() {
        return factory.makeCartItem(this);
    }

    public MeetsCart.Item cartItem(MeetsProduct product) {
        return factory.makeCartItem(this, product);
    }

    public MeetsCart.Payment cartPayment() {
        return factory.makeCartPayment(this);
    }

    public MeetsCart.Shipping cartShipping() {
        return factory.makeCartShipping(this);
    }






    // Stock

    public MeetsStock.ItemList stockItems() {
        return factory.makeStockItemList(this);
    }

    public MeetsStock.ItemList stockItems(int productId) {
        return factory.makeStockItemList(this, productId);
    }

    public MeetsStock.ItemList stockItems(List<Integer> productIds) {
        return factory.makeStockItemList(this, productIds);
    }




    /*
     * Soap id and its atomic setter/getter
     */

    public void setSoapSessionId(String id) {
        // The write lock excludes readers while the id changes. Because the lock is reentrant, a
        // thread that already holds the write lock from getSoapSessionLock can call this.
        soapSessionLock.writeLock().lock();
        try {
            soapSessionId = id;
        } finally {
            soapSessionLock.writeLock().unlock();
        }
    }

    public String getSoapSessionId() {
        soapSessionLock.readLock().lock();
        try {
           return soapSessionId;
        } finally {
            soapSessionLock.readLock().unlock();
        }
    }

    // It only checks that an id is set; nothing here tracks whether the session has expired.
    public boolean soapSessionIsValid() {
        soapSessionLock.readLock().lock();
        try {
            return soapSessionId != null;
        } finally {
            soapSessionLock.readLock().unlock();
        }
    }

    // Lets callers hold the write lock across a check-then-set, such as soapSessionIsValid
    // followed by setSoapSessionId. A thread holding only the read lock must release it first,
    // because ReentrantReadWriteLock cannot upgrade a read lock to a write lock.
    public ReadWriteLock getSoapSessionLock() {
        return soapSessionLock;
    }
}
