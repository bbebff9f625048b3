/*
 * Checks custom views under NATIVE graphics mode so that bitmaps hold real pixels. It covers the
 * asset font of GartaRaTextView, the star fill and touch selection of CustomRatingBar, and the
 * circle crop of CircleTransform.
 */
package com.gartara.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void titlesTakeTheirFontFromTheLayout() {
        View trip = LayoutInflater.from(app).inflate(R.layout.activity_boda_layout, null);
        View thanks = LayoutInflater.from(app).inflate(R.layout.activity_share_experience, null);
        GartaRaTextView title = trip.findViewById(R.id.title);
        // The first child of the thanks layout must be a GartaRaTextView for this cast to hold.
        GartaRaTextView other = (GartaRaTextView) ((ViewGroup) thanks).getChildAt(0);
        assertNotNull(title.getTypeface());
        assertNotEquals(android.graphics.Typeface.DEFAULT, title.getTypeface());
        // loaded from assets once
        assertSame(title.getTypeface(), other.getTypeface());
    }

    /**
     * Samples the centre pixel of one star's bitmap, so filled and empty stars are told apart
     * without knowing their drawables.
     */
    private static int starColour(CustomRatingBar bar, int star) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) bar.getChildAt(star)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static void touch(CustomRatingBar bar, int star) {
        // One pixel inside the left edge of the given star. Here star is counted from 1, while
        // getChildAt counts from 0.
        float x = bar.getChildAt(star - 1).getLeft() + 1;
        long now = SystemClock.uptimeMillis();
        // A single move event at y 5, with no down before it, is all the bar receives.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 5, 0));
    }

    @Test
    public void ratingBarFillsStarsUpToTheScoreAndSelectsOnlyWhenAllowed() {
        CustomRatingBar bar = new CustomRatingBar(app);
        // Measuring and laying out give the stars their left positions, which touch() relies on.
        bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
        // A score of 3.6 fills stars at indexes 0 through 3, four stars, and leaves index 4 empty.
        bar.setScore(3.6f);
        int on = starColour(bar, 0);
        assertEquals(on, starColour(bar, 3));
        assertNotEquals(on, starColour(bar, 4));

        // Without scroll-to-select, a move leaves the score at 3.6.
        touch(bar, 2);
        assertEquals(3.6f, bar.getScore(), 0);
        bar.setScrollToSelect(true);
        touch(bar, 2);
        // With selection on, touching star 2 sets the score to 2, and index 2, the third star,
        // turns empty.
        assertEquals(2f, bar.getScore(), 0);
        assertNotEquals(on, starColour(bar, 2));
    }

    @Test
    public void photoIsCutIntoARingedCircle() {
        // The photo is 100 by 80, and the output is 80 wide, the shorter side.
        Bitmap photo = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Bitmap round = new CircleTransform(5, 2).transform(photo);
        assertEquals(80, round.getWidth());
        // Corner pixel (2, 2) lies outside the circle and must be fully transparent.
        assertEquals(0, Color.alpha(round.getPixel(2, 2)));
        assertEquals(Color.BLUE, round.getPixel(40, 40));
        // Pixel (40, 5), near the top of the circle, must be on the white ring, while the centre
        // keeps the photo's blue.
        assertEquals(Color.WHITE, round.getPixel(40, 5));
        // key() must differ when the first argument differs, so two transforms are not taken for
        // the same.
        assertNotEquals(new CircleTransform(5, 2).key(), new CircleTransform(4, 2).key());
    }
}
