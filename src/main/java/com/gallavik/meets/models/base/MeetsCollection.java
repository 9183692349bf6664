package com.gallavik.meets.models.base;

import java.util.Map;

/**
 * A paged list of models. fetch adds the page's models that it does not hold yet.
 */
public interface MeetsCollection<M> extends MeetsModel<MeetsCollection<M>> {
	public MeetsCollection<M> setParams(Map<String, Object> params);

	public MeetsCollection<M> setPage(int page);

	public MeetsCollection<M> setPageSize(int pageSize);

	public MeetsCollection<M> fetch();

	public int getSize();

	public M get(int position);

	public MeetsCollection<M> insert(M model);

	/**
	 * Removes the model with the given id.
	 */
	public MeetsCollection<M> extract(int id);

	public MeetsCollection<M> reset();
}
