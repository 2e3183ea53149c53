/*
 * Fetches a folder listing and thumbnails over HTTP from the device at the given IP, and hands
 * decoded thumbnails to views. Listing requests run in an AsyncTask and report to the Delegate.
 * Thumbnail requests go into a bounded queue that a single background thread serves. That thread
 * decodes into a shared receive buffer, stores the result in the BitmapCache and posts delivery
 * back through the Handler made in the constructor. setBitmapCache must be called before
 * loadBitmapToView, because it supplies the cache and starts the worker; clean stops the worker
 * and cancels the listing task.
 */
package com.nordevik.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.nordevik.cameracontroller.CommandUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpSource {
	private static final String TAG = "HttpSource";
	/**
	 * Starting size of the receive buffer, 200 KiB; the buffer grows when a response fills it.
	 */
	private static final int DEFAULT_RECVBUF_SIZE = 200 * 1024;

	public static final int STATUS_OK = 0;
	public static final int STATUS_FAIL = -1;

	public interface LoadingView {
		void updateBitmap(Bitmap bitmap, boolean mutable);

		boolean isLoaded();

		void setDataId(String dataId);

		String getDataId();
	}

	public interface Delegate {
		void onMediaItemListLoaded(ArrayList<MediaItem> items);

		void onMediaItemThumbnailLoaded(MediaItem item);
	}

	/**
	 * Views are held weakly so they can still be collected; the set is searched when the view that
	 * asked for a thumbnail has since been rebound to another file.
	 */
	Set<WeakReference<LoadingView>> mViewRecords = new HashSet<WeakReference<LoadingView>>(
			64);
	String mIp;
	String mBaseUri;
	private Bitmap mLoadingBitmap;
	private BitmapCache mThumbnailCache;
	private Delegate mDelegate;

	private LoadFileListTask mLoadFileListTask;
	private Handler mMainHandler;

	private int mImageWidth = 256;
	private int mImageHeight = 256;
	private boolean mWorkerRunning = true;
	/**
	 * Bound on pending thumbnail requests, starting at 10; the queue can briefly hold one more
	 * than this value.
	 */
	private AtomicInteger mQueueSize;

	public HttpSource(String ip) {
		mIp = ip;
		mBaseUri = "http://" + ip + "/";
		mMainHandler = new Handler();
		mQueueSize = new AtomicInteger(10);
	}

	public void setLoadingBitmap(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void setDecodeQueueSizeHint(int size) {
		mQueueSize.set(size);
	}

	public void setBitmapCache(BitmapCache cache) {
		mThumbnailCache = cache;
		// The worker reads mThumbnailCache, so it is started only once a cache exists;
		// Thread.start throws if this method is called a second time.
		mThumbSourceWorker.start();
	}

	public void setImageSize(int w, int h) {
		mImageWidth = w;
		mImageHeight = h;
	}

	public void setMediaItemListDelegate(Delegate listener) {
		mDelegate = listener;
	}

	public void loadFileListAsync(String folderName, int start, int amount,
			int mediaType) {
		mLoadFileListTask = new LoadFileListTask(start, amount, mediaType);
		mLoadFileListTask.execute(folderName);
	}

	// should be called when destroy views
	public void clean() {
		if (mLoadFileListTask != null)
			mLoadFileListTask.cancel(true);
		// The flag still ends the loop if the interrupt status has been cleared before the loop
		// re-checks it.
		mWorkerRunning = false;
		// Interrupting wakes the worker out of mSourceQueue.wait().
		mThumbSourceWorker.interrupt();
	}

	private Thread mThumbSourceWorker = new Thread("thumb_source") {

		@Override
		public void run() {
			while (!Thread.interrupted() && mWorkerRunning) {
				final ThumbRequest request;

				// fix me : memory leak?
				synchronized (mSourceQueue) {
					if (mSourceQueue.isEmpty()) {
						try {
							mSourceQueue.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					// Peek rather than poll, so the request stays queued while it downloads and
					// addToSourceQueue rejects a duplicate for the same file; a spurious wakeup
					// leaves the queue empty and yields null, which the checks below skip.
					request = mSourceQueue.peekFirst();
				}

				// Skips the download when an earlier request has already cached this file.
				if (request != null
						&& mThumbnailCache.getBitmapFromMemCache(request.item
								.getFileName()) == null) {
					String uri = "/DCIM/" + request.item.getFolderName()
							+ "/" + request.item.getFileName();
					uri += "?thumb=1";
					String loadFrom = CommandUtils.buildHttpCgi(mIp, uri);
					final Bitmap bitmap = loadBitmapInternal(loadFrom,
							mImageWidth, mImageHeight);

					if (bitmap != null) {
						mThumbnailCache.addBitmapToCache(
								request.item.getFileName(), bitmap);

						// Delivery to views and the delegate happens on the Handler's thread, not
						// on the worker.
						mMainHandler.post(new Runnable() {
							@Override
							public void run() {
								onNewThumbnailLoaded(request, bitmap);
							}
						});
					}
				}

				if (request != null) {
					synchronized (mSourceQueue) {
						// Removes the first entry equal to this one, which means the first with
						// the same file name.
						mSourceQueue.remove(request);
					}
				}
			}
		}
	};

	private LinkedList<ThumbRequest> mSourceQueue = new LinkedList<ThumbRequest>();

	class ThumbRequest {
		/**
		 * LinkedList.contains and remove use this equality, so two requests for the same file
		 * count as one whatever view they target.
		 */
		public boolean equals(Object o) {
			ThumbRequest another = (ThumbRequest) o;
			return another.item.getFileName().equals(item.getFileName());
		}

		MediaItem item;
		WeakReference<LoadingView> viewRef;
	}

	public void onNewThumbnailLoaded(ThumbRequest request, Bitmap bitmap) {
		if (request == null)
			return;

		if (request.viewRef != null) {
			LoadingView view = request.viewRef.get();

			if (view != null) {
				// Example: a view asked for "a.jpg" but was rebound to "b.jpg", so its data id no
				// longer matches and the bitmap goes to whichever registered view now shows
				// "a.jpg".
				if (view.getDataId() != null
						&& view.getDataId().equals(request.item.getFileName()))
					view.updateBitmap(bitmap, true);
				else {
					// if view's data has continuously changed two times with
					// bitmap loading data, the view will get a wrong bitmap, so
					// give it another correct bitmap.
					// fix me,like above the view may receive another disturb thumb-nail
					for (WeakReference<LoadingView> ref : mViewRecords) {
						LoadingView v = ref.get();
						if (v != null
								&& request.item.getFileName().equals(
										v.getDataId())) {
							v.updateBitmap(bitmap, true);
							break;
						}
					}
				}
			} else {
				Log.e(TAG, "the view is free " + request.item.getFileName());
			}
		} else {
			Log.e(TAG, "weakRef is null " + request.item.getFileName());
		}

		if (mDelegate != null)
			mDelegate.onMediaItemThumbnailLoaded(request.item);
	}

	public void addNewLoadingView(LoadingView view) {
		mViewRecords.add(new WeakReference<HttpSource.LoadingView>(view));
	}

	public Bitmap loadBitmapToView(MediaItem item, LoadingView updateView) {
		// Returns the cached bitmap, or null when a load has been queued instead.
		Bitmap value = mThumbnailCache.getBitmapFromMemCache(item.getFileName());

		// The data id is set first so that a later delivery can check that the view still shows
		// this file.
		updateView.setDataId(item.getFileName());
		if (value != null) {
			updateView.updateBitmap(value, true);
		} else {
			updateView.updateBitmap(mLoadingBitmap, false);
			ThumbRequest request = new ThumbRequest();
			request.item = item;
			request.viewRef = new WeakReference<HttpSource.LoadingView>(
					updateView);
			addToSourceQueue(request);
		}
		return value;
	}

	@SuppressWarnings("unused")
	private void dumpThumbReqQueue() {
		Log.d(TAG, "dumpSourceQueue");
		for (ThumbRequest req : mSourceQueue) {
			Log.d(TAG, "  " + req.item.getFileName());
		}
	}

	/**
	 * Oldest requests are dropped first. Example with a hint of 10: with 11 entries, one is
	 * removed, leaving 10; after the add there are 11 entries. notify wakes the single worker.
	 */
	private void addToSourceQueue(ThumbRequest request) {
		synchronized (mSourceQueue) {
			if (mSourceQueue.contains(request))
				return;

			// TODO : check mem cache here

			while (mSourceQueue.size() > mQueueSize.get())
				mSourceQueue.removeFirst();
			mSourceQueue.addLast(request);

			mSourceQueue.notify();
		}
	}

	/**
	 * Touched only by the worker thread; it grows when needed and never shrinks.
	 */
	private byte[] mRecvBuf = new byte[DEFAULT_RECVBUF_SIZE];

	private Bitmap loadBitmapInternal(String uri, int width, int height) {
		Bitmap bitmap = null;
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(uri);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setReadTimeout(30000);
			urlConn.setConnectTimeout(5000);

			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A length of -1 (unknown) or 0 skips the read loop, so no bitmap is decoded.
				int len = urlConn.getContentLength();

				BufferedInputStream input = new BufferedInputStream(
						urlConn.getInputStream());

				int readBytes;
				int recvBytes = 0;
				int totalLen = len;
				while (totalLen > 0) {
					// Example: with a 200 KiB buffer and a 300 KiB body, the full buffer grows to
					// min(300 KiB, 400 KiB). copyOf keeps the bytes already read, and the long
					// multiply keeps the doubling from overflowing.
					if (recvBytes == mRecvBuf.length) {
						Log.w(TAG, "use a larger recv buffer");
						mRecvBuf = Arrays.copyOf(mRecvBuf,
								(int) Math.min(len, mRecvBuf.length * 2L));
					}
					readBytes = input.read(mRecvBuf, recvBytes,
							Math.min(totalLen, mRecvBuf.length - recvBytes));
					if (readBytes < 0)
						break;
					totalLen -= readBytes;
					recvBytes += readBytes;
				}

				if (recvBytes > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					// The sample size comes from Utils, given the received bytes and the target
					// width and height.
					options.inSampleSize = Utils.computeSampleSizeFromMemory(
							mRecvBuf, 0, recvBytes, width, height);
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeByteArray(mRecvBuf, 0,
							recvBytes, options);
				}

				input.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}

		return bitmap;
	}

	class LoadFileListTask extends
			AsyncTask<String, Integer, ArrayList<MediaItem>> {
		private int mStart;
		private int mAmount;
		private int mMediaType;

		/**
		 * Defaults: start 0, amount 0, both images and videos.
		 */
		public LoadFileListTask() {
			this(0, 0, MediaItem.MEDIA_TYPE_IMAGE | MediaItem.MEDIA_TYPE_VIDEO);
		}

		public LoadFileListTask(int start, int amount, int mediaType) {
			mStart = start;
			mAmount = amount;
			mMediaType = mediaType;
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(String... params) {
			return loadFileListInternal(params[0], this, mStart, mAmount,
					mMediaType);
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			// Runs on the main thread; AsyncTask skips this when the task was cancelled.
			if (mDelegate != null)
				mDelegate.onMediaItemListLoaded(result);
		}

	}

	private ArrayList<MediaItem> loadFileListInternal(String folder,
			AsyncTask task, int start, int amount, int mediaType) {
		ArrayList<MediaItem> items = new ArrayList<MediaItem>();
		HttpURLConnection urlConn = null;
		StringBuilder mediaArgs = new StringBuilder();

		// bit 0: images, bit 1: videos
		if ((mediaType & MediaItem.MEDIA_TYPE_IMAGE) == MediaItem.MEDIA_TYPE_IMAGE) {
			mediaArgs.append("&image=1");
		}
		if ((mediaType & MediaItem.MEDIA_TYPE_VIDEO) == MediaItem.MEDIA_TYPE_VIDEO) {
			mediaArgs.append("&video=1");
		}

		try {
			// Example: folder "100", amount 20 and start 0 give "/DCIM/100/?limit=20&start=0"
			// before buildHttpCgi. The media flags are appended to its result.
			String uri = String.format(Locale.US, "/DCIM/%s/", folder);
			uri += "?limit=";
			uri += amount;
			uri += "&start=";
			uri += start;

			uri = CommandUtils.buildHttpCgi(mIp, uri);
			uri += mediaArgs.toString();

			URL url = new URL(uri);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setReadTimeout(60000);
			urlConn.setConnectTimeout(5000);

			items.clear();

			int rc = urlConn.getResponseCode();
			Log.d(TAG, "Http url:" + url);
			Log.d(TAG, "Http RC:" + rc);
			if (rc == HttpURLConnection.HTTP_OK) {
				BufferedReader input = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
					Log.d(TAG, "Line:" + line);
					String fileName = line.trim();
					// After trimming, lines of zero or one character, such as blank lines, are
					// ignored; each other line becomes one item in that folder.
					if (fileName.length() > 1) {
						MediaItem item = new MediaItem(folder, fileName);
						items.add(item);

						Log.d(TAG, "One MediaItem, path:" + folder + " fineName:" + fileName);
					}
					// Cancellation is checked after each line, so a cancelled task ends with the
					// items read so far.
					if (task != null && task.isCancelled())
						break;
				}
				input.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConn != null)
				urlConn.disconnect();
		}

		// A failed connection or a non-200 status yields an empty list, never null.
		return items;
	}

}
