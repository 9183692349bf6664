/*
 * Category model contract: an id, a name and fetch, with setId returning the category for
 * chaining.
 */
package com.gallavik.meets.models;

import com.gallavik.meets.models.base.MeetsModel;

public interface MeetsCategory extends MeetsModel<MeetsCategory> {
	public int getId();

	public MeetsCategory setId(int id);

	public String getName();

	public MeetsCategory fetch();
}
