package com.gallavik.aristocrazy.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gallavik.meets.Meets;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.utils.ObscuredSharedPreferences;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes the customer and wishlist data from storage.
 */
public class LocalData {
	public static final String FILE_LOCAL_DATA = "FILE_LOCAL_DATA";
	//Serialization keys
	public static final String KEY_CUSTOMER = "KEY_CUSTOMER";
	public static final String KEY_WISHLIST = "KEY_WISHLIST";


	/**
	 * Never returns null. When nothing is stored, or the stored JSON can't be read, a new
	 * Meets.customer() is used. The connector is set on both loaded and new customers.
	 */
	public static MeetsCustomer loadCustomer(Context context) {
		MeetsCustomer result = load(context, KEY_CUSTOMER, MeetsCustomer.class);
		//If nothing could be loaded, create a new one
		//never will be null! prevent null pointers exceptions
		if (result == null) result = Meets.customer();
		//Add current instance of connector
		result.setConnector(Meets.getConnector());

		return result;
	}

	public static void saveCustomerData(final Context context, @Nullable final MeetsCustomer inCustomer) {
		save(context, KEY_CUSTOMER, inCustomer);
	}

	/**
	 * Like loadCustomer, this falls back to Meets.products() so callers never get null.
	 */
	public static MeetsCollection<MeetsProduct> loadWishlist(Context context) {
		MeetsCollection<MeetsProduct> result = load(context, KEY_WISHLIST, MeetsCollection.class);
		//If nothing could be loaded, create a new one
		//never will be null! prevent null pointers exceptions
		if (result == null){
			result = Meets.products();
		}

		return result;
	}

	public static void saveWishlist(final Context context, @Nullable final MeetsCollection<MeetsProduct> products) {
		save(context, KEY_WISHLIST, products);
	}

	/**
	 * Returns null when the key is absent or the JSON can't be read. Parse errors are only
	 * printed.
	 */
	private static <T> T load(Context context, String key, Class<T> tClass) {

		T result = null;
		// Must use the same file name and wrapper as save, or stored values won't be found.
		SharedPreferences settings = new ObscuredSharedPreferences(context, context.getSharedPreferences(FILE_LOCAL_DATA, Context.MODE_PRIVATE));

		String inData = settings.getString(key, null);

		if (inData != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				result = mapper.readValue(inData, tClass);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * A null model removes the key, so the next load returns a fresh default. If serialization
	 * fails, commit is never reached and the stored value stays unchanged.
	 */
	private static void save(final Context context, String key, @Nullable Object inDataModel) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = new ObscuredSharedPreferences(context, context.getSharedPreferences(FILE_LOCAL_DATA, Context.MODE_PRIVATE));
		SharedPreferences.Editor editor = settings.edit();

		try {
			if (inDataModel == null) {
				editor.remove(key);
			} else {
				ObjectMapper mapper = new ObjectMapper();
				String stringData = mapper.writeValueAsString(inDataModel);

				// Set the preference for the data
				editor.putString(key, stringData);
			}

			// commit() writes synchronously on the calling thread.
			editor.commit();

		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
}
