/*
 * Groups the stock contracts: ItemList is a model that fetches and holds Items, and an Item is one
 * product's quantity and in-stock flag.
 */
package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.MeetsSerializable;

import java.util.List;

public interface MeetsStock {

	/**
	 * The stock of a list of products.
	 */
	public interface ItemList extends MeetsModel<ItemList> {
		public ItemList fetch();

		public ItemList fetch(int productId);

		public List<Item> getList();
	}

	public interface Item extends MeetsSerializable {
		public int getProductId();

		public double getQuantity();

		public boolean isInStock();
	}
}
