/*
 * Shows a CamPlayer's decoded stream on this surface. The url and listener may be set at any time:
 * startLiveView creates a player on demand, gives it the current listener and this view's surface
 * holder, and then prepares and starts it. stopLiveView stops, releases and drops the player, so
 * the next start builds a fresh one. Both are synchronized, so a start and a stop from different
 * threads cannot interleave on mPlayer.
 */
package com.jalvedex.camplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Surface that shows the camera's live stream, decoded by CamPlayer from the url set with
 * setBossUrl.
 */
public class VideoView extends SurfaceView {

	/** Stream events of the live view: end of stream and lost decoder resources. */
	public interface OnStreamEventListener extends CamPlayer.OnEventListener {
	}

	private CamPlayer mPlayer;
	private String mBossUrl;
	private OnStreamEventListener mListener;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBossUrl(String url) {
		mBossUrl = url;
	}

	public void setOnStreamEventListener(OnStreamEventListener l) {
		mListener = l;
		// A listener set while a player exists is passed on at once; otherwise startLiveView hands
		// it to the next player it creates.
		if (mPlayer != null) {
			mPlayer.setOnEosListener(l);
		}
	}

	/** Called from the controller's network thread, as is stopLiveView. */
	public synchronized void startLiveView() {
		if (mPlayer == null) {
			mPlayer = new CamPlayer();
			mPlayer.setOnEosListener(mListener);
		}
		mPlayer.setDisplay(getHolder());
		mPlayer.prepareUrl(mBossUrl);
		mPlayer.start();
	}

	public synchronized void stopLiveView() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
