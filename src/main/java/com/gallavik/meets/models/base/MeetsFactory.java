/*
 * Contract for building each model kind for a given connector, so callers never name
 * implementation classes. Most kinds have a plain maker and an overload that takes an id; the
 * stock list also takes a list of ids. The factory is Serializable, so it can be stored along with
 * other data.
 */
package com.gallavik.meets.models.base;

import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.models.MeetsAddress;
import com.gallavik.meets.models.MeetsCart;
import com.gallavik.meets.models.MeetsCategory;
import com.gallavik.meets.models.MeetsCustomer;
import com.gallavik.meets.models.MeetsProduct;
import com.gallavik.meets.models.MeetsStock;

import java.io.Serializable;
import java.util.List;

/**
 * Makes the models of a connector; the id overloads give a model ready to fetch that id.
 */
public interface MeetsFactory extends Serializable {
	public MeetsProduct makeProduct(MeetsConnector connector);

	public MeetsProduct makeProduct(MeetsConnector connector, int productId);

	/**
	 * The collection has no id overload; paging is set on the collection itself.
	 */
	public MeetsCollection<MeetsProduct> makeProductCollection(MeetsConnector connector);

	public MeetsCategory makeCategory(MeetsConnector connector);

	public MeetsCategory makeCategory(MeetsConnector connector, int categoryId);

	public MeetsCustomer makeCustomer(MeetsConnector connector);

	public MeetsCustomer makeCustomer(MeetsConnector connector, int customerId);

	public MeetsAddress makeAddress(MeetsConnector connector);

	public MeetsAddress makeAddress(MeetsConnector connector, int addressId);

	public MeetsCart makeCart(MeetsConnector connector);

	public MeetsCart makeCart(MeetsConnector connector, int cartId);

	/**
	 * Items, payments and shipping also take a connector, although they are MeetsSerializable
	 * rather than MeetsModel.
	 */
	public MeetsCart.Item makeCartItem(MeetsConnector connector);

	public MeetsCart.Item makeCartItem(MeetsConnector connector, MeetsProduct product);

	public MeetsCart.Payment makeCartPayment(MeetsConnector connector);

	public MeetsCart.Shipping makeCartShipping(MeetsConnector connector);

	public MeetsStock.ItemList makeStockItemList(MeetsConnector connector);

	/**
	 * The single-id form gives the same kind of list as the list form with one id.
	 */
	public MeetsStock.ItemList makeStockItemList(MeetsConnector connector, int productId);

	public MeetsStock.ItemList makeStockItemList(MeetsConnector connector, List<Integer> productIds);
}
