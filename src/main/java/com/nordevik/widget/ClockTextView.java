/*
 * Shows a device time and advances it locally once per second. setTime parses "HH:MM:SS" and
 * starts a one-second self-posting tick unless one is running. Each tick adds a second, carries
 * into minutes and hours, wraps 23:59:59 to 00:00:00 and redraws the time zero-padded. stop clears
 * mRunning and hides the view.
 */
package com.nordevik.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

public class ClockTextView extends TextView {
	private static final String TAG = "ClockTextView";
	private int HH, MM, SS;
	private boolean mRunning;

	public ClockTextView(Context context) {
		this(context, null);
	}

	public ClockTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClockTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Handler mHandler = new Handler();

	private Runnable mClockRunnable = new Runnable() {
		public void run() {
			if (mRunning) {
				mHandler.postDelayed(this, 1000);
				updateClockTick();
			}
		}
	};

	public void setTime(String time) {
		try {
			String[] split = time.split(":");
			// A wrong field count returns before the view is shown or the clock started; a
			// non-numeric field is only logged, and the clock goes on from its earlier fields.
			if (split.length != 3) {
				return;
			}
			HH = Integer.valueOf(split[0]);
			MM = Integer.valueOf(split[1]);
			SS = Integer.valueOf(split[2]);
			setText(time);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			Log.w(TAG, "Invalid Time Format:" + time);
		}
		setVisibility(TextView.VISIBLE);
		if (mRunning != true) {
			mRunning = true;
			postDelayed(mClockRunnable, 1000);
		}
	}

	private void updateClockTick() {
		if (SS == 59) {
			SS = 0;
			if (MM == 59) {
				MM = 0;
				if (HH == 23) {
					HH = 0;
				} else {
					HH++;
				}
			} else {
				MM++;
			}
		} else {
			SS++;
		}

		// For 9, 5 and 3, the format gives "09 05 03" and the replace gives "09:05:03".
		String deviderFriendlyResult = String.format(Locale.US, "%02d %02d %02d", HH, MM, SS).replace(" ", ":");
		setText(deviderFriendlyResult);
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mClockRunnable);
		setVisibility(TextView.INVISIBLE);
	}
}
