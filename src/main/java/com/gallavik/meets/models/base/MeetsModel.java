package com.gallavik.meets.models.base;

import com.gallavik.meets.apimethod.ApiMethodModelHelperInterface;
import com.gallavik.meets.connector.MeetsConnector;
import com.gallavik.meets.utils.MeetsSerializable;

/**
 * A model backed by the server through its connector. The connector is not stored with the model.
 */
public interface MeetsModel<MODEL> extends ApiMethodModelHelperInterface<MODEL>, MeetsSerializable {
	public MeetsConnector getConnector();

	public MODEL setConnector(MeetsConnector connector);
}
