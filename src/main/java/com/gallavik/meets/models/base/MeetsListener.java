package com.gallavik.meets.models.base;

/**
 * Told when a model's requests end: onDone or onFail, then onAlways.
 */
public interface MeetsListener<M> {
	public void onDone(M model);

	public void onFail(M model, Exception e);

	public void onAlways(M model, Exception e);

	public class Empty<M> implements MeetsListener<M> {
		@Override
		public void onDone(M model) {
		}

		@Override
		public void onFail(M model, Exception e) {
		}

		@Override
		public void onAlways(M model, Exception e) {
		}
	}

	/**
	 * Also told when a collection it waits on (contextually) is reset or gains or loses an item.
	 */
	public interface Collection<C, M> extends MeetsListener<C> {
		public void onReset(C collection);

		public void onPush(C collection, M model);

		public void onExtract(C collection, M model);

		public class Empty<C, M> extends MeetsListener.Empty<C> implements Collection<C, M> {
			@Override
			public void onReset(C collection) {
			}

			@Override
			public void onPush(C collection, M model) {
			}

			@Override
			public void onExtract(C collection, M model) {
			}
		}
	}
}
