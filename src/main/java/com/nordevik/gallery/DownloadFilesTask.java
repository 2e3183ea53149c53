/*
 * Downloads the given URLs one by one on a background thread into folders derived from each URL.
 * It stops with false at the first URL that fails, answers with a status other than 200, or is
 * cancelled. onPreExecute takes a partial wake lock and a Wi-Fi lock, and releaseLocks drops them
 * from onPostExecute or onCancelled. Each completed file's path is added to a list under the
 * task's monitor and passed to MediaScannerConnection. Progress is published as a percentage alone
 * for one URL, or as percentage, index and total for several.
 */
package com.nordevik.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.nordevik.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadFilesTask extends AsyncTask<URL, Integer, Boolean> {

    private static final String TAG = "DownloadFilesTask";
    private static final boolean DEBUG = true ;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Limits the storage check to the first URL's folder.
     */
    private boolean mExecOnceFlag = true;
    private Context mContext;
    private ArrayList<String> mDownloadedFiles = new ArrayList<String>();

    public DownloadFilesTask(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the task's own list rather than a copy; the background thread keeps adding to it
     * under the same lock.
     */
    public ArrayList<String> getDownloadedFiles() {
        synchronized (this) {
            return mDownloadedFiles;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) mContext
                .getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "DownloadWakeLock");
        mWakeLock.acquire();
        WifiManager wm = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        // Versions newer than HONEYCOMB_MR1 get the high-performance Wi-Fi mode, and older ones
        // get the full mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            mWifiLock = wm
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                            "DownloadFilesTask");
        } else {
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "DownloadFilesTask");
        }
        mWifiLock.acquire();
    }

    @Override
    protected Boolean doInBackground(URL... params) {
        // Return true if successful, false otherwise
        int count;
        // One 2 KiB buffer is reused for every file.
        byte data[] = new byte[1024 * 2];
        // Cancellation is checked before each URL and after each buffer read.
        for (int i = 0; i < params.length&& !isCancelled(); i++) {
            URL url = params[i];
            if (DEBUG) {
                Log.d(TAG, "params.length=" + params.length + " url=" + params[i]);
            }

            String folderName = FileUtils.folderNameFromUrl(url);
            String fileName = FileUtils.fileNameFromUrl(url);
            File folder = FileUtils.ensureFolder(folderName);
            // A missing folder ends the whole task, not just this URL.
            if(folder == null){
                return false;
            }
            if (mExecOnceFlag) {
                if (!FileUtils.storageWritable(folder)) {
                    return false;
                }
                mExecOnceFlag = false;
            }
            File file = new File(folder, fileName);
            boolean result = false;
            HttpURLConnection con = null;
            BufferedInputStream input = null;
            BufferedOutputStream output = null;
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(30000 /* milliseconds */);
                con.setConnectTimeout(10000 /* milliseconds */);
                // Any status other than 200 leaves result false, which ends the task after
                // cleanup.
                int response = con.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    int totalByteReadSofar = 0;
                    // -1 when the server sends no length; the progress guard below handles that
                    // case.
                    int fileSize = con.getContentLength();
                    input = new BufferedInputStream(
                            con.getInputStream());
                    output = new BufferedOutputStream(
                            new FileOutputStream(file));

                    while ((count = input.read(data)) != -1 && !isCancelled()) {
                        output.write(data, 0, count);
                        totalByteReadSofar += count;
                        // Skips progress when the reported length is zero or unknown (-1), avoiding
                        // a division by zero or a negative percentage.
                        if (fileSize <= 0) {
                            continue;
                        }
                        if (params.length == 1) {
                            // Computed in float so bytes × 100 cannot overflow an int; for
                            // example, 1,048,576 of 4,194,304 bytes gives 25.
                            publishProgress((int) (totalByteReadSofar * 100.0f / fileSize));
                        } else {
                            publishProgress(
                                    (int) (totalByteReadSofar * 100.0f / fileSize),
                                    i, params.length);
                        }
                    }
                    input.close();
                    output.close();
                    // A cancel mid-file leaves it partial: not recorded, not scanned.
                    if (isCancelled()) {
                        return false;
                    }
                    result = true;
                    String filePath = file.getPath();
                    synchronized (this) {
                        mDownloadedFiles.add(filePath);
                    }
                    MediaScannerConnection.scanFile(mContext,
                            new String[] { filePath }, null, null);
                }
            } catch (MalformedURLException e) {
                // Errors are only printed; result stays false, so the task returns false once the
                // finally block has run.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closed here too when a read or write failed before the closes above.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (con != null) {
                    con.disconnect();
                }
            }

            if (!result) {
                return false;
            }
            if (params.length == 1) {
                // Each finished file reports 100, even when no length was known and no percentage
                // was published during the read.
                publishProgress(100);
            } else {
                publishProgress(100, i, params.length);
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        releaseLocks();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    /**
     * Each lock is nulled after release, so a second call does nothing.
     */
    private void releaseLocks() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }
}
