package com.tutk.mediasdk.custom.view;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

/**
 * Fragment that keeps one view of its layout above the soft keyboard: while the keyboard covers
 * it, the fragment's root view is scrolled up just enough, and back down once the keyboard hides.
 */
public abstract class CustomAutoScrollViewFragment extends Fragment {

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Call once the view exists (from initView).
     */
    protected void autoScrollSrcView(int viewId) {
        // getView() is null until the view is created, so calling this earlier throws
        // NullPointerException.
        final View root = getView();
        final View src = root.findViewById(viewId);
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int windowHeight = root.getRootView().getHeight();
                int[] location = new int[2];
                src.getLocationInWindow(location);
                // The position already includes the current scroll, which is added back.
                int delta = location[1] + src.getHeight() + root.getScrollY() - visible.bottom;
                // The keyboard is taken to be open when it hides more than a quarter of the window.
                boolean keyboardOpen = windowHeight - visible.bottom > windowHeight / 4;
                // When the keyboard is closed or the view is not covered, the root scrolls back to
                // 0.
                root.scrollTo(0, keyboardOpen && delta > 0 ? delta : 0);
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener so it does not outlive the view it scrolls. It is skipped when
        // there is no view.
        if (mLayoutListener != null && getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mLayoutListener = null;
        super.onDestroyView();
    }
}
