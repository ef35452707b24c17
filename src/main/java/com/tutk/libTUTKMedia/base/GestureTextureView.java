/*
 * Displays content in a TextureView that the user can pinch-zoom and drag, keeping one Matrix as
 * the transform and pushing it to the view after each change. Once enableScale(true) attaches
 * onTouch and a ScaleGestureDetector, each touch event goes first to the detector, whose onScale
 * clamps the zoom between the minimum and maximum and then recentres or snaps the content to the
 * edges. onTouch then pans using the average finger position. The same touch stream decides
 * between a click, reported on lift only if nothing panned, flung or scaled, and a fling, reported
 * at minimum zoom once the fingers travel far enough.
 */
package com.tutk.libTUTKMedia.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.tutk.libTUTKMedia.inner.OnPreviewGestureListener;
import com.tutk.libTUTKMedia.utils.MediaLogUtils;

import java.lang.reflect.Method;

public class GestureTextureView extends TextureView implements View.OnTouchListener {
    private static final String TAG = "GestureTextureView";
    //默认缩放因子，
    private float SCALE_MIN = 1.0f;
    /**
     * Upper clamp used by onScale; setScaleMax replaces it at any time.
     */
    private float SCALE_MAX = 5.0f;
    //标记默认的最小因子是否是由系统初始化
    private boolean mScaleMinFromSystem = true;

    /**
     * Pixel distance a move at minimum zoom must cover before onFling fires, counted from where
     * the current finger count began, since mLastX is not advanced in that branch.
     */
    private static final float FLING_DISTANCE = 110f;
    /**
     * Bounds for the current scale when it is used as the pan multiplier, so at a scale of 3 a
     * finger move of 1 px moves the content 2 px.
     */
    private static final float SPEED_MIN = 0.5f;
    private static final float SPEED_MAX = 2.0f;

    private OnPreviewGestureListener mPreviewGestureListener;
    private View.OnClickListener mOnClickListener;
    /**
     * Accumulated content transform; every pan and scale posts onto it and then hands it to
     * setTransform.
     */
    private final Matrix mScaleMatrix = new Matrix();

    private float mLastX;
    private float mLastY;

    private final float[] matrixValues = new float[9];

    //判断 如果图案此刻大于或小于View的Bounds ，则需要进行边界检测和触控
    private boolean isCheckTopAndBottom = true;
    private boolean isCheckLeftAndRight = true;
    //来区分单击或者滑动事件
    private boolean isCheckClick = true;

    /**
     * Finger count of the previous event. When it changes, the reference point is reset so that
     * adding or lifting a finger does not read as a jump; UP and CANCEL set it to 0 so the next
     * DOWN always resets.
     */
    private int lastPointerCount;

    private ScaleGestureDetector mScaleGestureDetector;

    public GestureTextureView(Context context) {
        this(context, null);
    }

    public GestureTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs after a scale. On an axis where the content is at least as large as the view, it closes
     * any gap at an edge. On an axis where the content is smaller, it centres the content instead.
     */
    private void checkBorderAndCenterWhenScale() {
        float deltaX = 0;
        float deltaY = 0;

        //获取图片的边界值
        final RectF rectF = getMatrixRectF();
        final int width = getWidth();
        final int height = getHeight();

        //如果此刻图片的内容大于整个View的内容，那么如果图片的区域有值大于或小于View的边框区域则需要移动至相应的边框区域。
        if (rectF.width() >= width) {
            if (rectF.left > 0) {
                deltaX = -rectF.left;
            }
            if (rectF.right < width) {
                deltaX = width - rectF.right;
            }
        }
        if (rectF.height() >= height) {
            if (rectF.top > 0) {
                deltaY = -rectF.top;
            }
            if (rectF.bottom < height) {
                deltaY = height - rectF.bottom;
            }
        }

        // 图片小于View ，让图片的内容居中显示
        if (rectF.width() < width) {
            // Centring example: view width 100, content width 60, right edge 90 gives 50 - 90 + 30
            // = -10, moving the content to span 20..80.
            deltaX = width * 0.5f - rectF.right + 0.5f * rectF.width();
        }
        if (rectF.height() < height) {
            deltaY = height * 0.5f - rectF.bottom + 0.5f * rectF.height();
        }
        mScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Only snaps axes whose flag onTouch left true, so an axis where the content is smaller than
     * the view is never pulled to an edge. If both edges are off, the bottom or right test wins.
     */
    private void checkMatrixBounds() {
        final RectF rect = getMatrixRectF();
        float deltaX = 0, deltaY = 0;
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        // 判断移动或缩放后，图片显示是否超出屏幕边界，并添加偏移值
        // 如果图片的顶部 > 0 ,说明图片顶部已经下移
        // 则此刻添加偏移值 让图片向上移动到边界位置
        if (rect.top > 0 && isCheckTopAndBottom) {
            deltaY = -rect.top;
        }
        if (rect.bottom < viewHeight && isCheckTopAndBottom) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.left > 0 && isCheckLeftAndRight) {
            deltaX = -rect.left;
        }
        if (rect.right < viewWidth && isCheckLeftAndRight) {
            deltaX = viewWidth - rect.right;
        }
        mScaleMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 根据当前图片的Matrix获得图片的范围
     */
    private RectF getMatrixRectF() {
        // Maps the view bounds through the matrix, so the content is taken to fill the view
        // exactly at identity.
        RectF rect = new RectF();
        rect.set(0, 0, getWidth(), getHeight());
        mScaleMatrix.mapRect(rect);
        return rect;
    }

    /**
     * 获取当前图片的缩放值
     */
    private float getScale() {
        // MSCALE_X alone suffices because every postScale here uses the same factor on both axes.
        mScaleMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    // 开启或关闭缩放手势
    public void enableScale(boolean isScale) {
        // onTouch calls the detector without a null check, so it is attached only after the
        // detector has been created.
        if (isScale) {
            mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);
            setOnTouchListener(this);
        } else {
            mScaleGestureDetector = null;
            setOnTouchListener(null);
        }
    }

    Matrix getScaleMatrix() {
        return mScaleMatrix;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fed first, so onScale can clear isCheckClick before the switch below looks at it.
        mScaleGestureDetector.onTouchEvent(event);

        float x = 0, y = 0;
        //手指的数量
        final int pointerCount = event.getPointerCount();
        //          focusX = ∑e.getX() / pointerCount  焦点的X坐标
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;

        if (pointerCount != lastPointerCount) {
            mLastX = x;
            mLastY = y;
        }
        lastPointerCount = pointerCount;
        final RectF rectF = getMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from stealing the drag while the zoomed content still
                // has room to pan.
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                float dx = x - mLastX;
                float dy = y - mLastY;
                isCheckTopAndBottom = isCheckLeftAndRight = true;
                if (rectF.width() < getWidth()) {
                    isCheckLeftAndRight = false;
                }
                if (rectF.height() < getHeight()) {
                    isCheckTopAndBottom = false;
                }
                //处于最小缩放时，滑动距离超过阈值则视为滑动手势
                if (getScale() == SCALE_MIN && isCheckClick) {
                    // Fires at most once per gesture, because isCheckClick turns false and the
                    // branch is skipped afterwards.
                    if (Math.abs(dx) >= FLING_DISTANCE || Math.abs(dy) >= FLING_DISTANCE) {
                        if (mPreviewGestureListener != null) {
                            mPreviewGestureListener.onFling(dx, dy);
                        }
                        isCheckClick = false;
                    }
                } else {
                    //图片未超出View的方向上不移动
                    if (!isCheckLeftAndRight) {
                        dx = 0;
                    }
                    if (!isCheckTopAndBottom) {
                        dy = 0;
                    }
                    // A drag that pans the content is not a click.
                    if (dx != 0 || dy != 0) {
                        isCheckClick = false;
                    }
                    //移动速度随缩放比变化，并限制在 SPEED_MIN 与 SPEED_MAX 之间
                    float scale = getScale();
                    scale = scale > SPEED_MAX ? SPEED_MAX : scale;
                    scale = scale < SPEED_MIN ? SPEED_MIN : scale;
                    mScaleMatrix.postTranslate(dx * scale, dy * scale);
                    // 多指移动 边界检测
                    checkMatrixBounds();
                    setTransform(mScaleMatrix);
                    // Advances the reference only after a pan is applied, so the next dx is
                    // incremental.
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                isCheckClick = true;
                //图片超出View时，禁止父控件拦截事件
                if (rectF.width() > getWidth() || rectF.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                lastPointerCount = 0;
                // A click needs a DOWN with no fling, no content-moving pan and no scale in
                // between.
                if (isCheckClick) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(v);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                //取消时 将标志位重置
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    public void reSetScaleMin() {
        // Takes the current zoom as the minimum unless setScaleMin has fixed it explicitly.
        if (mScaleMinFromSystem) {
            SCALE_MIN = getScale();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Kept separately because onTouch returns true, which stops the view's own click dispatch
        // while the touch listener is attached, so onTouch invokes it on UP instead.
        super.setOnClickListener(l);
        mOnClickListener = l;
    }

    public void setOnPreviewGestureListener(OnPreviewGestureListener listener) {
        mPreviewGestureListener = listener;
    }

    public void setScaleMax(float mScaleMax) {
        this.SCALE_MAX = mScaleMax;
    }

    /**
     * Marks the minimum as caller-set so reSetScaleMin stops overwriting it.
     */
    public void setScaleMin(float mScaleMin) {
        this.mScaleMinFromSystem = false;
        this.SCALE_MIN = mScaleMin;
    }

    @SuppressLint("PrivateApi")
    @Override
    public void setTransform(Matrix transform) {
        // After storing the matrix, TextureView's declared applyTransformMatrix is invoked by
        // reflection. Any failure is only logged, and the call still returns normally.
        super.setTransform(transform);
        //通过反射调用父类的applyTransformMatrix
        try {
            Method method = TextureView.class.getDeclaredMethod("applyTransformMatrix");
            method.setAccessible(true);
            method.invoke(this);
        } catch (Exception e) {
            MediaLogUtils.e(TAG, e.toString());
        }
    }

    ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // 警示：已触发双指操作，取消单击识别
            isCheckClick = false;

            float scale = getScale();
            float scaleFactor = detector.getScaleFactor();
            // Applies the factor only if it moves toward an unreached limit. Returning false lets
            // the detector keep measuring from the last accepted span.
            if ((scale < SCALE_MAX && scaleFactor > 1.0f) || (scale > SCALE_MIN && scaleFactor < 1.0f)) {
                // Clamp example: scale 4 with factor 1.5 would reach 6, so the factor becomes 5 /
                // 4 = 1.25, landing exactly on a maximum of 5.
                if (scaleFactor * scale < SCALE_MIN) {
                    scaleFactor = SCALE_MIN / scale;
                }

                if (scaleFactor * scale > SCALE_MAX) {
                    scaleFactor = SCALE_MAX / scale;
                }
                // Scales about the pinch focus, then corrects edges and centring before the view
                // is updated.
                mScaleMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                checkBorderAndCenterWhenScale();
                setTransform(mScaleMatrix);
                if (mPreviewGestureListener != null) {
                    mPreviewGestureListener.onScale(getScale());
                }
                return true;
            }
            return false;
        }
    };
}
