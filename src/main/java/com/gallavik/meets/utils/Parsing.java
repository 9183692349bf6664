package com.gallavik.meets.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.gallavik.meets.apimethod.ServerDeserializerOptions;

import java.util.List;
import java.util.Map;

public class Parsing {

	public static JavaType listType(Class<?> elementClass) {
		return TypeFactory.defaultInstance().constructCollectionType(List.class, elementClass);
	}

	public static JavaType mapType(Class<?> keyClass, Class<?> valueClass) {
		return TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass);
	}

	/**
	 * The mapper for server data: no class names, and null fields left out when a model is turned
	 * into request parameters.
	 */
	public static ObjectMapper serverMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.addMixIn(MeetsSerializable.class, ServerDeserializerOptions.class);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		return mapper;
	}

	/**
	 * Magento sends booleans as "1"/"0" or "true"/"false".
	 */
	public static boolean isTrue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
