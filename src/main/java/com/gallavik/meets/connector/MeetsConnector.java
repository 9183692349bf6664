package com.gallavik.meets.connector;

import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsFactory;
import com.gallavik.meets.utils.MeetsSerializable;

import java.util.List;
import java.util.Map;

/**
 * This interface should be implemented by every connector subclass.
 *
 * A connector holds the settings needed to reach a backend and creates the models through its factory.
 *
 * @param <SUBCLASS> The class implementing MeetsConnector. The setters return this type so that
 * calls can be chained on the concrete connector.
 * For instance:
 * public class MeetsMageConnector<CONNECTOR extends MeetsMageConnector> implements MeetsConnector<CONNECTOR> { .... }
*/
@SuppressWarnings({"SameReturnValue", "unused", "WeakerAccess"})
public interface MeetsConnector<SUBCLASS extends MeetsConnector> extends MeetsSerializable {
    /**
     * Retrieves the factory instance with which the connector can generate models. This is
     * needed because models are often instantiated in the response parsing process, in which
     * the newly generated instance needs also to consider connector parameters like auth or baseUrl
     * @return The factory instance to generate models
     */
    MeetsFactory getFactoryInstance();

    /**
     * The connector's base url for generating http requests
     * @return The base url that should appear before any endpoint
     */
    String getBaseUrl();

    /**
     * Adds connector specific params to a request
     * Some connectors (i.e. magento) need specific request parameters to be sent to the api
     * so they can build different responses depending on the parameter values
     * @param params The params map to add the params to
     */
    void addRequestParams(Map<String, Object> params);

    /**
     * If the connector supports basic auth, this method should return the user name
     * @return The username for basic auth, or null if not supported
     */
    String getBasicAuthName();

    /**
     * if the connector supports basic auth, this method should return the password
     * @return The password for basic auth, or null if not supported
     */
    String getBasicAuthPass();

    /**
     * If the connector supports OAuth and has an active request set up, access it using this method
     * @return The OAuth request if any is set up, otherwise null
     */
    OAuthRequest getOAuthRequest();

    /**
     * If the connector supports OAuth and has a token in a existing session, get it trough this method
     * @return The OAuth token if any is set up
     */
    OAuthToken getOauthToken();

    /**
     * Replaces the default factory for generating models with a custom implementation
     * @param customFactory The custom factory that implements custom models
     * @return Self reference
     */
    SUBCLASS setCustomFactory(MeetsFactory customFactory);

    /**
     * Sets the base url for when we want to create requests
     * @param baseUrl The base url of the backend
     * @return Self reference
     */
    SUBCLASS setBaseUrl(String baseUrl);

    /**
     * Sets basic authentication params if the connector supports it.
     * @param basicAuthName The username to use with the auth headers
     * @param basicAuthPass The password to use with the auth headers
     * @return Self reference
     */
    SUBCLASS setBasicAuth(String basicAuthName, String basicAuthPass);

    /**
     * If the connector can use oauth connections, set a token trough this function
     * @param oAutToken The token to be used in api requests
     * @return Self reference
     */
    SUBCLASS setOAuthToken(OAuthToken oAutToken);

    /**
     * Sets an oauth request to obtain a token
     * @param oAuthRequest The request used to obtain a new auth token
     * @return Self reference
     */
    SUBCLASS setOAuthRequest(OAuthRequest oAuthRequest);




    /**
     * Get an empty product model with this connector set.
     * @return An empty product model with this connector set.
     */
    MeetsProduct product();

    /**
     * Get a product model with this connector set and assigned the server's id passed as parameter.
     * @param productId The server's product id that this instance should reflect in the server's backend
     * @return A model with this connector, the id set and ready to request the server for product data
     */
    MeetsProduct product(int productId);

    /**
     * Get an empty product collection model with this connector set.
     * @return An empty product collection model with this connector set.
     */
    MeetsCollection<MeetsProduct> products();

    /**
     * Same as product method
     * @see #product()
     * @return An empty category model with this connector set.
     */
    MeetsCategory category();

    /**
     * Same family as product method
     * @see #product(int)
     * @param categoryId The server's category id that this instance should reflect in the server's backend
     * @return A model with this connector, the id set and ready to request the server for category data
     */
    MeetsCategory category(int categoryId);

    /**
     * Same as product method
     * @see #product()
     * @return An empty customer model with this connector set.
     */
    MeetsCustomer customer();

    /**
     * Same family as product method
     * @see #product(int)
     * @param customerId The server's customer id that this instance should reflect in the server's backend
     * @return A model with this connector, the id set and ready to request the server for customer data
     */
    MeetsCustomer customer(int customerId);

    /**
     * Same as product method
     * @see #product()
     * @return An empty address model with this connector set.
     */
    MeetsAddress address();

    /**
     * Same family as product method
     * @see #product(int)
     * @param addressId The server's address id that this instance should reflect in the server's backend
     * @return A model with this connector, the id set and ready to request the server for address data
     */
    MeetsAddress address(int addressId);

    /**
     * Same as product method
     * @see #product()
     * @return An empty cart model with this connector set.
     */
    MeetsCart cart();

    /**
     * Same family as product method
     * @see #product(int)
     * @param cartId The server's cart id that this instance should reflect in the server's backend
     * @return A model with this connector, the id set and ready to request the server for cart data
     */
    MeetsCart cart(int cartId);

    /**
     * Same as product method
     * @see #product()
     * @return An empty stock item model with this connector set.
     */
    MeetsStock.ItemList stockItems();

    /**
     * Same family as product method
     * @see #product(int)
     * @param productId The server's product id that this instance should reflect in the server's backend
     * @return A stock item model with this connector and the id set, ready to request the server for the data
     */
    MeetsStock.ItemList stockItems(int productId);

    /**
     * Variation from product method: you can pass a bunch of ids to use in the query
     * @see #product(int)
     * @param productIds A list of the server's product ids to be expected to be included in the response
     * @return A stock item model with this connector ready to query for collection the data
     */
    MeetsStock.ItemList stockItems(List<Integer> productIds);


    /**
     * Same as the others
     * @see #product(int)
     * @return A cart item model with this connector ready to serve
     */
    MeetsCart.Item cartItem();

    /**
     * Same as the others
     * @see #product(int)
     * @param product A product model instance to get the id from
     * @return A cart item model with this connector ready to serve
     */
    MeetsCart.Item cartItem(MeetsProduct product);

    /**
     * Same family as the others
     * @see #product(int)
     * @return cart payment model with this connector ready to serve
     */
    MeetsCart.Payment cartPayment();

    /**
     * Same family as the others
     * @see #cartPayment()
     * @return cart shipping model with this connector ready to serve
     */
    MeetsCart.Shipping cartShipping();
}
