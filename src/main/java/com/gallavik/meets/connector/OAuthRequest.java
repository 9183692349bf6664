package com.gallavik.meets.connector;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds the credentials for a token request. Each setter returns this object cast to SUBCLASS so
 * subclasses can chain calls; the cast is unchecked and holds only when SUBCLASS is the class
 * itself.
 */
@SuppressWarnings({"unused", "WeakerAccess", "unchecked"})
public class OAuthRequest<SUBCLASS extends OAuthRequest> {
    private String oAuthUrl;
    private String grantType = "password";
    private String username;
    private String password;

    /**
     * Initialize the OAuthRequest with an oAuthURL
     * @param oAuthUrl The url that this OAuthRequest will reach
     */
    
    public OAuthRequest(String oAuthUrl) {
        this.oAuthUrl = oAuthUrl;
    }

    /**
     * Set the grant type. Defaults to "password".
     *
     * @param grantType The type of grant being requested
     * @return The updated OAuthRequest that can be used to generate the OAuthToken
     */
    
    public SUBCLASS setGrantType(String grantType) {
        this.grantType = grantType;
        return (SUBCLASS) this;
    }

    /**
     * Set the username used to obtain the token
     * @param username The username used to get the token.
     * @return The updated OAuthRequest that can be used to generate the OAuthToken
     */
    
    public SUBCLASS setUsername(String username) {
        this.username = username;
        return (SUBCLASS) this;
    }

    /**
     * Set the password used to obtain the token
     * @param password The password used to get the token.
     * @return The updated OAuthRequest that can be used to generate the OAuthToken
     */
    
    public SUBCLASS setPassword(String password) {
        this.password = password;
        return (SUBCLASS) this;
    }

    
    public String getOAuthUrl() {
        return oAuthUrl;
    }

    
    public String getGrantType() {
        return grantType;
    }

    
    public String getUsername() {
        return username;
    }

    
    public String getPassword() {
        return password;
    }

    
    // Builds a form body such as grant_type=password&username=a%40b&password=x+y. Each value is
    // encoded on its own, so an '&' or '=' inside a password cannot split the params.
    public String generateUrlParams() {
        return "grant_type=" + encode(grantType) + "&username=" + encode(username) + "&password=" + encode(password);
    }

    // form-encodes a param value; null is kept as the text "null"
    private static String encode(String value) {
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM, so this fallback is not reached in practice.
            return value;
        }
    }
}
