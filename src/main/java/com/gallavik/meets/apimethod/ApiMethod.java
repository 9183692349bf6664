/*
 * Base of a server call: holds the connector, the expected answer type (a Class or a Jackson
 * JavaType) and an insertion-ordered parameter map. generateUrl joins the subclass's base url, the
 * endpoint and the URL-encoded parameters, and getCacheKey joins the endpoint with the map's text.
 */
package com.gallavik.meets.apimethod;

import com.fasterxml.jackson.databind.JavaType;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One server call: its endpoint (or operation) is the class's simple name with a lower-case first
 * letter, and its answer is read as the response class or JavaType.
 */
public abstract class ApiMethod<RESULT> {
	protected MeetsConnector connector;
	protected Class<RESULT> responseClass;
	protected JavaType responseJavaType;
	/**
	 * Insertion order is kept, so the query string and the cache key list the parameters in the
	 * order they were added.
	 */
	protected Map<String, Object> params = new LinkedHashMap<String, Object>();

	public ApiMethod(MeetsConnector connector, Class<RESULT> responseClass) {
		this.connector = connector;
		this.responseClass = responseClass;
	}

	public ApiMethod(MeetsConnector connector, JavaType responseJavaType) {
		this.connector = connector;
		this.responseJavaType = responseJavaType;
	}

	protected abstract String getBaseUrl();

	public abstract RESULT loadDataFromNetwork() throws Exception;

	protected String getEndpoint() {
		return StringUtils.toLowerCaseFirst(getClass().getSimpleName());
	}

	/**
	 * Base url, endpoint, and the parameters as the query.
	 */
	protected String generateUrl() {
		StringBuilder url = new StringBuilder(getBaseUrl()).append(getEndpoint());
		// The first parameter is introduced with "?" and each later one with "&", e.g. a=1 then
		// b=x gives "?a=1&b=x".
		String separator = "?";
		try {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(StringUtils.safeValueOf(param.getValue()), "UTF-8"));
				separator = "&";
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only turns the checked
			// exception into an unchecked one.
			throw new RuntimeException(e);
		}
		return url.toString();
	}

	@SuppressWarnings("unchecked")
	public Class<RESULT> getConcreteResponseClass() {
		// With a JavaType its raw class is returned, e.g. a list type gives List.class, not its
		// element class.
		return responseJavaType != null ? (Class<RESULT>) responseJavaType.getRawClass() : responseClass;
	}

	public ApiMethod<RESULT> setParams(Map<String, Object> params) {
		// The given map is copied, so later changes to the caller's map do not reach this method's
		// parameters.
		this.params = new LinkedHashMap<String, Object>(params);
		return this;
	}

	public ApiMethod<RESULT> addParam(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public String getCacheKey() {
		// Map text reads "{k=v, ...}", so the same endpoint and the same parameters in the same
		// order give the same key, while a different order gives a different key.
		return getEndpoint() + params;
	}
}
