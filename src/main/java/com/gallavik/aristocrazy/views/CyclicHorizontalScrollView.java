package com.gallavik.aristocrazy.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.gallavik.utils.NumberUtils;
import com.gallavik.utils.scroll.ExtendedScroll;

import java.util.Timer;
import java.util.TimerTask;

public class CyclicHorizontalScrollView extends HorizontalScrollView implements ExtendedScroll
{
	/**
	 * Tick length in milliseconds. Each tick moves velocity * 16 / 1000 px, so the velocity is in
	 * pixels per second.
	 */
	private final int timerPeriod= 16;
	private ScrollListener scrollListener;
	private int itemsContainerId = 0;
	private Timer scrollTimer;
	/**
	 * The magnitude 5 is the velocity lost per millisecond. Its sign is reset on every start.
	 * Example: initial velocity 1000 stops after 200 ms, about 13 ticks.
	 */
	private int deceleration=-5, timePassed=0;
	
	public CyclicHorizontalScrollView(Context context)
	{
		super(context);
		init();
	}
	
	public CyclicHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public CyclicHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setOnExtendedScrollListener(ScrollListener scrollListener)
	{
		this.scrollListener= scrollListener;
	}

	/*
	 * Scrolling methods.
	 * overScrollBy(..) modifies scrolling as we desire.
	 */
	public void scrollBy (int dx, int dy)
    {
		// Routed through overScrollBy so that programmatic scrolls also wrap cyclically.
		overScrollBy(dx, dy, getScrollX(), getScrollY(), getMaxScrollX(), getHeight(), 0, 0, false);
    }
	
	public void scrollTo (int x, int y)
    {
		int scrollX = getScrollX();
		overScrollBy(x - scrollX, y, scrollX, getScrollY(), getMaxScrollX(), getHeight(), 0, 0, false);
    }
	
	@Override
	public void fling (int velocityX)
	{
		//Half of the fling velocity is used as the initial auto scroll velocity
		startAutoScrolling(velocityX / 2);
	}
	
	public void startAutoScrolling(final int initialVelocity)
	{
		// A new start replaces any running auto scroll, so only one timer drives the view.
		if(scrollTimer != null)
		{
			scrollTimer.cancel();
			scrollTimer=null;
		}
		
		final Timer timer = scrollTimer= new Timer();
		timePassed = 0;
		
		// The deceleration gets the opposite sign of the initial velocity, so velocity always
		// moves toward zero. An initial velocity of 0 stops on the first tick.
		if(initialVelocity < 0)
			deceleration = Math.abs(deceleration);
		else
			deceleration = -Math.abs(deceleration);
		
		scrollTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				((Activity) getContext()).runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						// A tick still queued from a replaced timer is dropped.
						if (timer != scrollTimer)
							return;
						// Calculating the new velocity
						int velocity = deceleration * timePassed + initialVelocity;
						
						// Stops once velocity reaches or crosses zero, whichever the direction.
						if ((deceleration<0 && velocity <= 0) || (deceleration>0 && velocity >= 0)) 
						{
							scrollTimer.cancel();
						} 
						else
						{
							// Calculating the new space and scrolling
							int newSpace= velocity * timerPeriod / 1000;
							overScrollBy(newSpace, 0, getScrollX(), getScrollY(), getMaxScrollX(), getHeight(), 0, 0, false);
							timePassed += timerPeriod;
						}
					}
				});
			}
		}, 0, timerPeriod);
	}
	
	/**
	 * Use this method to modify the scrolling behavior.
	 * The new scrolling will be cyclic, this is, when the scroll comes to an end the scroll will continue from the beginning and vice versa.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
	{
		// A range of 0 means the content is no wider than the view. Then no reordering happens and
		// the listener is not called.
		if (scrollRangeX > 0)
		{
			int futurePos = scrollX + deltaX;
			
			/*
			 * if the scroll has reach its end, move the first views to the end of the items container.
			 * The amount of pixels moved must be correct in order to not dephase the total horizontal scroll range during the scroll process.
			 */
			if(futurePos >= scrollRangeX)
				scrollX += insertFirstItemsFrom(futurePos);
			else
				/*
				 * if the scroll has reach its beginning, move the last views to the beginning of the items container.
				 * The amount of pixels moved must be correct in order to not dephase the total horizontal scroll range during the scroll process.
				 */
				if(futurePos < 0)
					scrollX += insertLastItemsFrom(futurePos);
			
			//Invoking listener
			if(scrollListener != null)
				scrollListener.onScroll(NumberUtils.mod(futurePos, scrollRangeX), 0, scrollX, 0);
		}
		
		
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}
	
	private int insertFirstItemsFrom(int scrollLeft)
	{
		ViewGroup itemsContainer = getItemsContainer();
		int xCoor = 0;
		int childCount = itemsContainer.getChildCount();
		View child = null;
		int childWidth = 0;
		
		// Bounded by childCount, so each child moves at most once per call.
		for(int i = 0; i < childCount; i++)
		{
			// Always index 0, because each removal brings the next child to the front.
			child = itemsContainer.getChildAt(0);					
			childWidth = getTotalWidth(child);
			if(child.getLeft() + childWidth >= scrollLeft) break;
			
			itemsContainer.removeViewAt(0);
			itemsContainer.addView(child);	
			// Example: a 100 px child with 10 px side margins gives -120.
			xCoor -= childWidth;
		}
		
		return xCoor;
	}
	
	private int insertLastItemsFrom(int scrollLeft)
	{
		ViewGroup itemsContainer = getItemsContainer();
		int xCoor = 0;
		// Right edge of the viewport at the new position. Only children starting beyond it are
		// moved to the front.
		int rightViewX = scrollLeft + getWidth();
		int childCount = itemsContainer.getChildCount();
		View child = null;
		int childWidth = 0;
		int lastChildIndex = childCount-1;
		
		for(int i = 0; i < childCount; i++)
		{
			child = itemsContainer.getChildAt(lastChildIndex);
			childWidth = getTotalWidth(child);
			if(child.getLeft() <= rightViewX) break;
			
			itemsContainer.removeViewAt(lastChildIndex);
			itemsContainer.addView(child, 0);
			xCoor += childWidth;
		}
		
		return xCoor;
	}
	
	/**
	 * Width plus horizontal margins when the params are MarginLayoutParams, otherwise the plain
	 * width.
	 */
	private int getTotalWidth(View v)
	{
		MarginLayoutParams mlp;
		int res = v.getWidth();
		
		try
		{
			mlp = (MarginLayoutParams) v.getLayoutParams();
			res += mlp.leftMargin + mlp.rightMargin;
		}
		catch(ClassCastException e)
		{
			//Not margin layout params
		}
		
		return res;
	}
	
	/**
	 * An id of 0 or below selects the first child. Either way the view must be a ViewGroup.
	 */
	private ViewGroup getItemsContainer()
	{
		//The view with itemsContainerId if set, otherwise the first child
		return itemsContainerId > 0 ? (ViewGroup) findViewById(itemsContainerId) : (ViewGroup) getChildAt(0);
	}
	
	private int getMaxScrollX()
	{
		return Math.max(0, getItemsContainer().getWidth() - getWidth());
	}
	
	/**
	 * Sets the id of the view group which contains the items to be shown as the items container.
	 * If it is not set, the scroll view will consider the view returned by getChildAt(0) as to be the items container
	 * @param itemsContainerId The id of the view group to be used as the items container.
	 */
	public CyclicHorizontalScrollView setItemsContainerId(int itemsContainerId)
	{
		this.itemsContainerId = itemsContainerId;
		
		return this;
	}
	
	public CyclicHorizontalScrollView centerAtChild(int childId)
	{
		ViewGroup itemsContainer = getItemsContainer();
		View child = null, targetChild = null;
		int itemsCount = itemsContainer.getChildCount();
		
		for(int i = 0; i < itemsCount; i++)
		{
			child = itemsContainer.getChildAt(i);
			// Children without an id never match, even if childId equals NO_ID.
			if(child.getId() != View.NO_ID && child.getId() == childId)
			{
				targetChild = child;
				break;
			}
		}
		
		if(targetChild != null)
			scrollTo(targetChild.getLeft() + getTotalWidth(targetChild) / 2 - getWidth() / 2, 0);
		
		return this;
	}

}
