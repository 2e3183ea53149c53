/*
 * Shows battery charge as an image level and blinks the icon at low charge. A text or integer
 * percentage is clamped to 0–100 and divided by 20, so levels run 0–5: 37 gives 1 and a slow
 * blink, 15 gives 0 and a fast blink, 40 gives 2 and a steady icon. Levels 0 and 1 start a
 * self-posting runnable that toggles visibility; higher levels cancel it. mAnimationRunning keeps
 * only one such chain posted.
 */
package com.nordevik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class BatteryImage extends ImageView {
	private static final String TAG = "BatteryImage";
	
	private static final int DURATION_SLOW = 600;
	private static final int DURATION_FAST = 300;
	
	private int mAimationDuration = DURATION_SLOW;
	private boolean mAnimationRunning = false;
	private boolean DEBUG = true;
	
	private int mBattery = 100;
	/**
	 * Starts at 6, which no level from setBattery can reach, so the first call always reaches
	 * setImageLevel.
	 */
	private int mImageLevel = 6;

	public BatteryImage(Context context) {
		this(context, null);
	}

	public BatteryImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BatteryImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private Runnable mAnimaionRunnable = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				setVisibility(View.INVISIBLE);
			} else {
				setVisibility(View.VISIBLE);
			}
			// Reads mAimationDuration on each repost, so a change from 600 to 300 ms applies from
			// the next toggle.
			postDelayed(this, mAimationDuration);
		}
	};	

	public int getBattery() {
		return mBattery;
	}
	/**
	 * @param valueStr: String
	 */
	public void setBattery(String valueStr) {
		int value;
		int index = valueStr.indexOf("%");
		// -1 (no "%") and 0 (a leading "%") both parse the whole string; "%50" then fails and
		// returns. "85%" has index 2 and parses "85".
		if (index <= 0) {
			try {
				value = Integer.valueOf(valueStr);
				if (DEBUG) Log.d(TAG, "Battery=" + valueStr);
			} catch (Exception e) {
				Log.e(TAG, "valueStr=" + valueStr + " invalid string!");
				return;
			}
		} else {
			if (DEBUG) Log.d(TAG, "Battery=" + valueStr + " index=" + index + " subStr=" + valueStr.substring(0, index));
			try {
				value = Integer.valueOf(valueStr.substring(0, index));
			} catch (NumberFormatException e) {
				Log.e(TAG, "valueStr=" + valueStr + " invalid string!");
				return;
			}
		}
		setBattery(value);
	}
	
	/**
	 * @param value: int
	 */
	public void setBattery(int value){
		if(value >= 100) value = 100;
		if(value <= 0) value = 0;
		mBattery = value;
		value /= 20;
		if (DEBUG) Log.d(TAG, "new level=" + value + " value=" + mBattery);
		setBatteryLevel(value);
	}

	/**
	 * @param level: int
	 */
	public void setBatteryLevel(int level) {
		if (DEBUG) Log.d(TAG, "new level=" + level);
		switch (level) {
			case 0:
				mAimationDuration = DURATION_FAST;
				if (mAnimationRunning == false) {
					post(mAnimaionRunnable);
					mAnimationRunning = true;
				}
				break;
			case 1:
				mAimationDuration = DURATION_SLOW;
				if (mAnimationRunning == false) {
					post(mAnimaionRunnable);
					mAnimationRunning = true;
				}
				break;
			default:
				// Levels 2 and up stop blinking, and the icon shows again if a blink had hidden it.
				if (mAnimationRunning) {
					setVisibility(View.VISIBLE);
				}
				// Cancelling before clearing the flag means the next low level posts one fresh
				// chain.
				this.removeCallbacks(mAnimaionRunnable);
				mAnimationRunning = false;
				break;
		}
		if (mImageLevel != level) {
			if (DEBUG) Log.d(TAG, "level changed!");
			setImageLevel(level);
			mImageLevel = level;
		}
	}

}
