/*
 * Scroll view that caps vertical overscroll at a distance scaled by screen density. Each
 * constructor stores the context and then calls initSafeScrollView, which converts the base
 * distance to pixels once. overScrollBy later passes that stored pixel value to the parent.
 */
package com.gartara.gartara;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class SafeScrollView extends ScrollView {

	private int mMaxYOverscrollDistance;		
	private Context mContext;
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 200 ;

	public SafeScrollView(Context context) {
		super(context);

		mContext = context;

			initSafeScrollView();
	}

	public SafeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

			initSafeScrollView();

	}

	public SafeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext=context;

			initSafeScrollView();

	}

	private void initSafeScrollView() {
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final float density = metrics.density ;
			
		// The cast truncates the product; at density 1.5 the limit is 300 pixels.
		mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
			boolean isTouchEvent) {
		
		// Only the vertical limit is replaced; the horizontal limit passes through unchanged.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);

	}
	
}
