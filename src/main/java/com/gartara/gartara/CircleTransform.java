/*
 * A Picasso transformation that crops the source to its centred square and paints that square
 * through a shader as a filled circle inset by the margin. It then strokes a white ring of the
 * border width along the same circle. The result is a new ARGB bitmap the size of the square, and
 * the bitmaps it was made from are recycled.
 */
package com.gartara.gartara;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Cuts the photo into a circle inside a margin, ringed by a white border.
 */
public class CircleTransform implements Transformation {

    private final int margin;
    private final int border;

    public CircleTransform(int margin, int border) {
        this.margin = margin;
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // This is a centred crop: for a 300×200 source, size is 200 and the square starts at x =
        // 50, y = 0.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        // For size 200 and margin 10 the radius is 90. The ring's stroke is centred on this edge,
        // so half the border lies outside it.
        float radius = size / 2f - margin;

        Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG);
        photo.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawCircle(size / 2f, size / 2f, radius, photo);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(border);
        ring.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, radius, ring);

        // createBitmap can return the source itself when the crop covers all of it, so the square
        // is recycled only when it is a separate bitmap.
        if (square != source) {
            square.recycle();
        }
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        // Picasso caches transformed images under this key, so the key has to differ whenever
        // margin or border differs.
        return "circle(" + margin + "," + border + ")";
    }
}
