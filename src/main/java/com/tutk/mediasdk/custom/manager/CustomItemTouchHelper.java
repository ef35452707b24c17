/*
 * Builds an ItemTouchHelper around a new CustomItemTouchHelpCallback and keeps a reference to that
 * callback. This lets drag and swipe be switched on and off through the helper itself.
 */
package com.tutk.mediasdk.custom.manager;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.lang.reflect.Field;

public class CustomItemTouchHelper extends ItemTouchHelper {
    private CustomItemTouchHelpCallback itemTouchHelpCallback;

    public CustomItemTouchHelper(CustomItemTouchHelpCallback.OnItemTouchCallbackListener onItemTouchCallbackListener) {
        super(new CustomItemTouchHelpCallback(onItemTouchCallbackListener));
        try {
            // The callback is read back through reflection from the superclass's private field
            // "mCallback". If the lookup fails, the reference stays null and both setters do
            // nothing.
            Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
            field.setAccessible(true);
            itemTouchHelpCallback = (CustomItemTouchHelpCallback) field.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void setDragEnable(boolean enable) {
        if (itemTouchHelpCallback != null)
            itemTouchHelpCallback.setDragEnable(enable);
    }


    public void setSwipeEnable(boolean enable) {
        if (itemTouchHelpCallback != null)
            itemTouchHelpCallback.setSwipeEnable(enable);
    }
}
