/*
 * Mirrors the controller's own visibility onto a TextView given at construction, showing it on
 * show() and hiding it on hide().
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.Log;
import android.widget.MediaController;
import android.widget.TextView;

public class MyMediaController extends MediaController {
    private static final String TAG = "MediaController";
    private TextView mTextView;
    
    /**
     * textView must not be null, since show and hide use it directly.
     */
    public MyMediaController(Context context, TextView textView) {
        super(context);
        mTextView = textView;
    }
    
    public void show() {
    	super.show();
        Log.i(TAG, "onShow()");
        mTextView.setVisibility(TextView.VISIBLE);
     }
    
    public void hide() {
    	super.hide();
        Log.i(TAG, "hide()");
        mTextView.setVisibility(TextView.INVISIBLE);
     }

}
