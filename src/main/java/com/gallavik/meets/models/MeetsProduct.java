package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;
import com.gallavik.meets.utils.MeetsSerializable;

import java.util.List;
import java.util.Map;

public interface MeetsProduct extends MeetsModel<MeetsProduct> {
	public int getId();

	public MeetsProduct setId(int id);

	/**
	 * "simple" or "configurable".
	 */
	public String getType();

	public String getName();

	public String getSku();

	public String getDescription();

	public double getPrice();

	public MeetsProduct fetch();

	/**
	 * Fetches the attributes, options and configurations of a configurable product.
	 */
	public MeetsProduct fetchConfigurationsData();

	public ConfigurationsData getConfigurationData();

	/**
	 * The configuration chosen for the cart.
	 */
	public Configuration getConfiguration();

	public MeetsProduct setConfiguration(Configuration configuration);

	/**
	 * The price plus the price offsets of the configuration's options.
	 */
	public double getPriceOfConfiguration(Configuration configuration);

	/**
	 * One buyable choice of a configurable product: an option for each attribute, and its stock.
	 */
	public interface Configuration extends MeetsSerializable {
		/**
		 * Attribute id to option id.
		 */
		public Map<Integer, Integer> getAttributeOptionMap();

		public double getStock();
	}

	public interface ConfigurationsData extends MeetsSerializable {
		public List<Configuration> getConfigurations();

		public List<Attribute> getAttributes();

		public Attribute getAttribute(int attributeId);

		public Attribute.Option getOption(int attributeId, int optionId);
	}

	public interface Attribute extends MeetsSerializable {
		public int getId();

		public String getLabel();

		public interface Option extends MeetsSerializable {
			public int getId();

			public String getLabel();

			public double getPriceOffset();

			/**
			 * The offset is a percentage of the product's price.
			 */
			public boolean isPercentageOffset();
		}
	}
}
