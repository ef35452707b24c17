/*
 * Turns drag and swipe gestures on a RecyclerView into listener callbacks that carry adapter
 * positions. Both drag and swipe stay off until the setters enable them. The allowed directions
 * depend on the layout manager. When a drag starts, onSelectedChanged records the start position.
 * Each onMove updates the last target and lets the listener accept or refuse the move. On release,
 * the start and last target go to onMoveStop. A swipe reports its position straight to onSwiped.
 */
package com.tutk.mediasdk.custom.manager;

import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;

public class CustomItemTouchHelpCallback extends ItemTouchHelper.Callback {
    private final String TAG = CustomItemTouchHelpCallback.class.getSimpleName();
    private OnItemTouchCallbackListener onItemTouchCallbackListener;
    private int srcPosition = -1;
    private int targetPosition = -1;
    private boolean isCanDrag = false;
    private boolean isCanSwipe = false;

    public CustomItemTouchHelpCallback(OnItemTouchCallbackListener onItemTouchCallbackListener) {
        this.onItemTouchCallbackListener = onItemTouchCallbackListener;
    }

    /**
     * 用于定义拖拽或侧滑支持的方向
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Log.i(TAG, " ==========getMovementFlags=========== ");
        int dragFlags = 0;
        int swipeFlags = 0;
        // Grid and staggered managers are checked before LinearLayoutManager because
        // GridLayoutManager is a subclass of it; checked the other way round, a grid would get the
        // linear flags.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof StaggeredGridLayoutManager) {//瀑布型布局
            // 上下左右 (1 | 2 | 4 | 8)
            final int dragFlag = 15;
            final int swipeFlag = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, swipeFlag);
        } else if (manager instanceof GridLayoutManager) {//网格型布局
            // 上下左右 (1 | 2 | 4 | 8)
            final int dragFlag = 15;
            final int swipeFlag = 0;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlag, swipeFlag);
        } else if (manager instanceof LinearLayoutManager) {//线性布局
            final int orientation = ((LinearLayoutManager) manager).getOrientation();
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                // 上下 (1 | 2)
                swipeFlags = 3;
                // 左右 (4 | 8)
                dragFlags = 12;
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // In a vertical list, items drag along the list (UP | DOWN = 3) and swipe across
                // it (LEFT | RIGHT = 12).
                swipeFlags = 12;
                dragFlags = 3;
            }
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }
        // Any other layout manager gets no movement flags, so its items can be neither dragged nor
        // swiped.
        return 0;
    }

    /**
     * 当Item被滑动的时候被调用
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (onItemTouchCallbackListener != null) {
            Log.i(TAG, "++++++++++++++++onSwiped++++++++++++++++");
            onItemTouchCallbackListener.onSwiped(viewHolder.getAdapterPosition());
        }
    }

    /**
     * 当Item被拖拽的时候被调用
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        Log.i(TAG, "++++++++++++++++onMove++++++++++++++++");
        // Every accepted or refused step overwrites targetPosition, so on release onMoveStop
        // reports the last slot the dragged item passed over.
        targetPosition = target.getAdapterPosition();
        if (onItemTouchCallbackListener != null)
            return onItemTouchCallbackListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Without a listener the move is refused and the item stays where it is.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // This is false until setSwipeEnable(true), and then no item can be swiped.
        return isCanSwipe;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // This is false until setDragEnable(true), and then a long press starts no drag.
        return isCanDrag;
    }

    /*
        0 (IDLE):手指松开
        2 (DRAG):拖拽
         */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        Log.i(TAG, " ==========onSelectedChanged=========== " + actionState);
        switch (actionState) {
            case ItemTouchHelper.ACTION_STATE_DRAG:
                if (onItemTouchCallbackListener != null) {
                    // The previous drag's target is cleared so that a drag with no move reports
                    // its own start position. The start is recorded only when a listener exists,
                    // so without one no onMoveStop follows either.
                    targetPosition = -1;
                    srcPosition = viewHolder.getAdapterPosition();
                    onItemTouchCallbackListener.onMoveStart(srcPosition);
                }
                break;
            // The release fires onMoveStop only when a drag started; a swipe's release does not.
            case ItemTouchHelper.ACTION_STATE_IDLE:
                // 未移动时目标位置即起始位置
                if (onItemTouchCallbackListener != null && srcPosition != -1)
                    onItemTouchCallbackListener.onMoveStop(srcPosition, (targetPosition == -1 ? srcPosition : targetPosition));
                // The start is reset after every release, so a later idle state reports nothing
                // stale. For example, dragging from 2 to 5 gives onMoveStop(2, 5), and a press
                // released without moving gives onMoveStop(2, 2).
                srcPosition = -1;
                break;
        }
    }

    public void setOnItemTouchCallbackListener(OnItemTouchCallbackListener onItemTouchCallbackListener) {
        this.onItemTouchCallbackListener = onItemTouchCallbackListener;
    }

    public void setDragEnable(boolean canDrag) {
        isCanDrag = canDrag;
    }

    public void setSwipeEnable(boolean canSwipe) {
        isCanSwipe = canSwipe;
    }

    public interface OnItemTouchCallbackListener {
        void onMoveStart(int position);

        boolean onMove(int srcPosition, int targetPosition);

        void onMoveStop(int srcPosition, int targetPosition);

        void onSwiped(int position);
    }
}
