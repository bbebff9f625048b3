/*
 * Applies a font named by a view's XML attribute. Each asset path is loaded once and its Typeface
 * is kept in a static map.
 */
package com.gartara.gartara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

public class UiUtil {

    // fonts are loaded from assets once, then shared
    private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    public static void setCustomFont(TextView view, Context ctx, AttributeSet attrs, int[] styleable, int index) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleable);
        String font = a.getString(index);
        // Recycled as soon as the string is read, because TypedArray instances are pooled by the
        // system.
        a.recycle();
        // With no attribute set, the view keeps its current typeface.
        if (font == null) {
            return;
        }
        Typeface typeface = fonts.get(font);
        if (typeface == null) {
            // createFromAsset throws for a path that isn't in assets, and nothing is cached in
            // that case.
            typeface = Typeface.createFromAsset(ctx.getAssets(), font);
            fonts.put(font, typeface);
        }
        view.setTypeface(typeface);
    }
}
