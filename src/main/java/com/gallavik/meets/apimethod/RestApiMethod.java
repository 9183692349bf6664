/*
 * Performs an ApiMethod as an HTTP call with JSON in and out. loadDataFromNetwork first gets an
 * OAuth token through the connector when a request is set up but no token is held yet. It then
 * opens the URL from generateUrl, adds headers and authorization, and hands the response stream to
 * parse, which maps it with Jackson to the expected result type. The connector is shared state,
 * and later calls reuse the token it stores.
 */
package com.gallavik.meets.apimethod;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.connector.OAuthRequest;
import com.gallavik.meets.connector.OAuthToken;
import com.gallavik.meets.utils.MeetsSerializable;
import com.gallavik.meets.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class RestApiMethod<RESULT> extends ApiMethod<RESULT> {

	public RestApiMethod(MeetsConnector connector, Class<RESULT> responseClass) {
		super(connector, responseClass);
	}
	
	public RestApiMethod(MeetsConnector connector, JavaType responseJavaType) {
		super(connector, responseJavaType);
	}
	
	@Override
	protected String getBaseUrl(){
		return connector.getBaseUrl();
	}
	

	/* HTTP SENDERS - RECEIVERS  */
	@Override
	public RESULT loadDataFromNetwork() throws Exception {
		oAuthAuthenticateIfNeeded();
		
		// No request method is set, so HttpURLConnection uses GET; getInputStream throws an
		// IOException on HTTP error statuses, which passes the failure to the caller.
		HttpURLConnection urlConn = (HttpURLConnection) new URL(generateUrl()).openConnection();
		setHeaders(urlConn);
		
		return parse(urlConn.getInputStream());
	}
	
	private void setHeaders(HttpURLConnection urlConn){
		urlConn.setRequestProperty("Accept", "application/json");
		urlConn.setRequestProperty("Content-Type", "application/json");
		
		
		OAuthToken oAuthToken = connector.getOauthToken();
		// An OAuth token takes precedence; Basic credentials are used only when no token is held,
		// and only when both name and password are set.
		if(oAuthToken != null){
			urlConn.setRequestProperty("Authorization", StringUtils.toUpperCaseFirst(oAuthToken.getTokenType()) + " " + oAuthToken.getAccessToken());
		}else{
			String basicAuthName = connector.getBasicAuthName();
			String basicAuthPass = connector.getBasicAuthPass();
			if(basicAuthName != null && basicAuthPass != null){
				// E.g. name "a" and password "b" give "a:b", sent as "Basic YTpi"; getBytes uses
				// the platform default charset.
				byte[] credentials = (basicAuthName + ":" + basicAuthPass).getBytes();
				urlConn.setRequestProperty("Authorization", "Basic " + new String(Base64.encodeBase64(credentials)));
			}
		}
	}
	
	private void oAuthAuthenticateIfNeeded(){
		// A failed OAuth exchange returns null, so the token stays null and the next request tries
		// again.
		if(connector.getOauthToken() == null && connector.getOAuthRequest() != null){
			connector.setOAuthToken(oAuthAuthenticate(connector.getOAuthRequest()));
		}
	}
	
	private OAuthToken oAuthAuthenticate(OAuthRequest oAuthRequest) {
		OAuthToken oAuthToken = null;
		
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(oAuthRequest.getOAuthUrl()).openConnection();
			urlConn.setRequestMethod(HttpMethods.POST.name());
			urlConn.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(urlConn.getOutputStream());
			writer.write(oAuthRequest.generateUrlParams());
			writer.flush();
			
	        ObjectMapper mapper = new ObjectMapper();
	        // Field visibility ANY lets Jackson fill OAuthToken's fields directly, without
	        // setters.
	        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	        oAuthToken = mapper.readValue(urlConn.getInputStream(), OAuthToken.class);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return oAuthToken;
	}
	
	protected RESULT parse(InputStream inputStream) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
        // Applies the annotations of ServerDeserializerOptions to MeetsSerializable as a mix-in,
        // which sets how server JSON is read without changing that class.
        mapper.addMixInAnnotations(MeetsSerializable.class, ServerDeserializerOptions.class);
        // The JavaType, when set, takes precedence over the plain class, so generic results such
        // as lists keep their element type.
        return responseJavaType != null?
        	mapper.<RESULT>readValue(inputStream, responseJavaType) :
        	mapper.readValue(inputStream, responseClass);
	}

}
