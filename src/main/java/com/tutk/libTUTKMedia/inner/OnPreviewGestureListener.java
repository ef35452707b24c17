package com.tutk.libTUTKMedia.inner;

/**
 * Reports fling and pinch gestures on a preview.
 */
public interface OnPreviewGestureListener {

    void onFling(float dx, float dy);

    /**
     * Called while a pinch is in progress on the preview.
     */
    void onScale(float scale);
}
