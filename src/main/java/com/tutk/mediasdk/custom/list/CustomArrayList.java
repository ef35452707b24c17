/*
 * Wraps an ArrayList of ConnectInfo so that each single-element add or remove also tells an
 * optional listener the position and element involved. The listener hears of the change only after
 * the underlying list has changed.
 */
package com.tutk.mediasdk.custom.list;

import com.tutk.mediasdk.obj.ConnectInfo;

import java.util.ArrayList;

public class CustomArrayList extends ArrayList<ConnectInfo> {
    private OnListDataChangeListener mListener;

    public interface OnListDataChangeListener {
        void onAdd(int position, ConnectInfo element);

        void onRemove(int position, ConnectInfo element);
    }

    public void setOnListDataChangeListener(OnListDataChangeListener onListDataChangeListener) {
        mListener = onListDataChangeListener;
    }

    @Override
    public ConnectInfo remove(int index) {
        // An index at or past the current size returns null, with no removal and no callback.
        if (size() <= index)
            return null;
        ConnectInfo element = super.remove(index);
        if (mListener != null) mListener.onRemove(index, element);
        return element;
    }

    @Override
    public boolean add(ConnectInfo element) {
        boolean isAdded = super.add(element);
        // After appending, the new element sits at size() - 1. For example, adding to a list of
        // three reports position 3.
        if (mListener != null) mListener.onAdd(size() - 1, element);
        return isAdded;
    }

    @Override
    public void add(int index, ConnectInfo element) {
        super.add(index, element);
        if (mListener != null) mListener.onAdd(index, element);
    }

    @Override
    public boolean remove(Object o) {
        // The position is looked up before removing, because it can no longer be found afterwards.
        // A missing element returns false without notifying.
        int position = indexOf(o);
        if (position == -1) return false;
        boolean isRemoved = super.remove(o);
        if (mListener != null) mListener.onRemove(position, (ConnectInfo) o);
        return isRemoved;
    }
}
