/*
 * Animates a connecting label with one to three trailing dots while disconnected, and shows a
 * fixed message once connected. The constructor builds the three frames from
 * R.string.wifi_connecting and starts a handler loop of empty messages every 700 ms. While
 * disconnected, each message schedules the next one and shows frame mCounter % 3. When connected,
 * the next message shows mConnectionMsg and schedules nothing, which ends the loop. updateState
 * restarts the loop on disconnect, and setConnectedMsg sets the message, with null meaning the
 * default.
 */
package com.nordevik.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordevik.conncardv.R;

public class ConnectingTextView extends TextView {
    private static final String TAG = "ConnectingTextView";
    private static final int TIME_DELAY = 700;
    private Handler mHandler;
    /**
     * These defaults are replaced in the constructor by the resource-based text.
     */
    private String mMsgConnecting0 = "Searching CarDV.  ";
    private String mMsgConnecting1 = "Searching CarDV.. ";
    private String mMsgConnecting2 = "Searching CarDV...";
    private String mMsgConnected = "CarDV";
    private String mConnectionMsg = mMsgConnected;
    public int mCounter = 0;
    private boolean mConnected = false;
    
    public ConnectingTextView(Context context) {
        this(context, null);
    }

    public ConnectingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMsgConnecting0 = getResources().getString(R.string.wifi_connecting) + ".  ";
        mMsgConnecting1 = getResources().getString(R.string.wifi_connecting) + ".. ";
        mMsgConnecting2 = getResources().getString(R.string.wifi_connecting) + "...";
        mMsgConnected = getResources().getString(R.string.wifi_connecting);
        setText(mMsgConnecting0);
        mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (!mConnected) {
					// Rescheduling before the text update keeps the loop alive as long as
					// mConnected is false.
					mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
					switch (mCounter % 3) {
					case 0:
						setText(mMsgConnecting0);
						break;
					case 1:
						setText(mMsgConnecting1);
						break;
					case 2:
						setText(mMsgConnecting2);
						break;
					default:
						break;
					}
					mCounter++;
					// Resetting keeps the counter bounded so the modulo cycle can run forever.
					if (mCounter >= 100) {
						mCounter = 0;
					}
				} else {
					setText(mConnectionMsg);
				}
				invalidate();
				return false;
			}
		});
        mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
    }
    
    public void updateState(boolean connected) {
    	// Only a change does anything. On connect, nothing is sent; the already queued message
    	// shows the connected text within 700 ms.
    	if (mConnected != connected) {
	    	mConnected= connected;
	        if (!mConnected){
	            // A message still queued from before the connect would start a second chain.
	            mHandler.removeMessages(0);
	            mHandler.sendEmptyMessageDelayed(0, TIME_DELAY);
	        }
    	}
    }

    public void setConnectedMsg(String msg) {
    	if (msg == null) {
    		mConnectionMsg = mMsgConnected;
    	} else {
    		mConnectionMsg = msg;
    	}
    }
}
