/*
 * Adapter over a list with an optional header and footer layout, where a layout id of 0 means
 * absent. When a header is set it takes position 0 and the data items follow, so the data index is
 * the position minus one. The footer takes the last position, but it is counted and typed only
 * when a header is set as well. onCreateViewHolder inflates by view type and can force every item
 * to a fixed size. onBindViewHolder binds only the click listeners, which report the adapter
 * position to the overridable onClick and onLongClick.
 */
package com.tutk.mediasdk.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public static final int HEADER = 1;
    public static final int FOOT = 2;
    public static final int ITEM = 3;

    private WeakReference<Context> mWeakReference;
    private int mLayoutHeadId;
    private int mLayoutFootID;
    private int mLayoutItemID;
    /**
     * Held as given, so later changes to the caller's list change getItemCount.
     */
    private List<T> mDates;

    private int itemHeight;
    private int itemWidth;


    /**
     * The context is stored weakly.
     */
    public BaseRecyclerViewAdapter(Context context, int layoutID, List<T> lists) {
        this.mWeakReference = new WeakReference<Context>(context);
        this.mLayoutItemID = layoutID;
        this.mDates = lists;
    }

    public BaseRecyclerViewAdapter(Context context, int headId, int footId, int layoutID, List<T> lists) {
        this.mWeakReference = new WeakReference<Context>(context);
        this.mLayoutHeadId = headId;
        this.mLayoutFootID = footId;
        this.mLayoutItemID = layoutID;
        this.mDates = lists;
    }

    public BaseViewHolder getHolderView(RecyclerView recyclerView, int position) {
        if (recyclerView != null) {
            // Requires a StaggeredGridLayoutManager. The child index is the position minus the
            // first visible position of the first span, so position 6 with first visible 4 gives
            // child 2, and positions above the visible range give null.
            int index = position - ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
            if (index >= 0) {
                View view = recyclerView.getChildAt(index);
                return view != null ? (BaseViewHolder) recyclerView.getChildViewHolder(view) : null;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // For example, 5 items give 7 with both header and footer, 6 with a header only, and 5
        // when only a footer is set.
        int size = mDates.size();
        if (mLayoutHeadId != 0 && mLayoutFootID != 0) {
            size += 2;
        } else if (mLayoutHeadId != 0) {
            size++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {

        if (mLayoutHeadId != 0 && position == 0) {
            return HEADER;
        } else if (mLayoutHeadId != 0 && mLayoutFootID != 0 && position == mDates.size() + 1) {
            return FOOT;
        } else {
            return ITEM;
        }
    }


    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        BaseViewHolder holder = null;
        switch (viewType) {
            case HEADER:
                holder = BaseViewHolder.get(mWeakReference.get(), viewGroup, mLayoutHeadId);
                break;

            case FOOT:
                holder = BaseViewHolder.get(mWeakReference.get(), viewGroup, mLayoutFootID);
                break;

            case ITEM:
                holder = BaseViewHolder.get(mWeakReference.get(), viewGroup, mLayoutItemID);
                break;
        }
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // A value of 0 keeps the inflated layout's own height or width.
        if (itemHeight != 0) {
            params.height = itemHeight;
        }
        if (itemWidth != 0) {
            params.width = itemWidth;
        }
        holder.itemView.setLayoutParams(params);
        return holder;
    }


    @Override
    public void onBindViewHolder(@NonNull final BaseViewHolder holder, final int position) {

        // The listeners report the row's position when it is clicked, which item inserts and
        // removals since the bind may have moved; a row on its way out reports nothing.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    BaseRecyclerViewAdapter.this.onLongClick(current);
                }
                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    BaseRecyclerViewAdapter.this.onClick(current);
                }
            }
        });
    }

    public void onLongClick(int position) {

    }

    public void onClick(int position) {

    }
}
