package com.gallavik.aristocrazy.config;

import android.content.Context;
import android.content.res.Resources;

import com.gallavik.utils.ResourcesUtils;

/**
 * Static configuration values, filled at runtime from the resources for the selected country and environment.
 */
public class Config {

	public static String baseUrl, restProxyBaseUrl, paymentPublicKey;
	@ResourcesUtils.DontFill
	public static String country_code;
	public static String country_name;
	public static String categories_precache_key;
	@ResourcesUtils.DontFill
	public static int categories_precache_file_id;
	@ResourcesUtils.DontFill
	public static int provinces_file_id;
	public static String soapApiUser;
	public static String soapApiPass;
	public static Integer storeId;
	public static Integer websiteId;
	public static Integer collectionCategoryId;

	/**
	 * Lower-cases the ISO code first because every resource prefix is built from it. Fields marked
	 * DontFill are set by hand below.
	 */
	public static void initFor(Context c, String environmentSuffix, String countryISO2) {
		//iterate through all the static properties and fill values
		countryISO2 = countryISO2.toLowerCase();
		ResourcesUtils.fillStatic(c, Config.class, countryISO2 + "_" + environmentSuffix, countryISO2, environmentSuffix, "");

		//fill special static raw resource fields
		final String pName = c.getPackageName();
		final Resources r = c.getResources();

		// getIdentifier returns 0 when no raw resource has that name. For example, a missing
		// "es_categories_precache" leaves this field at 0.
		categories_precache_file_id = r.getIdentifier(countryISO2 + "_categories_precache", "raw", pName);
		provinces_file_id = r.getIdentifier(countryISO2 + "_provinces", "raw", pName);

		// The code is stored in upper case even though lookups used lower case, e.g. "es" becomes
		// "ES".
		country_code = countryISO2.toUpperCase();
	}
}
