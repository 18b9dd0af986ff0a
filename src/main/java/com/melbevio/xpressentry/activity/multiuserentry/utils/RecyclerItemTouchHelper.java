/*
 * Swipe callback for rows whose holders are MultiUsersListAdapter.MyViewHolder. A finished swipe
 * goes to a listener along with the row's adapter position. The one position given to the
 * constructor cannot be swiped. While a row is selected, dragged or released, only its
 * viewForeground is moved, drawn or reset by the default UI util. One of the two delete icons is
 * shown on the side the swipe uncovers.
 */
package com.melbevio.xpressentry.activity.multiuserentry.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevio.xpressentry.activity.multiuserentry.MultiUsersListAdapter;

public class RecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private RecyclerItemTouchHelperListener listener;
    /**
     * Adapter position whose row returns no swipe directions; every other row uses the swipe
     * directions given to the constructor.
     */
    private int positionToDisableSwipe;

    public RecyclerItemTouchHelper(int dragDirs, int swipeDirs, RecyclerItemTouchHelperListener listener,int position) {
        super(dragDirs, swipeDirs);
        this.listener = listener;
        this.positionToDisableSwipe = position;

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Accepts every drag target; this callback does not reorder the list itself.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The position is read at swipe time, so the listener gets the row's current place in the
        // adapter.
        listener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        return super.convertToAbsoluteDirection(flags, layoutDirection);

    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Compared against positionToDisableSwipe on each query, so the blocked row follows that
        // number, not a particular item.
        int position = viewHolder.getAdapterPosition();
        if (shouldDisableSwipe(position)) {
            return 0; // Disable swipe action by returning 0 for this position
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    /**
     * Exact equality only: with position 2, rows 1 and 3 can still swipe.
     */
    private boolean shouldDisableSwipe(int position) {
        return position == positionToDisableSwipe; // Disable swipe action only for the specified position

    }
        @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // viewHolder is null when a selection ends, so the foreground is handed to the UI util
        // only when a row becomes selected.
        if (viewHolder != null) {
            // The cast requires every holder in the list to be MyViewHolder; any other holder type
            // throws ClassCastException here and in the drawing methods below.
            final View foregroundView = ((MultiUsersListAdapter.MyViewHolder) viewHolder).viewForeground;
            getDefaultUIUtil().onSelected(foregroundView);
        }
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Drawing over the foreground alone leaves the row's background, with its delete icons,
        // fixed beneath the moving part.
        final View foregroundView = ((MultiUsersListAdapter.MyViewHolder) viewHolder).viewForeground;
        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final View foregroundView = ((MultiUsersListAdapter.MyViewHolder) viewHolder).viewForeground;
        // Resets the foreground's translation after the swipe or drag ends, so a recycled holder
        // does not keep the old offset.
        getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        final View foregroundView = ((MultiUsersListAdapter.MyViewHolder) viewHolder).viewForeground;
        final View deleteIconLeft = ((MultiUsersListAdapter.MyViewHolder) viewHolder).ivDeleteLeft;
        final View deleteIconRight = ((MultiUsersListAdapter.MyViewHolder) viewHolder).ivDeleteRight;


        // Negative dX means a leftward swipe, which uncovers the right edge, so the right icon
        // shows. Zero or positive dX shows the left icon. For example, dX = -40 shows
        // ivDeleteRight.
        if (dX < 0) {
            deleteIconLeft.setVisibility(View.INVISIBLE);
            deleteIconRight.setVisibility(View.VISIBLE);
        } else {
            deleteIconRight.setVisibility(View.INVISIBLE);
            deleteIconLeft.setVisibility(View.VISIBLE);
        }

        // Moves only the foreground by dX and dY; the background with the visible icon stays in
        // place behind it.
        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);

    }

    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }

}
