/*
 * Text view whose two constructors that receive an attribute set pass those attributes and this
 * view's styleable group to UiUtil.setCustomFont once the TextView is built.
 */
package com.gartara.gartara;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies the custom font from its attributes
 * through UiUtil
 * */
@SuppressWarnings("unused")
public class GartaRaTextView extends TextView {


    /**
     * Built from code with no attribute set, so no custom font is applied here.
     */
    public GartaRaTextView(@NonNull Context context) {
        super(context);
    }

    public GartaRaTextView(@NonNull Context context, @NonNull AttributeSet attrs) {
        super(context, attrs);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_gartara_gartara_GartaRaTextView, 0);
    }

    public GartaRaTextView(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_gartara_gartara_GartaRaTextView, 0);
    }

}
