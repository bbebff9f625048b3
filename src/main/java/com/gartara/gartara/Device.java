/*
 * Returns the screen width or height from the context's display metrics, in pixels or dp.
 */
package com.gartara.gartara;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public class Device {

    /**
     * "height" or "width" of the screen, in "dp" or "px"
     */
    public static int getDeviceScreenSize(@NonNull String dimension, @NonNull String unit, @NonNull Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Any dimension other than "width" gives the height.
        int pixels = "width".equalsIgnoreCase(dimension) ? metrics.widthPixels : metrics.heightPixels;
        if ("dp".equalsIgnoreCase(unit)) {
            // The division truncates: 1080 px at density 2.75 gives 392 dp. Any other unit returns
            // raw pixels.
            return (int) (pixels / metrics.density);
        }
        return pixels;
    }
}
