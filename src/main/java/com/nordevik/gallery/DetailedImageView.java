/*
 * Shows a drawable that can be pinch-zoomed, dragged and double-tapped, drawing it through its own
 * matrix in onDraw rather than through the ImageView scale type. onTouchEvent and the detector
 * callbacks only record state and call invalidate: a drag goes into mDeltaX/mDeltaY, and a pinch
 * factor goes into mScale. onDraw folds these into mCurrentScale and the focus point. It clamps
 * the scale to 1–5 times the fit scale and keeps a larger-than-view image against the view edges
 * before building a scale-then-translate matrix. compute() runs at the start of every draw and
 * redoes the fit only when the drawable or padded view size changes.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class DetailedImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
                                                             GestureDetector.OnDoubleTapListener,
                                            GestureDetector.OnGestureListener {

    /**
     * Set from onScaleBegin until onScaleEnd; while it is set, onTouchEvent does not feed the tap
     * gesture detector.
     */
    private boolean mZoomGesture = false;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    
    /**
     * Last onScale factor, relative to the previous scale event; 1 means no change.
     */
    private float mScale = 1;
    private float mCurrentScale = 1;
    /**
     * Fit scale from compute(); onDraw keeps mCurrentScale between this value and MAX_SCALE_FACTOR
     * times it.
     */
    private float mBaseScale;
    
    /**
     * Drawable point, in drawable pixels, that onDraw places at the centre of the view.
     */
    private float mFocusX = 0;
    private float mFocusY = 0;
    
    private float mTranslateX = 0;
    private float mTranslateY = 0;
    
    /**
     * Drag in view pixels not yet applied; onDraw consumes and zeroes it only on an axis where the
     * image overflows the view.
     */
    private float mDeltaX;
    private float mDeltaY;
    
    private int mDrawableWidth = 0;
    private int mDrawableHeight = 0;
    
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    
    private int mActivePointerId;
    private float mLastX;
    private float mLastY;
    
    private static final int INVALID_POINTER_ID = -1;
    private static final int MAX_SCALE_FACTOR = 5;
    private static final int MOVE_THRESHOLD = 10;
    
    private Matrix mMatrix = new Matrix();
    
    public DetailedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivePointerId = INVALID_POINTER_ID;
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
    }
    
    public DetailedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public DetailedImageView(Context context) {
        this(context, null, 0);
    }
    
    /**
     * Fits and centres the drawable only when one exists and its intrinsic size or the padded view
     * size differs from the stored one, so zoom and pan survive ordinary redraws. The
     * cross-multiplied test picks the binding axis. For a 2000x1000 image in a 1000x1000 view,
     * 2,000,000 > 1,000,000, so width binds: base and current scale become 0.5, translateX is 0,
     * and translateY is (1000 - 500) / 2 = 250.
     */
    private void compute() {
        Drawable drawalbe = getDrawable();
        int vw = getWidth() - getPaddingRight() - getPaddingLeft();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        
        if (drawalbe != null && 
           (mDrawableWidth != drawalbe.getIntrinsicWidth() ||
            mDrawableHeight != drawalbe.getIntrinsicHeight() ||
            mViewWidth != vw || mViewHeight != vh))
        {
            mDrawableWidth = drawalbe.getIntrinsicWidth();
            mDrawableHeight = drawalbe.getIntrinsicHeight();
            mFocusX = mDrawableWidth / 2;
            mFocusY = mDrawableHeight / 2;
            
            mViewHeight  = vh;
            mViewWidth = vw;
            
            // Compute base scale and translate values
            if (mDrawableWidth * vh > mDrawableHeight * vw) {
                mBaseScale = mCurrentScale = ((float)vw / (float)mDrawableWidth);
                mTranslateX = (vw - (mDrawableWidth * mCurrentScale)) / 2f;
                mTranslateY = (vh - (mDrawableHeight * mCurrentScale)) / 2f;
            } else {
                mBaseScale = mCurrentScale = ((float)vh / (float)mDrawableHeight);
                mTranslateX = (vw - (mDrawableWidth * mCurrentScale)) / 2f;
                mTranslateY = (vh - (mDrawableHeight * mCurrentScale)) / 2f;
            }
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        Drawable drawable = getDrawable();
        this.compute();
        
        // Folds in the pending pinch factor; with a base of 0.5, the clamp keeps the result within
        // 0.5 to 2.5.
        mCurrentScale *= mScale;
        if (mCurrentScale < mBaseScale) {
            mCurrentScale = mBaseScale;
        } else if (mCurrentScale > mBaseScale * MAX_SCALE_FACTOR){
            mCurrentScale = mBaseScale * MAX_SCALE_FACTOR;
        }
        
        float drawableScaledWidth = mCurrentScale * mDrawableWidth;
        float drawableScaledHeight = mCurrentScale * mDrawableHeight;
        
        // Translation puts the focus at the view centre: translate = viewWidth / 2 - focusX *
        // scale.
        mTranslateX = (mViewWidth / 2) - (mFocusX * mCurrentScale);
        if (drawableScaledWidth < mViewWidth) {
            mFocusX = mDrawableWidth / 2;
        } else {
            // Dragging right by 100 view pixels at scale 2 moves the focus 50 drawable pixels
            // left, which raises the translation by 100, so the image follows the finger.
            mFocusX = mFocusX - mDeltaX / mCurrentScale;
            // The drag is applied once, and the translation follows the moved focus.
            mDeltaX = 0;
            mTranslateX = (mViewWidth / 2) - (mFocusX * mCurrentScale);
            // A focus less than half a view width, in drawable pixels, from the left edge would
            // expose space left of the image. Here the left edges are pinned together instead; for
            // example, view 1000 at scale 2 gives a minimum focus of 250.
            if (mFocusX < (mViewWidth / mCurrentScale) / 2) {
                mTranslateX = 0;
                mFocusX = (mViewWidth / mCurrentScale) / 2;
            } else if ((mViewWidth - mTranslateX) > (drawableScaledWidth + 0.5f)) { 
                mTranslateX = mViewWidth - (mDrawableWidth * mCurrentScale);
                mFocusX = mDrawableWidth - ((mViewWidth / mCurrentScale) / 2);
            }
        }
        
        mTranslateY = (mViewHeight / 2) - (mFocusY * mCurrentScale);
        if (drawableScaledHeight < mViewHeight) {
            mFocusY = mDrawableHeight / 2;
        } else {
            mFocusY = mFocusY - mDeltaY / mCurrentScale;
            mDeltaY = 0;
            mTranslateY = (mViewHeight / 2) - (mFocusY * mCurrentScale);
            if (mFocusY < (mViewHeight / mCurrentScale) / 2) {
                mTranslateY = 0;
                mFocusY = (mViewHeight / mCurrentScale) / 2;
            } else if ((mViewHeight - mTranslateY) > (drawableScaledHeight + 0.5f)) {
                mTranslateY = mViewHeight - (mDrawableHeight * mCurrentScale);
                mFocusY = mDrawableHeight - ((mViewHeight / mCurrentScale) / 2);
            }
        }
        
        // Scaling is set first and translation applied after, so the translation stays in view
        // pixels and is not scaled.
        mMatrix.setScale(mCurrentScale, mCurrentScale);
        mMatrix.postTranslate(mTranslateX, mTranslateY);
        
        canvas.concat(mMatrix);
        if (drawable != null) {
            drawable.draw(canvas);
        }
        canvas.restoreToCount(saveCount);
    }
    
    /**
     * Tracks one active pointer and records drag deltas for onDraw, then passes the event to the
     * detectors. Returning true keeps the rest of the gesture arriving here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        float x, y;
        final int action = ev.getAction();
        
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastX = ev.getX(0);
            mLastY = ev.getY(0);
            mActivePointerId = ev.getPointerId(0);
            break;
        case MotionEvent.ACTION_MOVE:
            final int pointerIndex = ev.findPointerIndex(mActivePointerId);
            x = ev.getX(pointerIndex) - mLastX;
            y = ev.getY(pointerIndex) - mLastY;
            // Below the threshold, mLastX/mLastY stay put, so slow motion accumulates until it
            // exceeds 10 pixels on either axis and is then applied as one step.
            if (Math.abs(x) > MOVE_THRESHOLD || Math.abs(y) > MOVE_THRESHOLD) {
                // During a pinch, the start point is only re-based, so finger travel is not also
                // taken as a pan.
                if (mScaleGestureDetector.isInProgress()) {
                    mLastX = ev.getX(pointerIndex);
                    mLastY = ev.getY(pointerIndex);
                } else {
                    mDeltaX = x;
                    mDeltaY = y;
                    invalidate();
                }
                
                mLastX = ev.getX(pointerIndex);
                mLastY = ev.getY(pointerIndex);
            }
            
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            mActivePointerId = INVALID_POINTER_ID;
            mDeltaX = mDeltaY = 0;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // When the active pointer lifts, tracking moves to the other of the first two indices
            // and restarts from its position, so the pan does not jump.
            final int liftedPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int liftedPointerId = ev.getPointerId(liftedPointerIndex);
            if (liftedPointerId == mActivePointerId) {
                int newPointerIndex = liftedPointerIndex == 0 ? 1 : 0;
                mLastX = ev.getX(newPointerIndex);
                mLastY = ev.getY(newPointerIndex);
                mActivePointerId = ev.getPointerId(newPointerIndex);
            }
            break;
        default:
            // Other actions, such as a second finger going down, drop any pending drag.
            mDeltaY = mDeltaX = 0;
            break;
        }
        
        if (!mZoomGesture){
            mGestureDetector.onTouchEvent(ev);
        }
        mScaleGestureDetector.onTouchEvent(ev);
        return true;
    }

    
    /**
     * Toggles between the fit scale and twice it, re-centred. Any zoom above fit returns to fit,
     * and onDraw's clamp still applies.
     */
    @Override
    public boolean onDoubleTap(MotionEvent arg0) {
        if (mCurrentScale > mBaseScale) {
            mCurrentScale = mBaseScale;
            mFocusX = mDrawableWidth / 2;
            mFocusY = mDrawableHeight / 2;
            invalidate();
        } else {
            mCurrentScale = 2 * mBaseScale;
            mFocusX = mDrawableWidth / 2;
            mFocusY = mDrawableHeight / 2;
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {
        
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
        
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /** ScaleGestureDetector.OnScaleGestureListener Overrider */
        
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event, so it is stored here and multiplied
        // into mCurrentScale by onDraw on the redraw that invalidate requests.
        mScale = detector.getScaleFactor();
        invalidate();
        return true;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZoomGesture = true;
        // Reset so a factor left from an earlier pinch is not applied again at the start of this
        // one.
        mScale = 1;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mScale = 1;
        mZoomGesture = false;
    }
}
