/*
 * Loads TTF fonts from the assets fonts folder and applies them to TextView-based widgets.
 * setStyles reads typeface_name from XML, falling back to TYPEFACE_DEFAULT_NAME, and maps the
 * android textStyle value to a file-name suffix. It hands both to setTypeface, which builds
 * candidate asset paths and sets the first one that loads. Loaded typefaces are kept in a static
 * cache keyed by asset path and shared by every view in the process.
 */
package com.gallavik.utils.typefaced;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallavik.aristocrazy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class TypefacedView {

    public static String TYPEFACE_EXT = ".ttf";
    public static String TYPEFACE_STYLE_SEPARATOR = "-";
    public static String TYPEFACE_ASSETS_SUBDIR = "fonts/";
    public static String TYPEFACE_DEFAULT_NAME = null;

    /**
     * Only successful loads are stored, so a missing file is tried again on every call.
     */
    private static HashMap<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Keys are the raw textStyle strings as read from the attribute set. Any value not listed
     * here, or an absent attribute, yields a null suffix.
     */
    private static Map<String, String> stylesSuffixes = new HashMap<String, String>();

    static {
        stylesSuffixes.put("0x1", "bold");
        stylesSuffixes.put("0x2", "italic");
    }

    public static void setStyles(TextView view) {
    }

    public static void setStyles(TextView view, AttributeSet attrs) {
        Context context = view.getContext();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TypefacedView,
                0,
                0
        );

        try {

            String typeface_name = typedArray.getString(R.styleable.TypefacedView_typeface_name);

            if (typeface_name == null) {
                typeface_name = TYPEFACE_DEFAULT_NAME;
            }

            // With no attribute and a null default, no typeface is set and the view keeps its own.
            if (typeface_name != null) {
                String style_name = getStyleSuffix(attrs);
                setTypeface(view, typeface_name, style_name);
            }

        } finally {
            // Recycling in finally releases the TypedArray even when a call in the try block
            // throws.
            typedArray.recycle();
        }
    }

    public static void setTypeface(TextView view, String typeface_name, @Nullable String style_name) {
        AssetManager assets = view.getContext().getAssets();
        List<String> possibleFiles = new ArrayList<>();

        // Example: name Body with style bold gives fonts/Body-bold.ttf first, then fonts/Body.ttf.
        if (style_name != null) {
            // View has style
            possibleFiles.add(
                    TYPEFACE_ASSETS_SUBDIR + typeface_name + TYPEFACE_STYLE_SEPARATOR + style_name + TYPEFACE_EXT
            );

        }

        // View does not have style or style asset was not found. Try without style.
        possibleFiles.add(
                TYPEFACE_ASSETS_SUBDIR + typeface_name + TYPEFACE_EXT
        );

        // Try each option
        for (String aPossibleFile : possibleFiles) {
            try {
                Typeface typeface = typefaceCache.get(aPossibleFile);
                if (typeface == null) {
                    typeface = Typeface.createFromAsset(assets, aPossibleFile);
                    typefaceCache.put(aPossibleFile, typeface);
                }

                view.setTypeface(typeface);
                // Breaking here stops the later unstyled candidate from replacing a styled font
                // that has already loaded.
                break;
            } catch (Exception e) {
                // Asset missing or unreadable; try the next candidate
            }
        }
    }

    private static String getStyleSuffix(AttributeSet attrs) {
        String androidNamespace = "http://schemas.android.com/apk/res/android";
        String code = attrs.getAttributeValue(androidNamespace, "textStyle");

        return stylesSuffixes.get(code);
    }
}
