/*
 * Callback contract for views that report scroll position changes to a listener.
 */
package com.gallavik.utils.scroll;

public interface ExtendedScroll {

	public interface ScrollListener {

		public void onScroll(int l, int t, int oldl, int oldt);
	}

	public void setOnExtendedScrollListener(ScrollListener scrolLiestenerToSet);
}
