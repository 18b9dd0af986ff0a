/*
 * Custom view that draws one semi-transparent red line through its centre along its longer axis,
 * as a guide line over the camera preview.
 */
package net.wellenix.android.pdf417scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewFinder extends View {

    private Paint paint;

    public ViewFinder(Context context) {
        super(context);
    }

    public ViewFinder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewFinder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float width = canvas.getWidth();
        final float height = canvas.getHeight();

        // Paint is built on the first draw and reused afterwards, avoiding an allocation on every
        // draw.
        if (paint == null) {
            paint = new Paint();
            paint.setARGB(0xBB, 0xFF, 0x33, 0x33);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
        }

        // A landscape canvas gets a horizontal line at mid-height; a portrait or square one gets a
        // vertical line at mid-width.
        if (width > height) {
            canvas.drawLine(0, height / 2, width, height / 2, paint);
        } else {
            canvas.drawLine(width / 2, 0, width / 2, height, paint);
        }
    }
}
