/*
 * Converts between dp, sp and pixel units, and builds a ShapeDrawable that paints text on a filled
 * circle or bar when it is drawn. The static unit helpers are called from inside the shape at draw
 * time, so sizes follow the display metrics in effect when the drawable is painted rather than
 * when it is created.
 */
package com.melbevio.xpressentry.util.badge_layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class BadgeParseUtils {

    /**
     * Uses the system display density rather than a Context, and the cast truncates toward zero;
     * for example 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    /**
     * Inverse of dpToPx with the same truncation, so a round trip can lose a unit; 27 px at
     * density 2.75 gives 9.8, returned as 9 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / dm.density);
        return dp;
    }

    /**
     * Unlike dpToPx this reads the given context's metrics, which include the user's font scale,
     * and truncates the result.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Nothing is painted here; the returned drawable runs the anonymous shape each time it is
     * drawn, and imageSize is taken as dp for both width and height.
     */
    public Drawable getTextToDrawable(final Context context, final String sText, final float textSize,
                                                 final int textColor, final int bgColor,
                                                 final int imageSize) {

        Shape drawableShape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                // Text size and box size are recomputed from the captured arguments on every draw,
                // so the ShapeDrawable's own bounds do not change them.
                paint.setTextSize(BadgeParseUtils.spToPx(textSize, context));
                int drawableShapeSize = BadgeParseUtils.dpToPx(imageSize);

                paint.setTextAlign(Paint.Align.LEFT);
                float baseline = -paint.ascent(); // ascent() is negative
                int width = sText == null ? 0 : (int) (paint.measureText(sText));
                int height = (int) (baseline + paint.descent());
                Bitmap textBitmap = Bitmap.createBitmap(drawableShapeSize, drawableShapeSize, Bitmap.Config.ARGB_8888);
                Bitmap image = textBitmap;
                canvas.drawBitmap(image, drawableShapeSize, drawableShapeSize, paint);
                paint.setColor(bgColor);
                if (sText != null) {

                    // Texts of one or two characters get a circle spanning the full box with the
                    // text centered in it. Texts of three or more get a bar across the full width
                    // that is only one text line tall, with the text on that line at the top
                    // rather than centered vertically.
                    if (sText.length() < 3) {
                        canvas.drawCircle(drawableShapeSize / 2, drawableShapeSize / 2, drawableShapeSize / 2, paint);

                        paint.setColor(textColor);
                        // For example, ascent -30 and descent 8 give baseline 30 and height 38, so
                        // in a 100px circle the text baseline sits at y = 61.
                        canvas.drawText(sText, ((drawableShapeSize - width) / 2), ((drawableShapeSize - height) / 2 + baseline), paint);
                    } else {
                        canvas.drawRect(0, 0, drawableShapeSize, height, paint);
                        paint.setColor(textColor);
                        canvas.drawText(sText, (drawableShapeSize - width) / 2, baseline, paint);
                    }
                }

            }
        };

        ShapeDrawable shapeDrawable = new ShapeDrawable(drawableShape);

        return shapeDrawable;
    }
}
