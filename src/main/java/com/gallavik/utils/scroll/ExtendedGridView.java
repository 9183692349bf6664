/*
 * A GridView that reports changes of its own scroll offset to one optional listener, on top of the
 * normal GridView behavior.
 */
package com.gallavik.utils.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExtendedGridView extends GridView implements ExtendedScroll {

	private ScrollListener scrollListener;

	public ExtendedGridView(Context context) {
		super(context);
	}

	public ExtendedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnExtendedScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The superclass runs first; with no listener set the call ends there, and setting a new
		// listener replaces the old one.
		if (scrollListener != null)
			scrollListener.onScroll(l, t, oldl, oldt);
	}
}
