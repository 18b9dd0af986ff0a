/*
 * Converts between dp, px and sp units and builds a drawable that paints text on a colored circle
 * or bar. dpToPx and pxToDp use the system-wide display density, while spToPx uses the given
 * Context's metrics. getTextToDrawable uses both inside its shape's draw callback, so the text and
 * badge sizes are worked out again each time the drawable is drawn.
 */
package com.melbevio.xpressentry.utils.badge_layout;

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
     * Multiplies by density and truncates toward zero; for example, 10 dp at density 2.75 gives
     * 27.5, which is returned as 27.
     */
    public static int dpToPx(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * metrics.density);
        return px;
    }

    /**
     * Divides by density and truncates; for example, 27 px at density 2.75 gives 9.8, returned as
     * 9, so a round trip through dpToPx can lose a unit.
     */
    public static int pxToDp(int px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / metrics.density);
        return dp;
    }

    /**
     * Uses the context's metrics, so the user's font scale applies; the result is truncated to an
     * int.
     */
    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * textSize is in sp and imageSize in dp; all the painting happens later in Shape.draw, which
     * captures these parameters.
     */
    public Drawable getTextToDrawable(final Context context, final String sText, final float textSize, final int textColor, final int bgColor, final int imageSize) {
        Shape shape = new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                paint.setTextSize(BadgeParseUtils.spToPx(textSize, context));
                final int size = BadgeParseUtils.dpToPx(imageSize);

                paint.setTextAlign(Paint.Align.LEFT);
                // ascent is negative, so negating it gives the distance from the top of the line
                // to the baseline; baseline plus descent is the full line height.
                final float baseline = -paint.ascent();
                int width = sText == null ? 0 : (int) (paint.measureText(sText));
                int height = (int) (baseline + paint.descent());

                Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                canvas.drawBitmap(image, size, size, paint);
                paint.setColor(bgColor);
                // < 3 characters: circle, otherwise a bar
                if(sText != null) {
                    // Up to two characters get a circle of diameter size with the text centered
                    // both ways; for example, size 40, width 10, height 20 and baseline 15 put the
                    // text at x 15, y 25.
                    if (sText.length() < 3) {
                        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
                        paint.setColor(textColor);
                        canvas.drawText(sText, (size - width) / 2, (size - height) / 2 + baseline, paint);
                    } else { // >= 3
                        // Three or more characters get a bar across the full width that is only
                        // one line tall, with the text centered horizontally on the top baseline.
                        canvas.drawRect(0, 0, size, height, paint);
                        paint.setColor(textColor);
                        canvas.drawText(sText, (size - width) / 2, baseline, paint);
                    }
                }
            }
        };

        ShapeDrawable drawable = new ShapeDrawable(shape);
        return drawable;
    }
}
