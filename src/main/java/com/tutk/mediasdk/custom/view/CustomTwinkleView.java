/*
 * Draws a white filled circle and fades it in and out while attached to a window. Attaching starts
 * an endless alpha animation, and detaching clears it.
 */
package com.tutk.mediasdk.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Blinking dot that marks an invite in progress; it blinks while attached to a window.
 */
public class CustomTwinkleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomTwinkleView(Context context) {
        super(context);
    }

    public CustomTwinkleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTwinkleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Alpha goes from 1 to 0.1 in 500 ms and back again, so one full blink takes 1 s,
        // repeating until cleared.
        Animation animation = new AlphaAnimation(1f, 0.1f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        startAnimation(animation);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animation when the view leaves the window. A later attach starts a fresh one.
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(Color.WHITE);
        // Fills the largest centered circle, with half the shorter side as radius. The paint color
        // is set to white on every draw.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
    }
}
