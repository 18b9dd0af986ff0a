/*
 * Draws the feedback for swiping a list row sideways: while the row moves, a solid color fills the
 * strip it uncovers and a white text label is painted near the row's right edge. Subclasses decide
 * what a finished swipe does in onSwiped, and the owner supplies the color and the label through
 * the setters before the first draw.
 */
package com.melbevio.xpressentry.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.R;

public abstract class SwipeUtil extends ItemTouchHelper.SimpleCallback {

    private Drawable confirmIcon;
    private Drawable background;
    private int xMarkMargin;
    private boolean initiated;
    private String swipeLabel;
    private int colorCode;
    /**
     * Static, so it holds the last horizontal offset drawn by any instance, not only this one.
     */
    public static float testDx = 0;
    private int iDirection;
    private Context context;
    public SwipeUtil(int dragDirs, int swipeDirs, Context pContext) {
        super(dragDirs, swipeDirs);
        context = pContext;

    }

    /**
     * Runs lazily on the first onChildDraw because it needs the context's resources; initiated
     * keeps it from running again.
     */
    private void init() {
        background = new ColorDrawable();
        xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
        confirmIcon = ContextCompat.getDrawable(context, R.drawable.check_circle_outline);
        initiated = true;
    }
    // not important, we don't want drag & drop
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
    {
        // Returning false refuses every drag-and-drop move, so rows can only be swiped.
        return false;
    }

    @Override
    public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        testDx = dX;
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();
        if (!initiated) {
            init();
        }
        ((ColorDrawable)background).setColor(this.getColorCode());
        // The filled strip grows from the edge the row leaves: with dX = 120 on a row from 0 to
        // 1080 it covers 0 to 120, and with dX = -120 it covers 960 to 1080.
        if(dX > 0)
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int)dX, itemView.getBottom());

        else
            background.setBounds(itemView.getRight() + (int)dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // label position at the right side of the item, centered vertically
        int intrinsicWidth = confirmIcon.getIntrinsicWidth();
        int intrinsicHeight = confirmIcon.getIntrinsicWidth();
        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
        Paint myPaint = new Paint();
        myPaint.setColor(Color.WHITE);
        myPaint.setTextSize(48);
        myPaint.setTextAlign(Paint.Align.CENTER);

        // The label is centered 30 pixels left of xMarkLeft and 20 pixels below xMarkTop; with a
        // right edge of 1080, a margin of 16 and an icon width of 48, its center x is 986.
        c.drawText(this.getSwipeLabel(), xMarkLeft - 30, xMarkTop + 20, myPaint);

        // Called last, so the row is moved by dX on top of the strip and label already drawn.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public String getSwipeLabel() {
        return swipeLabel;
    }

    public void setSwipeLabel(String swipeLabel) {
        this.swipeLabel = swipeLabel;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setSwipeColor(int colorCode) {
        this.colorCode = colorCode;
    }

    public int getSwipeDirection() {
        return iDirection;
    }
    public void setSwipeDirection(int iDir) {
        this.iDirection = iDir;
    }
}
