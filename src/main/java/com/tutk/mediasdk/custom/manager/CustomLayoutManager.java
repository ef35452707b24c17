/*
 * A staggered grid layout manager whose layout pass catches an IndexOutOfBoundsException and
 * prints it instead of letting it propagate.
 */
package com.tutk.mediasdk.custom.manager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class CustomLayoutManager extends StaggeredGridLayoutManager {
    public CustomLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // When the exception is thrown, the rest of that layout pass is skipped.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
