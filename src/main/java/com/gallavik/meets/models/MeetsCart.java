/*
 * Cart model contract: the id, items and totals, plus chained calls that add and remove items,
 * attach a customer, addresses, shipping and payment, and place the order. Each such call returns
 * the cart. Item, Payment and Shipping are the serializable parts of a cart; of these only Payment
 * has setters.
 */
package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.MeetsSerializable;

import java.util.List;

/**
 * A server cart (quote). Its requests run one after the other, as each needs the cart id.
 */
public interface MeetsCart extends MeetsModel<MeetsCart> {
	public int getId();

	public MeetsCart setId(int id);

	/**
	 * Starts a new, empty cart.
	 */
	public MeetsCart create();

	public MeetsCart fetch(int cartId);

	public List<Item> getItems();

	/**
	 * Quantities are doubles here and in Item, not ints.
	 */
	public double getItemsTotalQuantity();

	public double getSubtotal();

	public double getTotal();

	public MeetsCart addItem(MeetsProduct product, double quantity);

	public MeetsCart removeItem(Item item);

	public MeetsCart attachCustomer(MeetsCustomer customer);

	public MeetsCart attachCustomerAsGuest(MeetsCustomer customer);

	public MeetsCart attachAddresses(MeetsAddress billingAddress, MeetsAddress shippingAddress);

	public MeetsCart fetchShippingMethods();

	public List<Shipping> getShippingMethods();

	public MeetsCart attachShippingMethod(Shipping shipping);

	public Shipping getAttachedShippingMethod();

	public MeetsCart attachPaymentMethod(Payment payment);

	public MeetsCart order();

	/**
	 * Unlike the int cart id, the order id is a String.
	 */
	public String getOrderId();

	public interface Item extends MeetsSerializable {
		public int getProductId();

		/**
		 * 0 for a top-level line; a configurable's chosen child names its parent line.
		 */
		public int getParentItemId();

		public String getName();

		public double getQuantity();

		public double getPrice();

		public MeetsProduct getRelatedProduct();

		/**
		 * The configuration chosen for a configurable product, as in MeetsProduct.
		 */
		public MeetsProduct.Configuration getConfiguration();
	}

	public interface Payment extends MeetsSerializable {
		public String getCode();

		public Payment setCode(String code);

		public String getPaymentToken();

		public Payment setPaymentToken(String paymentToken);
	}

	/**
	 * Read-only: a code, a title and a price, with no setters.
	 */
	public interface Shipping extends MeetsSerializable {
		public String getCode();

		public String getTitle();

		public double getPrice();
	}
}
