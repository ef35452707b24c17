/*
 * Holder that inflates a layout and caches its child views by id, so repeated getView calls on a
 * reused row skip findViewById.
 */
package com.tutk.mediasdk.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> mViews;
    private View mConvertView;

    private BaseViewHolder(Context context, View view, ViewGroup parent) {
        super(view);
        mConvertView = view;
        mViews = new SparseArray<>();
    }

    public static BaseViewHolder get(Context context, ViewGroup parent, int layoutId) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new BaseViewHolder(context, view, parent);
    }

    /**
     * The return type is chosen by the caller without a check; an id that is not found is cached
     * as null and searched again on the next call.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }


}
