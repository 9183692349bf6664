package com.gallavik.meets.connector;

/**
 * Field names are the snake_case keys of an OAuth 2 token response. Setters return this object
 * cast to SUBCLASS so calls can be chained.
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class OAuthToken<SUBCLASS extends OAuthToken> {
    private String access_token;
    private String token_type = "bearer";
    // Relative lifetime in seconds, not a point in time; it stays 0 until set.
    private int expires_in;
    private String refresh_token;

    /**
     * Empty constructor used when deserializing; token_type keeps its default value.
     */
    OAuthToken() {}

    /**
     * Initialize the OAuthToken with the access token to reach the api
     * @param accessToken The access token, as a String, to reach the api
     */
    
    public OAuthToken(String accessToken, String tokenType, int expiresIn, String refreshToken) {
        // Every field is overwritten, so a null tokenType replaces the "bearer" default.
        access_token = accessToken;
        token_type = tokenType;
        expires_in = expiresIn;
        refresh_token = refreshToken;
    }


    /**
     * The token that should be used to request the app api
     * @return A String containing the access token
     */
    
    public String getAccessToken() {
        return access_token;
    }

    /**
     * The type of token used, as Bearer, that should be used in the request headers
     * @return  The token type, it is mostly going to be "Bearer"
     */
    
    public String getTokenType() {
        return token_type;
    }

    /**
     * The amount of seconds this token is going to be valid, after this it would expire
     * @return Time in seconds that the token should be valid
     */
    
    public int getExpiresIn() {
        return expires_in;
    }

    /**
     * The refresh token is used to renew the access token once it expires
     * @return The refresh token to be used to renew the session
     */
    public String getRefreshToken() {
        return refresh_token;
    }

    
    public SUBCLASS setAccessToken(String accessToken) {
        this.access_token = accessToken;
        return (SUBCLASS) this;
    }

    
    public SUBCLASS setTokenType(String tokenType) {
        this.token_type = tokenType;
        return (SUBCLASS) this;
    }

    
    public SUBCLASS setExpiresIn(int expires_in) {
        this.expires_in = expires_in;
        return (SUBCLASS) this;
    }

    
    public SUBCLASS setRefreshToken(String refreshToken) {
        this.refresh_token = refreshToken;
        return (SUBCLASS) this;
    }
}
