/*
 * Drives a camera reached at one IP address. Each public async method wraps the caller's listener
 * in a CgiContext and posts a runnable to one background HandlerThread. That runnable makes a
 * blocking CommandUtils request, stores any result in the context, and posts a
 * CommonCgiRespondRunnable back to the handler of the thread that built the controller, where the
 * listener gets the status and payload. All requests share one looper, so they run one at a time
 * in the order posted. A separate EventMonitor thread holds an HTTP /event connection open, splits
 * the streamed text into lines and passes some event codes to IEventNotify; it ends when the peer
 * closes or when stopEventMonitor closes a pipe that its selector also watches.
 */
package com.nordevik.cameracontroller;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.jalvedex.camplayer.VideoView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class CamController {
	/**
	 * Gates the debug logging in processPreviewCmd and in parse; warnings and info lines are
	 * logged whatever its value.
	 */
	public final static boolean DEBUG = true;
	private static final String TAG = "CamController";
	public static final int SWITCH_MODE_DELAY_TIME = 200;
	public static final int SWITCH_MODE_NOT_READY_DELAY = 1000;

	/**
	 * Status codes passed to OnCgiFinishListener; connect and GetModeRunnable produce STATUS_OK,
	 * STATUS_SERVER_ERROR and STATUS_BUSY here, and the rest come back from CommandUtils calls as
	 * they stand.
	 */
	public static final int STATUS_OK = 200;         // Good
	public static final int STATUS_ERROR = 400;    // Connection error
	public static final int STATUS_IO_ERROR =401;
	public static final int STATUS_BAD_REQUEST_ERROR =402;
	public static final int STATUS_SERVER_ERROR =403;
	public static final int STATUS_BUSY = 409;
	public static final int STATUS_RECORD_STARTED =202;
	public static final int STATUS_RECORD_STOPPED =203;
	public static final int STATUS_NOT_READY   = 210;

	public static final int STATUS_NO_CARD = 221;
	public static final int STATUS_UNFORMAT = 222;
	public static final int STATUS_BROKENCA = 223;
	public static final int STATUS_UNSUPPORT = 224;
	public static final int STATUS_LESS2G = 225;

	public static final int STATUS_AJ_NETWORK_DISCONNECT = 500;
	public static final int STATUS_AJ_NETWORK_DISABLE = 501;

	/**
	 * Property codes passed as the first argument of IEventNotify.onDslrChanged; parse sends only
	 * the ISO, quality and storage-full codes.
	 */
	public static final int EVENT_PREVIEW_SIZE_CHANGED = 1;
	public static final int EVENT_RESOLUTION_CHANGED = 2;
	public static final int EVENT_PIC_SIZE_CHANGED = 3;
	public static final int EVENT_BATTERY_CHANGED = 4;
	public static final int EVENT_PROP_CHANGED = 5;
	public static final int EVENT_ISO_CHANGED = 6;
	public static final int EVENT_QUALITY_CHANGED = 7;
	public static final int EVENT_STORAGE_FULL = 8;


	public static final String ISO_KEY = "ISO";
	public static final String PHOTO_SIZE_KEY = "Photo size";
	public static final String VIDEO_RESOLUTION_KEY = "Video resolution";

	/**
	 * Mode values compared against the result of CommandUtils.getMode; connect and GetModeRunnable
	 * treat MODE_OUT_OF_SERVICE and MODE_BUSY as failures and every other value as success.
	 */
	public static final int MODE_OUT_OF_SERVICE = 0x00;
	public static final int MODE_NO_CAM = 0x01;
	public static final int MODE_DV = 0x10;
	public static final int MODE_DV_RECORDING = 0x11;
	public static final int MODE_DSC = 0x20;
	public static final int MODE_MSC = 0x40;
	public static final int MODE_BUSY = 0x50;


	/**
	 * Action values given to CommandUtils.lockFile by lockFile and unlockFile.
	 */
	public static final int FILE_ACTION_LOCK = 0x01;
	public static final int FILE_ACTION_UNLOCK = 0x00;


	/**
	 * Timeout used by the one-argument ConnectRunnable constructor.
	 */
	public static final int DEFAULT_CONNECT_TIME_OUT = 10000;


	private String mIp = null;

	/**
	 * Port for the event connection opened in EventMonitor.run; the CGI requests receive only mIp.
	 */
	private int mPort = 80;

	private VideoView mVideoView;

	private ArrayList<CommandUtils.Config> mConfigs;

	private Handler mMainHandler;
	private HandlerThread mNetworkThread;
	private Handler mNetworkHandler;
	/**
	 * Last mode read from the camera, written by both connect and GetModeRunnable on the network
	 * thread.
	 */
	private int mMode;

	private IEventNotify mEventNotify;

	/**
	 * Element type of the list that ListDcimFileRunnable hands to CommandUtils.listDCIMfolder for
	 * filling.
	 */
	public static class FileItem {
		public String name;
		public boolean locked; // lock or unlock
		public boolean played;
	}

	/**
	 * Turns off HTTP keep-alive for the whole process. The no-argument Handler binds to the
	 * calling thread's Looper, so the constructing thread must have one, and every listener
	 * callback runs on that thread. The network thread starts at once and lives until close().
	 */
	public CamController(String ip) {
		mIp = ip;
		System.setProperty("http.keepAlive", "false");
		mMainHandler = new Handler();

		mNetworkThread = new HandlerThread("network_thread",android.os.Process.THREAD_PRIORITY_DEFAULT);
		mNetworkThread.start();
		mNetworkHandler = new Handler(mNetworkThread.getLooper());
	}

	public void setVideoView(VideoView videoview) {
		mVideoView = videoview;
	}

	/**
	 * Only forwards the URL; throws when no view has been attached with setVideoView.
	 */
	public void setVideoUrl(String url) throws IllegalStateException {
		if(mVideoView != null)
			mVideoView.setBossUrl(url);
		else
			throw new IllegalStateException("the video view is empty");
	}

	public String getIp(){
		return mIp;
	}

	/**
	 * Linear search of the loaded configs by name, returning the first match's current_value.
	 * Returns null for an empty or null key, when no config list is loaded (for example after
	 * close()), or when no name matches.
	 */
	public String getConfig(String key){
		String value = null;
		if(TextUtils.isEmpty(key) || mConfigs == null)
			return value;

		Iterator<CommandUtils.Config> iter = mConfigs.iterator();
		while(iter.hasNext()){
			CommandUtils.Config cfg = iter.next();
			if(key.equals(cfg.name)){
				value = cfg.current_value;
				break;
			}
		}
		return value;
	}


	/**
	 * Single callback for every async request; the Object is the CgiContext payload, whose type
	 * depends on the request (a RecordingInfo, an Integer mode, a list, a path, a Config) and
	 * which is null when the request set nothing.
	 */
	public static interface OnCgiFinishListener {
		void onCgiFiished(int status, Object context);
	}

	public static interface OnCommandFinishedListener {
		void onCapture(int status, String path);

		void onConnected(int status);

		void onGetMode(int mode);

		void onLiveViewStart(int status);

		void onLiveViewStop(int status);

		void onRecordingStatus(int status, CommandUtils.RecordingInfo info);

		void onStartRecording(int status, CommandUtils.RecordingInfo info);

		void onStopRecording(int status, String path);

		void onSwitchToDSC(int status);

		void onSwitchToDV(int status);

		void onSwitchToMSC(int status);
	}



	/**
	 * Makes no network request and only drives the local VideoView, so the result is STATUS_OK in
	 * every case, including when no view is attached. Here true starts live view and false stops
	 * it.
	 */
	private int processPreviewCmd(boolean isPreview) {
		int status = STATUS_OK;
		if (status == STATUS_OK && isPreview && mVideoView != null) {
			if(DEBUG)Log.d(TAG, "call mVideoView.startLiveView();");
			mVideoView.startLiveView();
		}

		if (!isPreview && mVideoView != null) {
			if(DEBUG)Log.d(TAG, "call mVideoView.stopLiveView()");
			mVideoView.stopLiveView();
		}

		return status;
	}


	/**
	 * Posts the mode probe and starts the event monitor right away, without waiting for the
	 * probe's result.
	 */
	public void connectAync(OnCgiFinishListener l, int timeOut) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new ConnectRunnable(cxt, timeOut));
		startEventMonitor();
	}

	/**
	 * Stops the event monitor before quitting the network thread; once the thread is gone, later
	 * async calls are posted to a dead looper and never run.
	 */
	public void disconnectAync() {
		Log.i(TAG, "disconnectAync");
		stopEventMonitor();
		close();
	}

	/**
	 * Quitting the looper drops any requests still queued behind the one running now.
	 */
	public void close() {
		mConfigs = null;
		mNetworkThread.quit();
	}

	public void startRecordingAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new StartRecordingRunnable(cxt));
	}

	public void stopRecordingAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new StopRecordingRunnable(cxt));
	}

	public void captureAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new CaptureRunnable(cxt));
	}

	public void getRecordingStatusAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new GetRecordingStatusRunnable(cxt));
	}

	public void getModeAsync(OnCgiFinishListener l, int timeout) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new GetModeRunnable(cxt, timeout));
	}

	public void quitCarDV(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new QuitRunnable(cxt));
	}

	public void switchToVideoModeAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new SwitchToVideoModeRunnable(cxt));
	}

	public void switchToPhotoModeAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new SwitchToPhotoModeRunnable(cxt));
	}

	public void switchToGalleryAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new SwitchToGalleryModeRunnable(cxt));
	}

	public void startLiveviewAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new StartLiveviewRunnable(cxt));
	}

	public void stopLiveViewAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new StopLiveviewRunnable(cxt));
	}

	/**
	 * Maps the probed mode to a status, for example MODE_BUSY (0x50) gives STATUS_BUSY (409) and
	 * MODE_DV (0x10) gives STATUS_OK. The mode is kept in mMode so ConnectRunnable can return it
	 * as the payload.
	 */
	private int connect(int timeOut) {
		mMode = CommandUtils.getMode(mIp, timeOut);
		int status = STATUS_OK;
		if (mMode == MODE_OUT_OF_SERVICE) {
			status = STATUS_SERVER_ERROR;
		} else if (mMode == MODE_BUSY) {
			status = STATUS_BUSY;
		}
		return status;
	}

	/**
	 * Carries one request's listener and, once the network thread fills it in, its result payload
	 * in ctx.
	 */
	private static class CgiContext {
		String cgi = null;
		OnCgiFinishListener l = null;
		Object ctx = null;
	}

	/**
	 * Always run on mMainHandler, so the listener is called on the constructing thread; a null
	 * listener drops the result without notice.
	 */
	class CommonCgiRespondRunnable implements Runnable {

		private CgiContext mCtx;
		private int mStatus;

		public CommonCgiRespondRunnable(int status, CgiContext ctx) {
			mCtx = ctx;
			mStatus = status;
		}

		@Override
		public void run() {
			if (mCtx.l != null)
				mCtx.l.onCgiFiished(mStatus, mCtx.ctx);
		}

	}

	/**
	 * Returns the probed mode as an Integer payload together with the mapped status.
	 */
	class ConnectRunnable implements Runnable {

		private CgiContext mCtx;
		private int mTimeOut;

		public ConnectRunnable(CgiContext ctx) {
			mCtx = ctx;
			mTimeOut = DEFAULT_CONNECT_TIME_OUT;
		}

		public ConnectRunnable(CgiContext ctx, int timeOut) {
			mCtx = ctx;
			mTimeOut = timeOut;
		}

		@Override
		public void run() {
			int status = connect(mTimeOut);
			mCtx.ctx = mMode;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class StartRecordingRunnable implements Runnable {

		private CgiContext mCtx;

		public StartRecordingRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		/**
		 * The RecordingInfo is filled in by CommandUtils and returned as the payload whatever the
		 * status, so the listener must check the status before trusting its fields.
		 */
		@Override
		public void run() {
			CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
			int status = CommandUtils.startRecording(mIp, info);
			mCtx.ctx = info;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class StopRecordingRunnable implements Runnable {

		private CgiContext mCtx;

		public StopRecordingRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
			int status = CommandUtils.stopRecording(mIp, info);
			mCtx.ctx = info;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class CaptureRunnable implements Runnable {

		private CgiContext mCtx;

		public CaptureRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
			int status = CommandUtils.capture(mIp, info);
			mCtx.ctx = info;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class GetRecordingStatusRunnable implements Runnable {

		private CgiContext mCtx;

		public GetRecordingStatusRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			CommandUtils.RecordingInfo info = new CommandUtils.RecordingInfo();
			int status = CommandUtils.getRecordingStatus(mIp, info);
			mCtx.ctx = info;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * Repeats connect's mode-to-status mapping with a caller-chosen timeout, and likewise updates
	 * mMode and returns it as the payload.
	 */
	class GetModeRunnable implements Runnable {

		private CgiContext mCtx;
		private int mTimeout;
		public GetModeRunnable(CgiContext ctx, int timeout) {
			mCtx = ctx;
			mTimeout = timeout;
		}

		@Override
		public void run() {
			mMode = CommandUtils.getMode(mIp, mTimeout);
			int status = STATUS_OK;
			if (mMode == MODE_OUT_OF_SERVICE) {
				status = STATUS_SERVER_ERROR;
			} else if (mMode == MODE_BUSY) {
				status = STATUS_BUSY;
			}
			mCtx.ctx = mMode;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * Uses a 3000 ms timeout, while the three mode switches below wait up to 60000 ms each and
	 * hold the network thread for that long.
	 */
	class QuitRunnable implements Runnable {

		private CgiContext mCtx;

		public QuitRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = CommandUtils.processCommonCommand(mIp, CommandUtils.CGI_QUIT, 3000);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class SwitchToVideoModeRunnable implements Runnable {

		private CgiContext mCtx;

		public SwitchToVideoModeRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = CommandUtils.processCommonCommand(mIp, CommandUtils.CGI_SWITCH_TO_VIDEO_MODE, 60000);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}


	class SwitchToPhotoModeRunnable implements Runnable {

		private CgiContext mCtx;


		public SwitchToPhotoModeRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = CommandUtils.processCommonCommand(mIp, CommandUtils.CGI_SWITCH_TO_PHOTO_MODE, 60000);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class SwitchToGalleryModeRunnable implements Runnable {

		private CgiContext mCtx;

		public SwitchToGalleryModeRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = CommandUtils.processCommonCommand(mIp, CommandUtils.CGI_SWITCH_TO_GALLERY_MODE, 60000);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * Runs processPreviewCmd on the network thread rather than the main one, then reports through
	 * the main handler like the network requests.
	 */
	class StartLiveviewRunnable implements Runnable {

		private CgiContext mCtx;


		public StartLiveviewRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = processPreviewCmd(true);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	class StopLiveviewRunnable implements Runnable {

		private CgiContext mCtx;

		public StopLiveviewRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {

			int status = processPreviewCmd(false);
			Log.d(TAG, "SAM processPreviewCmd return. status:" + status);
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * The payload list is set only on STATUS_OK and holds the date config first and the time
	 * config second; on failure the listener gets a null payload.
	 */
	class GetTimeRunnable implements Runnable {

		private CgiContext mCtx;
		private ArrayList<CommandUtils.Config> mconfigs;

		public GetTimeRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			CommandUtils.Config dateConfig = new CommandUtils.Config();
			CommandUtils.Config timeConfig = new CommandUtils.Config();
			int status = CommandUtils.getTime(mIp, 20000, dateConfig, timeConfig);
			if(status == STATUS_OK){
				mconfigs = new ArrayList<CommandUtils.Config>();
				mconfigs.add(dateConfig);
				mconfigs.add(timeConfig);
				mCtx.ctx = mconfigs;
			}
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	public void listDcimFolder(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new ListDcimFolderRunnable(cxt));
	}

	public void listFile(String folder, int mediaType, OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new ListDcimFileRunnable(cxt, folder, mediaType));
	}


	public void lockFile(String filePath, OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new LockFileRunnable(cxt, FILE_ACTION_LOCK, filePath));
	}

	public void unlockFile(String filePath, OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new LockFileRunnable(cxt, FILE_ACTION_UNLOCK, filePath));
	}

	/**
	 * Serves both lockFile and unlockFile, which differ only in the action value. The payload is
	 * the file path, so a listener shared by several requests can tell which file the status
	 * belongs to.
	 */
	class LockFileRunnable implements Runnable {

		private CgiContext mCtx;
		private int mAction;
		private String mFilePath;
		public LockFileRunnable(CgiContext ctx, int action, String filePath) {
			mCtx = ctx;
			mAction = action;
			mFilePath = filePath;
		}

		@Override
		public void run() {
			int status = CommandUtils.lockFile(mIp, mAction, mFilePath, 10000);
			mCtx.ctx = mFilePath;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}


	/**
	 * The payload is the list filled by listDCIM, returned even when the status is not OK.
	 */
	class ListDcimFolderRunnable implements Runnable {

		private CgiContext mCtx;

		public ListDcimFolderRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			ArrayList<String> fileList = new ArrayList<String>();
			int status = CommandUtils.listDCIM(mIp, 15000, true, fileList);
			mCtx.ctx = fileList;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * Passes the folder and media type with two zero arguments to listDCIMfolder; the filled
	 * FileItem list is the payload on any status.
	 */
	class ListDcimFileRunnable implements Runnable {

		private CgiContext mCtx;
		private String mFolder;
		private int mMediaType;

		public ListDcimFileRunnable(CgiContext ctx, String foler, int mediaType) {
			mCtx = ctx;
			mFolder = foler;
			mMediaType = mediaType;
		}

		@Override
		public void run() {
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			int status = CommandUtils.listDCIMfolder(mIp, mFolder,15000, 0, 0, mMediaType, fileList);
			mCtx.ctx = fileList;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}


	public static interface IEventNotify {
		void onDslrChanged(int property, Object value);
	}


	public void setEventNotify(IEventNotify onEvent) {
		mEventNotify = onEvent;
	}

	/**
	 * Each call creates a new monitor and thread and replaces the stored reference, so
	 * stopEventMonitor reaches only the most recent one.
	 */
	public void startEventMonitor() {
		mEventMonitor = new EventMonitor();
		Thread monitor = new Thread(mEventMonitor);
		monitor.setName("event_monitor");
		monitor.start();
	}

	/**
	 * Closes the monitor's sink, which ends its loop, and clears the reference.
	 */
	public void stopEventMonitor() {
		if (mEventMonitor != null) {
			mEventMonitor.stop();
			mEventMonitor = null;
		}
	}

	private EventMonitor mEventMonitor;

	/**
	 * One-shot reader of the /event stream: run() owns the socket and selector, while stop(),
	 * called from another thread, touches only the pipe sink.
	 */
	class EventMonitor implements Runnable {

		/**
		 * Holds the unterminated tail of the previous chunk, so a line split across reads is
		 * parsed once whole.
		 */
		private String mLastStr = "";
		SocketChannel mSocketChannel;
		Pipe.SourceChannel mPipeSource;
		Pipe.SinkChannel mPipeSink;
		private StringBuilder mStringBuilder;

		/**
		 * The pipe exists only to wake the selector: closing the sink makes the source readable,
		 * which run() takes as the signal to exit.
		 */
		public EventMonitor() {
			try {
				Pipe pipe = Pipe.open();
				mPipeSink = pipe.sink();
				mPipeSource = pipe.source();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mStringBuilder = new StringBuilder(256);
		}

		public void stop() {
			try {
				mPipeSink.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each byte becomes one char, so only single-byte text stays intact. Worked case: with an
		 * empty tail, the chunk "EVT 4004\nEVT 40" does not end in a newline, so "EVT 40" is kept
		 * and only "EVT 4004" is parsed, sending EVENT_ISO_CHANGED. The next chunk "05\n" rebuilds
		 * "EVT 4005\n", which clears the tail and sends EVENT_QUALITY_CHANGED. A chunk with no
		 * newline at all is kept whole as the tail and nothing is parsed.
		 */
		public void parse(byte[] data, int offset, int len) {
			mStringBuilder.delete(0, mStringBuilder.length());
			mStringBuilder.append(mLastStr);
			int i = offset;
			for (i = offset; i < len; i++) {
				mStringBuilder.append((char) data[i]);
			}
			String s = mStringBuilder.toString();
			// keep an unterminated trailing line for the next chunk
			if (!s.endsWith("\n")) {
				int index = s.lastIndexOf("\n");
				mLastStr = s.substring(index + 1);
				if (index < 0)
					index = 0;
				s = s.substring(0, index);
			} else {
				mLastStr = "";
			}
			String[] item = s.split("\n");
			for (i = 0; i < item.length; i++) {
				// Lines are space-separated tokens: "EVT" plus a code routes to the branches
				// below, "SCR" lines are logged, and lines with fewer than two tokens are skipped.
				String event[] = item[i].split(" ");
				int value = 0;
				int num = event.length;
				try {
					if (num > 1) {
						if (event[0].equals("EVT")) {
							// Code 4006 sends no notification; a four-character third token is
							// read as hex, so "EVT 4006 00ff" gives 255, which is only logged.
							if (event[1].equals("4006")) {
								if(event.length > 2){
									if(event[2].length() == 4){
										value = Integer.valueOf(event[2], 16);
										if(DEBUG){
											if(mEventNotify != null)Log.d(TAG, "event prop:" + value);
										}
									}
								}
							}else if (event[1].equals("4004") || event[1].equals("c192")) {
								if(mEventNotify != null)mEventNotify.onDslrChanged(EVENT_ISO_CHANGED, null);
							}else if (event[1].equals("4005") || event[1].equals("c193")) {
								if(mEventNotify != null)mEventNotify.onDslrChanged(EVENT_QUALITY_CHANGED, null);
							}else if (event[1].equals("400a")) {
								if(mEventNotify != null)mEventNotify.onDslrChanged(EVENT_STORAGE_FULL, null);
							}else{
								Log.w(TAG, item[i]);
							}

						}else if(event[0].equals("SCR")){
							Log.i(TAG, item[i]);
						}
					}
				} catch (NumberFormatException e) {
				}
			}
		}


		@Override
		public void run() {

			Selector selector = null;
			try {

				// Connects and sends the request in blocking mode, then switches to non-blocking,
				// which selector registration requires.
				String getCmd = "GET /event HTTP/1.1\r\n\r\n";
				ByteBuffer src = ByteBuffer.allocate(256);
				boolean isRunning = true;
				selector = Selector.open();
				mSocketChannel = SocketChannel.open();
				mSocketChannel.connect(new InetSocketAddress(mIp, mPort));
				mSocketChannel.write(ByteBuffer.wrap(getCmd.getBytes()));
				mSocketChannel.configureBlocking(false);
				mPipeSource.configureBlocking(false);
				// The loop ends when select wakes with nothing ready, when the socket read returns
				// 0 or -1 (the peer closed), or when the pipe becomes readable.
				while (isRunning) {
					mPipeSource.register(selector,SelectionKey.OP_READ);
					mSocketChannel.register(selector, SelectionKey.OP_READ);

					// Blocks with no timeout until the camera sends data or stop() closes the
					// sink.
					if (selector.select() > 0) {
						Set<SelectionKey> seletionKey = selector.selectedKeys();
						Iterator<SelectionKey> it = seletionKey.iterator();
						while (it.hasNext()) {
							SelectionKey key = it.next();
							if(key.channel().equals(mSocketChannel)){
								if (key.isReadable()) {
									src.clear();
									// The 256-byte buffer is cleared before each read, so a read
									// returns at most 256 bytes, and parse joins lines across
									// reads through mLastStr.
									int len = mSocketChannel.read(src);
									if (len > 0) {
										parse(src.array(), 0, len);
									} else
										isRunning = false;
								}
							}else if(key.channel().equals(mPipeSource)){
								// the pipe becomes readable when stop() closes its sink
								if (key.isReadable()) {
									isRunning = false;
									break;
								}
							}

						}
						it.remove();
					} else {
						isRunning = false;
					}

				}
				mSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The selector always, and the socket too when an error skipped its close above.
				try {
					if (selector != null)
						selector.close();
					if (mSocketChannel != null)
						mSocketChannel.close();
				} catch (IOException e) {
				}
			}

		}

	}

	/**
	 * The battery Config is the payload only on STATUS_OK; on any other status the listener gets
	 * null.
	 */
	class GetBatteryRunnable implements Runnable {

		private CgiContext mCtx;

		public GetBatteryRunnable(CgiContext ctx) {
			mCtx = ctx;
		}

		@Override
		public void run() {
			CommandUtils.Config bat = new CommandUtils.Config();
			int status = CommandUtils.getBattery(mIp, 10000, bat);
			if(status == STATUS_OK)
				mCtx.ctx = bat;
			mMainHandler.post(new CommonCgiRespondRunnable(status, mCtx));
		}

	}

	/**
	 * Queued behind any request already posted, like every other async call here.
	 */
	public void getBatteryAsync(OnCgiFinishListener l) {
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new GetBatteryRunnable(cxt));
	}

	public void getTimeAsync(OnCgiFinishListener l){
		CgiContext cxt = new CgiContext();
		cxt.l = l;
		mNetworkHandler.post(new GetTimeRunnable(cxt));
	}

}
