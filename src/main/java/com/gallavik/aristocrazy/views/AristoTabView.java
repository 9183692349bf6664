/*
 * Tab button that stacks an icon above a bottom-centered label and lays a count badge over the
 * icon. Selection swaps the icon, label typeface and color, and a count above zero switches to the
 * count variants of the icons and shows the badge. After each layout, the badge's margins and text
 * size are recomputed from where the icon actually draws. Setters return this for chaining.
 */
package com.gallavik.aristocrazy.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;
import com.gallavik.utils.typefaced.TypefacedTextView;

public class AristoTabView extends RelativeLayout {

	/**
	 * Instance field, so every tab gives its label id 1 and its image id 2. The ids only need to
	 * be unique among this layout's children for the relative rules to work.
	 */
	private int idSeed = 1;
	private final ImageView image;
	private final TypefacedTextView label;
	private final TextView countLabel;

	private Drawable bgNormal, bgSelected, bgNormalCount, bgSelectedCount;
	private Typeface labelTypefaceNormal = Typeface.SANS_SERIF;
	private Typeface labelTypefaceSelected = Typeface.SANS_SERIF;
	private int labelColorNormal = Color.BLACK;
	private int labelColorSelected = Color.BLACK;
	private int count = 0;
	private int drawableWidth = 0, drawableHeight = 0;
	private int drawableOffsetX = 0, drawableOffsetY = 0;
	private float countTextSizePercentaje;
	private float countPercentaceX = 0.5f, countPercentaceY = 0.5f;
	private boolean hideCountWhenZero = true;


	public AristoTabView(Context context) {
		super(context);
		int labelId = idSeed++;
		int imageId = idSeed++;
		image = new ImageView(context);
		image.setId(imageId);
		label = new TypefacedTextView(context);
		label.setId(labelId);
		countLabel = new TextView(context);

		LayoutParams params;

		// Image
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The image fills the space above the label, so the label's id must be set before this
		// rule is used.
		params.addRule(RelativeLayout.ABOVE, labelId);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(image, params);

		// Label
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_small));
        label.setPadding(0, 0, 0, 5);
		addView(label, params);
		
		// Count (+1)
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Pinned to the image's top-left corner; the actual offset comes from the margins set in
		// refreshCountPos.
		params.addRule(RelativeLayout.ALIGN_LEFT, imageId);
		params.addRule(RelativeLayout.ALIGN_TOP, imageId);
		countLabel.setMinEms(1);
		countLabel.setGravity(Gravity.CENTER);
		countLabel.setTypeface(null, Typeface.BOLD);
		addView(countLabel, params);
		
		// Default values
		setCount(0);
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Drawable drawable = image.getDrawable();
		if (drawable != null) {
			// Assumes FIT_CENTER fills the image's height: the drawn width is the aspect ratio
			// times the view height, centered horizontally. For example, bounds of 100×50 in a
			// 300×80 image give width 160 and offset 70.
			Rect bounds = drawable.getBounds();
			float ratio = (float) bounds.width() / bounds.height();
			drawableWidth = (int) (ratio * image.getHeight());
			drawableOffsetX = (image.getWidth() - drawableWidth) / 2;
			drawableHeight = image.getHeight();
			drawableOffsetY = 0;
			// Passes false because this runs inside a layout pass, so the new margins take effect
			// on the next layout.
			refreshCountPos(false);
			refreshCountTextSize();
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			image.setImageDrawable(bgSelected);
			label.setTypeface(labelTypefaceSelected);
			label.setTextColor(labelColorSelected);
		} else {
			image.setImageDrawable(bgNormal);
			label.setTypeface(labelTypefaceNormal);
			label.setTextColor(labelColorNormal);
		}
		// May replace the plain icon just set with a count variant, so the count state decides the
		// final icon.
		refreshCountVisibility();
	}
	
	public AristoTabView setImages(int drawResNormal, int drawResSelect) {
		bgNormal = ContextCompat.getDrawable(getContext(), drawResNormal);
		bgSelected = ContextCompat.getDrawable(getContext(), drawResSelect);
		setSelected(isSelected());
		return this;
	}
	
	/**
	 * The count icons are stored first because setImages(normal, selected) ends in setSelected,
	 * which reads them when the badge is visible.
	 */
	public AristoTabView setImages(int drawResNormal, int drawResSelected, int drawResNormalCount, int drawResSelectedCount) {
		bgNormalCount = ContextCompat.getDrawable(getContext(), drawResNormalCount);
		bgSelectedCount = ContextCompat.getDrawable(getContext(), drawResSelectedCount);

		setImages(drawResNormal, drawResSelected);
		return this;
	}
	
	public AristoTabView setLabel(String labelText) {
		label.setText(labelText);
		return this;
	}
	
	public AristoTabView setLabelTypeface(Typeface typeface) {
		labelTypefaceNormal = typeface;
		labelTypefaceSelected = typeface;
		setSelected(isSelected());
		return this;
	}
	
	public AristoTabView setLabelTypeface(Typeface typefaceNormal, Typeface typefaceSelected) {
		labelTypefaceNormal = typefaceNormal;
		labelTypefaceSelected = typefaceSelected;
		setSelected(isSelected());
		return this;
	}
	
	public AristoTabView setLabelColor(int color) {
		labelColorNormal = color;
		labelColorSelected = color;
		setSelected(isSelected());
		return this;
	}
	
	public AristoTabView setLabelColor(int colorNormal, int colorSelected) {
		labelColorNormal = colorNormal;
		labelColorSelected = colorSelected;
		setSelected(isSelected());
		return this;
	}
	
	public AristoTabView setCount(int count) {
		this.count = count < 0 ? 0 : count;
		countLabel.setText(String.valueOf(count));
		countLabel.setTextColor(Color.WHITE);
		// With hideCountWhenZero set, a count of zero or less hides the badge and restores the
		// plain icons.
		refreshCountVisibility();
		return this;
	}
	
	public AristoTabView incCount(int countDelta) {
		// For example, count 3 with a delta of -5 stores 0.
		setCount(count + countDelta);
		return this;
	}
	
	/**
	 * Takes fractions of the drawn icon size from its left and top edges; 0.5, 0.5 puts the
	 * badge's top-left corner at the icon center.
	 */
	public AristoTabView setCountPos(float xPerc, float yPerc) {
		countPercentaceX = xPerc;
		countPercentaceY = yPerc;
		refreshCountPos(true);
		return this;
	}
	
	private void refreshCountPos(boolean requestLayout) {
		LayoutParams params = (LayoutParams) countLabel.getLayoutParams();
		params.leftMargin = (int) (drawableOffsetX + countPercentaceX * drawableWidth);
		params.topMargin = (int) (drawableOffsetY + countPercentaceY * drawableHeight);
		// Requests layout only when called from outside onLayout.
		if (requestLayout) {
			countLabel.requestLayout();
		}
	}
	
	/**
	 * The size of the text (as % of image width)
	 */
	public AristoTabView setCountTextSize(float percentage) {
		countTextSizePercentaje = percentage;
		refreshCountTextSize();
		return this;
	}
	
	private void refreshCountTextSize() {
		// Uses the drawn icon width from the last layout, so 0.25 of a width of 160 gives 40 px,
		// and before the first layout with a drawable the size is 0.
		countLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSizePercentaje*drawableWidth);
	}
	
	private void refreshCountVisibility() {
		if (hideCountWhenZero && count <= 0) {
			countLabel.setVisibility(View.GONE);
			if (isSelected()) {
				image.setImageDrawable(bgSelected);
			} else {
				image.setImageDrawable(bgNormal);
			}
		} else {
			countLabel.setVisibility(View.VISIBLE);
			if (isSelected()) {
				image.setImageDrawable(bgSelectedCount);
			} else {
				image.setImageDrawable(bgNormalCount);
			}
		}
	}

}
