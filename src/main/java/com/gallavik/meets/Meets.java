/*
 * Offers one static entry point that holds the connector and the request strategy and forwards
 * every model factory call to that connector. The init overloads all end in the two-argument form,
 * which stores both values. When a base URL is given instead of a connector, guessConnector loads
 * the first known connector class that builds from that URL. When plain arguments are given
 * instead of a strategy, guessRequestStrategy loads the first known strategy class with a public
 * constructor those arguments fit. An init call must come first, because the factories read the
 * static connector.
 */
package com.gallavik.meets;

import com.gallavik.meets.apimethod.ApiMethodModelHelper;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;
import com.gallavik.meets.models.base.MeetsCollection;
import com.gallavik.meets.models.base.MeetsListener;
import com.gallavik.meets.request.MeetsRequestStrategy;

import java.lang.reflect.Constructor;
import java.util.List;

public class Meets {
	/**
	 * Every static accessor below reads this field; it stays null until an init overload runs, so
	 * product(), cart() and the rest need init first.
	 */
	private static MeetsConnector connector;
	private static MeetsRequestStrategy requestStrategy;
	
	/**
	 * Prefix for the guessable class names, so they follow this class's package, e.g.
	 * "com.gallavik.meets.cloud.connector.MeetsCloudConnector".
	 */
	private static final String packageName = Meets.class.getPackage().getName();
	
	/**
	 * Tried in this order; the first class that loads and builds from a String base URL wins, so
	 * the cloud connector comes first when both are present.
	 */
	private static String[] guessableConnectors = new String[]{
		packageName + ".cloud.connector.MeetsCloudConnector",
		packageName + ".magento.connector.MeetsMageConnector",
	};
	
	/**
	 * Tried in order; the first class with a public constructor that the given arguments fit is
	 * used, so the Android strategy comes first wherever its class loads.
	 */
	private static String[] guessableReqStrategies = new String[]{
		packageName + ".android.request.MeetsAndroidRequestStrategy",
		packageName + ".request.MeetsSyncRequestStrategy",
	};
	
	/**
	 * Both connector and strategy are inferred; the varargs go to the request strategy's
	 * constructor, not to the connector's.
	 */
	public static MeetsConnector init(String baseUrl, Object... reqStrategyCtorParams){
		return init(guessConnector(baseUrl), reqStrategyCtorParams);
	}
	
	public static MeetsConnector init(String baseUrl, MeetsRequestStrategy requestStrategy){
		return init(guessConnector(baseUrl), requestStrategy);
	}
	
	public static MeetsConnector init(MeetsConnector connector, Object... reqStrategyCtorParams){
		return init(connector, guessRequestStrategy(reqStrategyCtorParams));
	}
	
	/**
	 * All other overloads end here; it only stores both values, replacing any earlier ones, and
	 * returns the connector.
	 */
	public static MeetsConnector init(MeetsConnector connector, MeetsRequestStrategy requestStrategy){
		Meets.connector = connector;
		Meets.requestStrategy = requestStrategy;
		return connector;
	}
	
	public static MeetsConnector getConnector(){
		return connector;
	}
	
	public static MeetsRequestStrategy getRequestStrategy(){
		return requestStrategy;
	}
	
	
	/**
	 * Any failure (class missing, no public String constructor, or a constructor that throws)
	 * moves on to the next name; the exception is thrown only after all names fail.
	 */
	private static MeetsConnector guessConnector(String baseUrl) {
		for(String className: guessableConnectors){
			try {
				Class<?> connectorClass = Class.forName(className);
				return (MeetsConnector) connectorClass.getConstructor(String.class).newInstance(baseUrl);
			} catch (Exception e) {
				continue;
			} 
		}
		
		throw new RuntimeException("Cannot infer the connector for Meets. Try to use \"Meets.init(MeetsConnector connector, MeetsRequestStrategy requestStrategy)\" initializers");
	}

	/**
	 * Picks a constructor by comparing parameter types with the runtime classes of the arguments,
	 * so every argument must be non-null.
	 */
	private static MeetsRequestStrategy guessRequestStrategy(Object... reqStrategyCtorParams){
		Class<?>[] reqStrategyCtorParamsClasses = new Class<?>[reqStrategyCtorParams.length];
		if (reqStrategyCtorParams.length > 0) {
			for (int i = 0; i < reqStrategyCtorParams.length; i++) {
				reqStrategyCtorParamsClasses[i] = reqStrategyCtorParams[i].getClass();
			}
		}

		
		for(String className: guessableReqStrategies){
			try {
				Class<?> reqStrategyClass = Class.forName(className);
				Constructor<?> validCtor = null;
				// A constructor matches when each of its parameters has an argument of an
				// assignable class at the same position, e.g. (Application) matches a single
				// Application argument; a newInstance failure lands in the catch and moves on to
				// the next class.
				for (Constructor<?> ctor : reqStrategyClass.getConstructors()) {
					Class<?> ctorParams[] = ctor.getParameterTypes();
					validCtor = ctor;
					for (int i = 0; i < ctorParams.length; i++) {
						if (!(i < reqStrategyCtorParamsClasses.length && ctorParams[i].isAssignableFrom(reqStrategyCtorParamsClasses[i])) ) {
							validCtor = null;
							break;
						}
					}
					if(validCtor != null) break;
				}
				if(validCtor != null) return (MeetsRequestStrategy) validCtor.newInstance(reqStrategyCtorParams);
			} catch (Exception e) {
				continue;
			} 
		}
		
		throw new RuntimeException("Cannot infer the request strategy for Meets. Try to use \"Meets.init(MeetsConnector connector)\" or \"Meets.init(MeetsConnector connector, MeetsRequestStrategy requestStrategy)\" initializers");
	}


	/**
	 * Delegates to ApiMethodModelHelper; Meets keeps no copy of the listener.
	 */
	public static void setGlobalListener(MeetsListener listener){
		ApiMethodModelHelper.setGlobalListener(listener);
	}
	
	
	/**
	 * These factories forward to the current connector, so they reflect whichever init ran last.
	 */
	public static MeetsProduct product(){
		return connector.product();
	}
	
	public static MeetsProduct product(int id){
		return connector.product(id);
	}
	
	public static MeetsCollection<MeetsProduct> products(){
		return connector.products();
	}
	
	
	public static MeetsCategory category(){
		return connector.category();
	}
	
	public static MeetsCategory category(int id){
		return connector.category(id);
	}
	
	
	public static MeetsCustomer customer(){
		return connector.customer();
	}
	
	public static MeetsCustomer customer(int id){
		return connector.customer(id);
	}
	
	
	public static MeetsAddress address(){
		return connector.address();
	}
	
	public static MeetsAddress address(int id){
		return connector.address(id);
	}
	
	
	public static MeetsCart cart(){
		return connector.cart();
	}
	
	public static MeetsCart cart(int id){
		return connector.cart(id);
	}
	
	public static MeetsCart.Item cartItem(){
		return connector.cartItem();
	}
	
	public static MeetsCart.Item cartItem(MeetsProduct product){
		return connector.cartItem(product);
	}
	
	public static MeetsCart.Payment cartPayment(){
		return connector.cartPayment();
	}
	
	public static MeetsCart.Shipping cartShipping(){
		return connector.cartShipping();
	}
		
	
	public static MeetsStock.ItemList stockItems(){
		return connector.stockItems();
	}
	
	public static MeetsStock.ItemList stockItems(int id){
		return connector.stockItems(id);
	}
	
	public static MeetsStock.ItemList stockItems(List<Integer> ids){
		return connector.stockItems(ids);
	}
}
