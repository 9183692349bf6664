/*
 * Toolbar that centers either a custom title TextView or a custom logo ImageView in place of the
 * built-in ones. The title, logo and text-appearance overrides redirect to these views, and
 * setLogoVisibility swaps which one is attached. The three-argument setTitle switches between a
 * black logo style and a white titled style with a black back arrow.
 */
package com.gallavik.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;

public class AristoToolbar extends Toolbar {

    /**
     * Kept for the three-argument setTitle, which does nothing while this is null.
     */
    private Context mContext;

    private TextView mTitleTextCustomView;
    private ImageView mLogoCustomView;

    public AristoToolbar(Context context) {
        super(context);
        initCustomToolbar(context);
    }

    public AristoToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initCustomToolbar(context);
    }

    public AristoToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomToolbar(context);
    }

    private void initCustomToolbar(Context context) {
        // Both custom views share this one params object, centered by Toolbar gravity.
        LayoutParams centerLayout = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        centerLayout.gravity = Gravity.CENTER;

        mLogoCustomView = new ImageView(context);
        mLogoCustomView.setLayoutParams(centerLayout);
        // Right padding sized to the navigation start inset shifts the drawn logo left of center.
        mLogoCustomView.setPadding(0, 0, getContentInsetStartWithNavigation(), 0);

        mTitleTextCustomView = new TextView(context);
        // Runs after the title view exists, so the override below applies the style to it.
        setTitleTextAppearance(context, R.style.AristoCustomToolbarTextStyleNavTitle);
        mTitleTextCustomView.setLayoutParams(centerLayout);

        mContext = context;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Only the title starts attached; the logo view is added by setLogoVisibility(true).
        addView(mTitleTextCustomView);
    }

    @Override
    public void setTitle(@StringRes int resId) {
        // Null checks cover calls the superclass constructor may make before initCustomToolbar has
        // created the views.
        if(mTitleTextCustomView != null) mTitleTextCustomView.setText(resId);
    }

    @Override
    public void setTitle(CharSequence title) {
        if(mTitleTextCustomView != null) mTitleTextCustomView.setText(title);
    }

    @Override
    public void setLogo(@DrawableRes int resId) {
        if(mLogoCustomView != null) mLogoCustomView.setImageResource(resId);
    }


    public void setTitle(CharSequence title, ActionBar supportActionBar, boolean blackBackground) {
        if(mContext != null && mTitleTextCustomView != null) {
            if(blackBackground){
                setBackgroundColor(Color.BLACK);
                // Black style shows the logo and detaches the title view; the title text is left
                // unchanged.
                setLogo(R.drawable.logo);
                setLogoVisibility(true);
            } else {
                Drawable upArrow = ContextCompat.getDrawable(mContext, android.support.design.R.drawable.abc_ic_ab_back_material);
                setTitleTextAppearance(mContext, R.style.AristoCustomSecondaryToolbarTextStyleNavTitle);
                setBackgroundColor(Color.WHITE);
                upArrow.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                supportActionBar.setHomeAsUpIndicator(upArrow);
                setPadding(0,0,0,0);
                // null selects Toolbar's own Drawable overload, clearing the built-in logo rather
                // than the custom one.
                setLogo(null);
                setLogoVisibility(false);
                setTitle(title);
            }
        }
    }

    @Override
    public void setTitleTextAppearance(Context context, @StyleRes int resId) {
        if(mTitleTextCustomView != null) {
            // Below API 23 only the Context-taking setTextAppearance exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mTitleTextCustomView.setTextAppearance(context, resId);
            } else {
                mTitleTextCustomView.setTextAppearance(resId);
            }
        }
    }

    public void setLogoVisibility(boolean visible) {
        if(visible) {
            removeView(mTitleTextCustomView);
            // getParent checks avoid adding an attached view again, which Android rejects with an
            // IllegalStateException; removing a view that is not a child does nothing.
            if(mLogoCustomView.getParent() == null) addView(mLogoCustomView);
        }
        else {
            removeView(mLogoCustomView);
            if(mTitleTextCustomView.getParent() == null) addView(mTitleTextCustomView);
        }
    }
}
