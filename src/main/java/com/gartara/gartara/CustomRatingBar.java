/*
 * A horizontal row of five image views whose drawables show the score rounded to the nearest whole
 * star. setScore keeps the exact float but lights stars by the rounded value. When enabled, touch
 * handling picks the rightmost star whose left edge is at or before the touch x and makes that the
 * score.
 */
package com.gartara.gartara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Five stars filled up to the score. With scroll to select on, touching or dragging across the
 * stars sets the score.
 */
public class CustomRatingBar extends LinearLayout {

    private static final int STARS = 5;
    private final ImageView[] stars = new ImageView[STARS];
    private float score;
    /**
     * This is false by default, so the bar only displays a score until setScrollToSelect(true) is
     * called.
     */
    private boolean scrollToSelect;

    public CustomRatingBar(Context context) {
        this(context, null);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STARS; i++) {
            stars[i] = new ImageView(context);
            addView(stars[i]);
        }
        setScore(0);
    }

    public void setScore(float score) {
        this.score = score;
        for (int i = 0; i < STARS; i++) {
            // Math.round turns 2.5 into 3, so 2.5 lights stars 0 to 2 while 2.4 lights stars 0 and
            // 1.
            stars[i].setImageResource(i < Math.round(score) ? R.drawable.star_on : R.drawable.star_off);
        }
    }

    public float getScore() {
        return score;
    }

    public void setScrollToSelect(boolean scrollToSelect) {
        this.scrollToSelect = scrollToSelect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollToSelect) {
            return super.onTouchEvent(event);
        }
        // A touch left of the first star leaves 0 and clears every star. Before layout every left
        // edge is 0, so any touch counts as five.
        int touched = 0;
        for (int i = 0; i < STARS; i++) {
            if (event.getX() >= stars[i].getLeft()) {
                touched = i + 1;
            }
        }
        setScore(touched);
        // Returning true keeps the later move events of the gesture coming here, so a drag keeps
        // updating the score.
        return true;
    }
}
