package com.jalvedex.camplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CamPlayer {
	public static final String TAG = "CamPlayer";

	private static boolean sSupportNeon = false;
	private static boolean sSupportVFPv3 = false;
	private static boolean sSupportVFP = true;

	private static final int MEDIA_RESOURCE_UNAVAILABLE = 1;
	private static final int MEDIA_EOS = 2;
	private static final int MEDIA_VIDO_SIZE_CHANGED = 3;
	private static final int PREVIEW_HISTOGRAM = 4;

	public interface OnEventListener {
		void onResourceUnavailable();

		void onEos();
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(int width, int height);
	}

	public interface HistogramCallback {
		void onHistogram(byte[] data);
	}

	private int mNativeContext; // accessed by native methods
	private Surface mSurface;
	private SurfaceHolder mSurfaceHolder;

	private EventHandler mEventHandler;
	private OnEventListener mOnEventListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private HistogramCallback mHistogramCallback;

	private PowerManager.WakeLock mWakeLock = null;
	private boolean mScreenOnWhilePlaying;
	private boolean mStayAwake;

	static {
		File file = new File("/proc/cpuinfo");
		if (file.exists()) {
			try {
				/* FileReader reads text files in the default encoding. */
				FileReader fileReader = new FileReader(file);

				/* Always wrap FileReader in BufferedReader. */
				BufferedReader br = new BufferedReader(fileReader);
				while (true) {
					String line = br.readLine();
					if (line == null)
						break;
					if (line.startsWith("Features")) {
						// Neon is checked before vfpv3, so a Features line listing both loads only
						// the neon library.
						if (line.contains("neon")) {
							sSupportNeon = true;
							Log.d(TAG, "neon supported");
							System.loadLibrary("jniBossPlayer");
						} else if (line.contains("vfpv3")) {
							sSupportVFPv3 = true;
							Log.d(TAG, "vfpv3 supported");
							System.loadLibrary("jniBossPlayer_vfpv3");
						}
					}
				}
				if (br != null) {
					br.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Neither found (64-bit ARM lists asimd, which is neon), or cpuinfo could not be read: the
		// neon library, so that nativeInit has a library behind it.
		if (!sSupportNeon && !sSupportVFPv3) {
			System.loadLibrary("jniBossPlayer");
		}
		// Runs once per class load, after the CPU-specific library has been chosen.
		nativeInit();
	}

	public CamPlayer() {
		Looper looper;
		if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		Log.d(TAG, "nativeSetup");
		// The native side keeps only this weak reference, so it never keeps the player reachable;
		// postEventFromNative resolves it for each event.
		nativeSetup(new WeakReference<CamPlayer>(this));
		Log.d(TAG, "nativeSetup Finish");
	}

	public void setOnEosListener(OnEventListener l) {
		mOnEventListener = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}

	public void setHistogramCallback(HistogramCallback callback) {
		mHistogramCallback = callback;
		// Tells the native side whether to produce histogram events at all, so clearing the
		// callback stops that work.
		setHasHistogramCallback(callback != null, false);
	}

	public void setDisplay(SurfaceHolder sh) {
		if (sh != null) {
			mSurface = sh.getSurface();
		} else {
			mSurface = null;
		}
		mSurfaceHolder = sh;
		Log.d(TAG, "nativeSetSurface");
		nativeSetSurface(mSurface);
		Log.d(TAG, "nativeSetSurface Finish");
		updateSurfaceScreenOn();
	}

	public int prepareUrl(String path) {
		int rc = 1;
		// Serialises native calls made on this instance with start, stop and release.
		synchronized (this) {
			Log.d(TAG, "nativePrepare");
			rc = nativePrepare(path);
			Log.d(TAG, "nativePrepare Finish");
		}
		return rc;
	}

	public int start() {
		int rc = 1;
		synchronized (this) {
			stayAwake(true);
			Log.d(TAG, "nativeStart");
			rc = nativeStart();
			Log.d(TAG, "nativeStart Finish");
		}
		return rc;
	}

	public int stop() {
		int rc = 1;
		synchronized (this) {
			stayAwake(false);
			Log.d(TAG, "nativeStop");
			rc = nativeStop();
			Log.d(TAG, "nativeStop Finish");
		}
		return rc;
	}

	public int release() {
		Log.w(TAG, "release");
		int rc = 1;
		synchronized (this) {
			// This releases the wake lock before the native side is deinitialised.
			stayAwake(false);
			updateSurfaceScreenOn();
			Log.d(TAG, "nativeDeinit");
			rc = nativeDeinit();
			Log.d(TAG, "nativeDeinit Finish");

		}
		return rc;
	}

	/**
	 * Set the low-level power management behavior for this MediaPlayer. This
	 * can be used when the media player is not playing through a SurfaceHolder
	 * set with {@link #setDisplay(SurfaceHolder)} and thus can use the
	 * high-level {@link #setScreenOnWhilePlaying(boolean)} feature. This
	 * function has the power to keep the CPU active at a certain level during
	 * playback even with the screen is off but you should be cautious about the
	 * system's power consumption. The desired level will be cleared once the
	 * player is stopped or released completely.
	 * 
	 * @param context
	 *            the Context to use
	 * @param mode
	 *            the power/wake mode to set
	 * @see android.os.PowerManager
	 */
	public void setWakeMode(Context context, int mode) {
		// The old lock is released before it is replaced, and washeld carries its held state over
		// to the new lock.
		boolean washeld = false;
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				washeld = true;
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE lets the screen stay on for a short while after the lock is released.
		mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE,
				CamPlayer.class.getName());
		// Not reference counted, so one release drops any number of acquires, which matches the
		// isHeld checks in stayAwake.
		mWakeLock.setReferenceCounted(false);
		if (washeld) {
			mWakeLock.acquire();
		}
	}

	/**
	 * Control whether we should use the attached SurfaceHolder to keep the
	 * screen on while video playback is occurring. This is the preferred method
	 * over {@link #setWakeMode} where possible, since it doesn't require that
	 * the application have permission for low-level wake lock access.
	 * 
	 * @param screenOn
	 *            Supply true to keep the screen on, false to allow it to turn
	 *            off.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		// The surface is only touched when the setting actually changes.
		if (mScreenOnWhilePlaying != screenOn) {
			mScreenOnWhilePlaying = screenOn;
			updateSurfaceScreenOn();
		}
	}

	/**
	 * Dispatches native events on the main looper to whichever listener is registered when the
	 * message is handled.
	 */
	private class EventHandler extends Handler {
		private CamPlayer mPlayer;

		public EventHandler(CamPlayer p, Looper looper) {
			super(looper);
			mPlayer = p;
		}

		@Override
		public void handleMessage(Message msg) {
			// A zero native context means the native side has been torn down, so queued events are
			// dropped instead of delivered.
			if (mPlayer.mNativeContext == 0) {
				Log.w(TAG, "mediaplayer went away with unhandled events");
				return;
			}

			switch (msg.what) {
			case MEDIA_RESOURCE_UNAVAILABLE:
				if (mOnEventListener != null)
					mOnEventListener.onResourceUnavailable();
				return;
			case MEDIA_EOS:
				Log.i(TAG, "end of stream");
				if (mOnEventListener != null) {
					mOnEventListener.onEos();
				}
				return;
			case MEDIA_VIDO_SIZE_CHANGED:
				if (mOnVideoSizeChangedListener != null) {
					// For size changes, arg1 carries the width and arg2 the height.
					mOnVideoSizeChangedListener.onVideoSizeChanged(msg.arg1,
							msg.arg2);
				}
				return;
			case PREVIEW_HISTOGRAM:
				if (mHistogramCallback != null) {
					// For histogram events, obj carries the byte array built by the native side.
					mHistogramCallback.onHistogram((byte[]) msg.obj);
				}
				return;

			default:
				Log.e(TAG, "Unknown message type " + msg.what);
			}
		}
	}

	private void stayAwake(boolean awake) {
		if (mWakeLock != null) {
			if (awake && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			} else if (!awake && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
		mStayAwake = awake;
		updateSurfaceScreenOn();
	}

	private void updateSurfaceScreenOn() {
		if (mSurfaceHolder != null) {
			// The screen is kept on only while playing and only if keep-screen-on was requested.
			mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Log.w(TAG, "finalize");
		super.finalize();
	}

	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
		// Null means the player has been garbage collected, and the event is dropped.
		CamPlayer mp = (CamPlayer) ((WeakReference) mediaplayer_ref).get();
		if (mp == null) {
			return;
		}

		// Without a main looper there is no handler, so native events are silently discarded.
		if (mp.mEventHandler != null) {
			// Posting through the handler moves every callback from the native thread onto the
			// main thread.
			Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.mEventHandler.sendMessage(m);
		}
	}

	private static native int nativeInit();

	private native int nativeSetup(Object weakThiz);

	private native int nativeSetSurface(Object surface);

	private native int nativePrepare(String path);

	private native int nativeStart();

	private native int nativeStop();

	private native int nativeDeinit();

	private final native void setHasHistogramCallback(boolean has,
			boolean supportsIntensity);
}
