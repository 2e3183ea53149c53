/*
 * Shows a square thumbnail: an image filling the frame with a video indicator centred over it at
 * half size. As a HttpSource.LoadingView it keeps the data id and loaded flag that a loader sets
 * and reads through the interface methods, and updateBitmap swaps in each new image.
 */
package com.nordevik.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ThumbImageView extends FrameLayout implements HttpSource.LoadingView {
    private ImageView mImageView, mVideoIndicator;
    private String mDataId;
    private boolean mIsLoaded = false;
    private Context mCtx;

    public ThumbImageView(Context context) {
        this(context, null);
    }

    public ThumbImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        mImageView = new ImageView(mCtx);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Both children fill the frame and are centred; onMeasure then shrinks the indicator, so
        // it sits in the middle.
        addView(mImageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        
        mVideoIndicator = new ImageView(mCtx);
        mVideoIndicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mVideoIndicator, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }
    
    public void setVideoIndicator(Bitmap bitmap) {
        mVideoIndicator.setImageBitmap(bitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width, height;
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Height copies width to keep the view square whatever height the parent offers. Example:
        // width 200 gives the image 200×200 and the indicator 100×100.
        height = width;
        mImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mVideoIndicator.measure(MeasureSpec.makeMeasureSpec(width/2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height/2, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    public void updateBitmap(Bitmap bitmap, boolean isLoaded) {
        // The flag records whether this bitmap is the final one, as passed by the caller; the
        // image is shown either way.
        mIsLoaded = isLoaded;
        mImageView.setImageBitmap(bitmap);
        requestLayout();
    }

    @Override
    public void setDataId(String dataId) {
        mDataId = dataId;
    }

    @Override
    public String getDataId() {
        return mDataId;
    }

    @Override
    public boolean isLoaded() {
        return mIsLoaded;
    }

}
