/*
 * A FrameLayout that inflates loading_or_empty_content into itself and then switches between a
 * spinning-wheel loading image and an empty-state text. Both constructors run init, which reads
 * the screen density, sets a white background, looks up the child views, applies the medium
 * loading size and starts in the loading state. Each setter returns this so calls can be chained.
 * The public static size tables feed the ContentSize overloads, so changing them affects later
 * calls on every instance.
 */
package com.gallavik.aristocrazy.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;

public class LoadingOrEmptyView extends FrameLayout
{
	public enum ContentSize {BIG, MEDIUM, SMALL};
	
	/**
	 * Values are in dp; for example, MEDIUM 48 at density 2 gives 96 px.
	 */
	public static int smallProgressBarSize = 32, mediumProgressBarSize=48, bigProgressBarSize=76;
	public static int smallTextSize = 12, mediumTextSize=14, bigTextSize=18;
	
	private TextView emptyView;
	private FrameLayout emptyViewContainer;
	private ImageView loadingView;
	private float pixelDensity = 1f;

	private ImageView bgImageView;
	
	public LoadingOrEmptyView(Context context)
	{
		super(context);
		init();
	}
	
	public LoadingOrEmptyView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		init();
	}
	
	private void init()
	{
		// Density must be read before setLoadingBarSize runs below, or the default 1 would be
		// used.
		pixelDensity = getResources().getDisplayMetrics().density;
		setBackgroundResource(android.R.color.white);
		
		inflate(getContext(), R.layout.loading_or_empty_content, this);
		emptyView = (TextView) findViewById(R.id.emtyView);
		emptyViewContainer = (FrameLayout) findViewById(R.id.emptyContainer);
		bgImageView = (ImageView) findViewById(R.id.backgroundImageView);
		loadingView = (ImageView) findViewById(R.id.loadingView);
		loadingView.setImageDrawable(new AristoSpinningWheel(getContext()));
		// This must come after loadingView is found, since the size setter reads its layout params
		// and casts them to FrameLayout params.
		setLoadingBarSize(ContentSize.MEDIUM);
		
		showLoading();
	}
	
	public LoadingOrEmptyView setLoadingBarSize(int sizeInDP)
	{
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)loadingView.getLayoutParams();
    // The int cast truncates: 32 dp at density 1.33 gives 42.56, stored as 42 px.
    layoutParams.width = (int) (sizeInDP * pixelDensity);
    layoutParams.height = (int) (sizeInDP * pixelDensity);
    loadingView.setLayoutParams(layoutParams);
    
    return this;
	}
	
	public LoadingOrEmptyView setLoadingBarSize(final ContentSize size)
	{
		switch(size)
		{
			case BIG: setLoadingBarSize(bigProgressBarSize); break;
			case MEDIUM: setLoadingBarSize(mediumProgressBarSize); break;
			case SMALL: setLoadingBarSize(smallProgressBarSize); break;
		}
		
		return this;
	}
	
	public LoadingOrEmptyView setEmptyText(int stringResId)
	{
		emptyView.setText(stringResId);
		
		return this;
	}
	
	public LoadingOrEmptyView setEmptyViewContainer(int layoutId)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attaches to the container, so repeated calls add more children rather than replacing earlier
    // ones.
    inflater.inflate(layoutId, emptyViewContainer, true);
		
		return this;
	}
	
	public LoadingOrEmptyView setEmptyTextSize(int sizeInSP)
	{
		// The int is widened to float and read as sp by TextView.
		emptyView.setTextSize(sizeInSP);
		
		return this;
	}
	
	public LoadingOrEmptyView setEmptyTextSize(final int unit, final float size)
	{
		emptyView.setTextSize(unit, size);
		
		return this;
	}
	
	public LoadingOrEmptyView setEmptyTextSize(final ContentSize size)
	{
		switch(size)
		{
			case BIG: setEmptyTextSize(bigTextSize); break;
			case MEDIUM: setEmptyTextSize(mediumTextSize); break;
			case SMALL: setEmptyTextSize(smallTextSize); break;
		}
		
		return this;
	}
	
	public LoadingOrEmptyView showLoading()
	{
		// GONE removes the hidden view from layout; the background image is left as it is.
		emptyView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
		
		return this;
	}
	
	public LoadingOrEmptyView showEmpty()
	{
		loadingView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		
		return this;
	}

	public ImageView getBgImageView() 
	{
		return bgImageView;
	}

	public ImageView getLoadingView() 
	{
		return loadingView;
	}
}
