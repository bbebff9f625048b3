/*
 * Static helpers for MD5 hex hashing, bitmap scaling, email format checks, and finding whether a
 * given service of this app is running.
 */
package com.gartara.gartara;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Patterns;

import java.security.MessageDigest;

/**
 * Small helpers shared by the screens and the trip service.
 */
public class Utils {

    /**
     * lower-case hex MD5 of the text, used as the booking token
     */
    @NonNull
    public static String md5(@NonNull String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x gives two lowercase hex digits per byte and takes negative bytes as
                // unsigned, so the result is always 32 characters. For example, "abc" gives
                // 900150983cd24fb0d6963f7d28e17f72.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text also fails inside the try, so it comes out as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int width, int height) {
        // The true flag filters while scaling. The aspect ratio is kept only if the given width
        // and height keep it.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static boolean isValidEmail(String email) {
        // Null is rejected before matching. matches() must cover the whole string, so an address
        // with a trailing space fails.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * whether the given service of this app is running
     */
    public static boolean isBodaTrackerServiceRunning(@NonNull Context ctx, @NonNull Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Both class name and package must match, so a service with the same class name in another
        // app doesn't count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())
                    && ctx.getPackageName().equals(service.service.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
