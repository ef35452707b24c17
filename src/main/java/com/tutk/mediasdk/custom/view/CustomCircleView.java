/*
 * Clips drawing to a circle before the ImageView paints its picture, so only the round part shows.
 */
package com.tutk.mediasdk.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: an ImageView whose picture is clipped to the largest centered circle.
 */
public class CustomCircleView extends ImageView {

    private final Path mPath = new Path();

    public CustomCircleView(Context context) {
        super(context);
    }

    public CustomCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // The circle is centered in the view with half the shorter side as radius. A 200x100 view
        // gets radius 50 around (100, 50).
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Clipping must come before super.onDraw, or the picture would already be painted
        // unclipped.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
