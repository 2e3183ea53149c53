/*
 * Sends one action request per URL, in turn, to a server; each request appends "?" and the cgi
 * string (action=longlock by default) to the URL. onPreExecute takes a partial wake lock and a
 * Wi-Fi lock so the run survives screen-off, and onPostExecute or onCancelled releases both.
 * doInBackground stops at the first failure or cancel. Paths that succeed collect in a list that
 * getHandledFiles reads under the task's monitor, and progress is published after each success.
 */
package com.nordevik.gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * 
 * Support executing some command to N files. All files process in order.
 *
 */
public class CommonFilesTask extends AsyncTask<URL, Integer, Boolean> {
    private static final String TAG = "CommonFilesTask";
    private static final boolean DEBUG = true;

    private String mCgi = "action=longlock";

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    private ArrayList<String> mHandledFiles = new ArrayList<String>();

    public CommonFilesTask(Context context) {
        mContext = context;
    }

    public ArrayList<String> getHandledFiles() {
        synchronized (this) {
            return mHandledFiles;
        }
    }

    /**
     * Must be set before execute, since doInBackground reads it for every URL.
     */
    public void setCgi(String cgi){
        mCgi = cgi;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        // The partial lock keeps the CPU running with the screen off until releaseLocks.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakeLock");
        mWakeLock.acquire();

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {// high-perf mode needs HONEYCOMB_MR1
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        } else {
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }
        mWifiLock.acquire();
    }

    @Override
    protected Boolean doInBackground(URL... params) {

        for (int i = 0; i<params.length && !isCancelled(); ++i) {
            URL oldUrl = params[i];
            URL url = null;

            try {
                // For example, a path /a.jpg becomes /a.jpg?action=longlock with the default cgi.
                url = new URL(oldUrl.toString() + "?" + mCgi);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                Log.e(TAG, "invalid url:" + oldUrl.toString());
                break;
            }

            if (DEBUG) {
                Log.d(TAG, "params.length=" + params.length + " url=" + url.toString());
            }

            boolean ret = false;

            HttpURLConnection conn = null;
            BufferedReader br = null;

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(10 * 1000);
                int response = conn.getResponseCode();
                // A URL succeeds only with HTTP 200 and the whole body read to its end; the line
                // content does not change the outcome. Any other status leaves ret false and ends
                // the run.
                if (response == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (isCancelled()) {
                            break;
                        }
                        if (line.equalsIgnoreCase("ok")) {
                            // continue to read line to ensure server-side done
                        }
                    }
                    br.close();
                    // A cancel before the end leaves the action unconfirmed.
                    if (isCancelled()) {
                        return false;
                    }
                    ret = true;

                    // getFile gives the path plus the query, so the stored entry includes the ?cgi
                    // suffix.
                    String path = url.getFile();
                    synchronized (this) {
                        mHandledFiles.add(path);
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
                ret = false;
            } catch (IOException e) {
                e.printStackTrace();
                ret = false;
            } finally{
                if (conn != null) {
                    conn.disconnect();
                }
            }

            // The first failed URL ends the task with false, and later URLs are not sent.
            if (!ret) {
                if (DEBUG) {
                    Log.d(TAG, ">>action fail");
                }
                return ret;
            } else {
                if (DEBUG) {
                    Log.d(TAG, ">>action ok");
                }
                // One URL reports just 100; several report 100 with the zero-based index and the
                // count, for example (100, 1, 3) after the second of three.
                if (params.length == 1) {
                    publishProgress(100);
                } else {
                    publishProgress(100, i, params.length);
                }
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        releaseLocks();
    }

    /**
     * When the task is cancelled, AsyncTask calls this instead of onPostExecute, so the locks are
     * released on either path.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        releaseLocks();
    }

    private void releaseLocks(){
        // Setting each lock to null after release makes a second call do nothing.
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
