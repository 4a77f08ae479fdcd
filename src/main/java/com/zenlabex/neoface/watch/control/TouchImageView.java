/*
 * Shows an image that can be panned with one finger and pinch-zoomed by drawing an ImageView
 * through one shared Matrix in MATRIX scale type. onMeasure fits and centers the drawable once.
 * The touch listener then sends each event first to a ScaleGestureDetector and then to its own
 * DOWN/MOVE/UP handling. Both paths change the matrix and then call correctPosition to pull the
 * image back into bounds. State goes to DRAG on DOWN, to ZOOM when a pinch begins, and back to
 * NONE on UP or POINTER_UP; only DRAG lets MOVE pan.
 */
package com.zenlabex.neoface.watch.control;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private int width;
    private int height;

    private static final int DEFAULT_DELTA = 3;
    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MAX_SCALE = 4.0f;

    private final PointF currPoint = new PointF();
    private final PointF downPoint = new PointF();
    private final float[] matrixValues = new float[9];
    private float origWidth;
    private float origHeight;
    /**
     * Zoom relative to the size fitted in onMeasure, where 1 means fitted; onScale keeps it
     * between minScale and maxScale, and origWidth or origHeight times this is the size on screen.
     */
    private float calcScale = 1.0f;

    private float minScale = DEFAULT_MIN_SCALE;
    private float maxScale = DEFAULT_MAX_SCALE;

    private final Matrix matrix = new Matrix();
    private TouchState state = TouchState.NONE;

    private ScaleGestureDetector scaleDetector;

    private enum TouchState {
        NONE,
        DRAG,
        ZOOM
    }

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        scaleDetector = new ScaleGestureDetector(context, new SimpleScaleListener());

        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                //对触摸事件的监听，通过事件来控制图片的状态
                scaleDetector.onTouchEvent(event);
                // The detector runs first so that a pinch starting in this event has already set
                // ZOOM before the MOVE case checks for DRAG, which keeps pinch moves from also
                // panning.
                onTouchInternal(event);
                invalidate();

                // Consuming every event keeps the whole gesture coming to this view, and View's
                // own click handling is not reached, so the tap is raised by performClick on UP.
                return true;
            }

            private void onTouchInternal(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        currPoint.set(event.getX(), event.getY());
                        downPoint.set(event.getX(), event.getY());
                        state = TouchState.DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (state == TouchState.DRAG) {
                            // calcDelta zeroes the move on any axis where the zoomed image fits
                            // inside the view, so a fitted image can only pan along an axis where
                            // it overflows.
                            float deltaX = calcDelta(event.getX() - currPoint.x, width, origWidth * calcScale);
                            float deltaY = calcDelta(event.getY() - currPoint.y, height, origHeight * calcScale);
                            matrix.postTranslate(deltaX, deltaY);
                            currPoint.set(event.getX(), event.getY());
                            correctPosition();
                            // matrixValues holds the translation read in correctPosition before its
                            // clamp; while it is non-zero the parent is asked not to intercept, so
                            // the drag stays with the image.
                            if (0 != matrixValues[Matrix.MTRANS_X]) {
                                disallowInterceptTouchEvent(true);
                            } else {
                                disallowInterceptTouchEvent(false);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Counts as a tap when the finger lifts under 3 px from where it went
                        // DOWN on both axes.
                        int deltaX = (int) Math.abs(event.getX() - downPoint.x);
                        int deltaY = (int) Math.abs(event.getY() - downPoint.y);
                        if (deltaX < DEFAULT_DELTA && deltaY < DEFAULT_DELTA) {
                            performClick();
                        }
                        state = TouchState.NONE;
                        break;
                    // Lifting a finger of a pinch also ends panning; MOVE then does nothing until
                    // the next DOWN starts a new DRAG.
                    case MotionEvent.ACTION_POINTER_UP:
                        state = TouchState.NONE;
                        break;
                    default:
                        break;
                }
                setImageMatrix(matrix);

            }
        });

        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    private void disallowInterceptTouchEvent(boolean flag) {
        ViewParent viewParent = getParent();
        if (viewParent != null) {
            viewParent.requestDisallowInterceptTouchEvent(flag);
        }
    }

    private boolean isNotInitView() {
        return 0 == width || 0 == height;
    }

    private boolean isDrawable() {
        return getDrawable() != null &&
                getDrawable().getIntrinsicWidth() != 0 &&
                getDrawable().getIntrinsicHeight() != 0;
    }

    /**
     * Returns the shift that brings a translation back into range, or 0 when it is already in
     * range. Content no larger than the view must sit inside it, with trans in [0, viewSize -
     * contentSize]; larger content must cover it, with trans in [viewSize - contentSize, 0]. For
     * viewSize 1080 and contentSize 2160 the range is [-1080, 0], so trans 50 returns -50 and
     * trans -1200 returns 120.
     */
    private float calcPosition(float trans, float viewSize, float contentSize) {
        float returnValue = 0;
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans) {
            returnValue = minTrans - trans;
        } else if (trans > maxTrans) {
            returnValue = maxTrans - trans;
        }
        return returnValue;
    }

    private float calcDelta(float delta, float viewSize, float contentSize) {
        return contentSize <= viewSize ? 0 : delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the image only once, so later measures keep the current zoom and pan. Without a
        // drawable of non-zero size, width and height stay 0 and the view measures 0 by 0 until a
        // later pass finds one.
        if (isNotInitView() && isDrawable()) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            // The smaller ratio fits the whole image inside the view. A 1080 by 1920 view and a
            // 540 by 540 drawable give min(2, 3.56) = 2. The spare space is 0 across and 840 down,
            // origWidth and origHeight become 1080, and the image moves down 420 to center it.
            float scale = Math.min((float) width / (float) getDrawable().getIntrinsicWidth(),
                    (float) height / (float) getDrawable().getIntrinsicHeight());

            float redundantXSpace = width - (scale * getDrawable().getIntrinsicWidth());
            float redundantYSpace = height - (scale * getDrawable().getIntrinsicHeight());
            origWidth = width - redundantXSpace;
            origHeight = height - redundantYSpace;
            matrix.setScale(scale, scale);
            matrix.postTranslate(redundantXSpace / 2, redundantYSpace / 2);
            setImageMatrix(matrix);
            correctPosition();
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Reads the matrix translation into matrixValues and adds the per-axis shift from
     * calcPosition, using the zoomed sizes. It runs after each change to the matrix: the fit, a
     * drag and a scale.
     */
    private void correctPosition() {
        matrix.getValues(matrixValues);
        float x = calcPosition(matrixValues[Matrix.MTRANS_X], width, origWidth * calcScale);
        float y = calcPosition(matrixValues[Matrix.MTRANS_Y], height, origHeight * calcScale);

        if (x != 0 || y != 0) {
            matrix.postTranslate(x, y);
        }
    }

    /**
     * 监听缩放操作
     */
    private class SimpleScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            state = TouchState.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            // calcScale is clamped and scaleFactor is rebuilt from it, so the matrix never passes
            // the limits. With calcScale 3.5, a factor of 1.2 would give 4.2; calcScale becomes 4
            // and the factor becomes 4 / 3.5, about 1.143.
            float origScale = calcScale;
            calcScale = calcScale * scaleFactor;

            if (calcScale > getMaxScale()) {
                calcScale = getMaxScale();
                scaleFactor = getMaxScale() / origScale;
            } else if (calcScale < getMinScale()) {
                calcScale = getMinScale();
                scaleFactor = getMinScale() / origScale;
            }

            // While the zoomed image still fits the view on either axis, it scales about the view
            // center and so stays centered. Once it overflows on both axes, it scales about the
            // fingers' focus point.
            if (origWidth * calcScale <= width || origHeight * calcScale <= height) {
                matrix.postScale(scaleFactor, scaleFactor, width / 2, height / 2);
            } else {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            setImageMatrix(matrix);
            correctPosition();

            return true;
        }
    }

    public void setMaxScale(float maxScale) {
        if (0 < maxScale) {
            this.maxScale = maxScale;
        }
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public void setMinScale(float minScale) {
        if (0 < minScale) {
            this.minScale = minScale;
        }
    }
}
