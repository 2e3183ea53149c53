/*
 * Displays one image fetched over HTTP, showing an optional thumbnail until the download finishes.
 * Callers set the URL and thumbnail before the view is created. onCreateView then shows the
 * thumbnail and starts ImageLoader, which reads the whole body into memory, decodes it with a
 * sample size for a 1024 by 1024 bound and hands the bitmap to onPostExecute on the UI thread.
 * onStop cancels the loader, and the read loop checks for a cancel between chunks.
 */
package com.nordevik.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nordevik.conncardv.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DetailedImageFragment extends Fragment {
    private static final String TAG = "DetailedImageFragment";
    /**
     * Passed as both the width and height limits when choosing the sample size.
     */
    private static final int MAX_SIZE = 1024;
    private static final int BUFFER_SIZE = 8192;

    private URL mUrl;
    private Bitmap mThumbnailBitmp;
    private View mProgressBar;
    private ImageView mImageView;
    private ImageLoader mLoader;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detailedimage_fragment, container, false);

        mProgressBar = view.findViewById(R.id.progressBar);
        mImageView = (ImageView)view.findViewById(R.id.detailed_imageview);
        mImageView.setImageBitmap(mThumbnailBitmp);

        // Without a URL no load starts, and the progress bar is left as the layout sets it.
        if (mUrl != null) {
            mLoader = new ImageLoader();
            mLoader.execute(mUrl);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLoader != null) {
            // Passing true also interrupts the worker thread; a cancelled task skips
            // onPostExecute.
            mLoader.cancel(true);
        }
    }

    public void setUrl(URL url) {
        mUrl = url;
    }

    public void setThumbnailBitmap(Bitmap bitmap) {
        mThumbnailBitmp = bitmap;
    }

    class ImageLoader extends AsyncTask<URL, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(URL... params) {
            URL url = params[0];
            HttpURLConnection conn = null;

            Bitmap bitmap = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(10 * 1000);
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    int contentLength = conn.getContentLength();
                    // The initial capacity is the content length when it is known and below 8192,
                    // otherwise 8192; the stream grows as needed.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                            contentLength > 0 && contentLength < BUFFER_SIZE ? contentLength : BUFFER_SIZE);
                    byte[] chunk = new byte[BUFFER_SIZE];

                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    int offset = 0;
                    int remaining = contentLength;
                    // A negative length means unknown, so reads go on until the end of the stream.
                    // Otherwise reads stop at the stated length: 20000 bytes arrive as reads of at
                    // most 8192, 8192 and 3616.
                    while (contentLength < 0 || remaining > 0) {
                        if (isCancelled()) {
                            Log.w(TAG, "cancelled");
                            break;
                        } else {
                            int toRead = contentLength < 0 ? chunk.length : Math.min(chunk.length, remaining);
                            int bytesRead = in.read(chunk, 0, toRead);
                            if (bytesRead < 0) {
                                break;
                            } else {
                                buffer.write(chunk, 0, bytesRead);
                                offset += bytesRead;
                                if (contentLength >= 0) {
                                    remaining -= bytesRead;
                                }
                            }
                        }
                    }
                    byte[] bytes = buffer.toByteArray();
                    // offset is reset to the bytes actually held, which may be fewer than the
                    // stated length after an early end or a cancel.
                    offset = bytes.length;
                    if (offset > 0 && !isCancelled()) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inPurgeable = true;
                        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // The sample size comes from the encoded bytes and MAX_SIZE, so a large
                        // picture decodes at reduced size.
                        opt.inSampleSize = Utils.computeSampleSizeFromMemory(bytes, 0, offset, MAX_SIZE, MAX_SIZE);
                        opt.inJustDecodeBounds = false;

                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, offset, opt);
                    }
                    in.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            } finally{
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed load leaves the thumbnail in place when one was set; only with no thumbnail
            // does it show the broken picture and a toast.
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            } else if (mThumbnailBitmp == null){
                mImageView.setImageResource(R.drawable.broken_pic);
                Toast.makeText(getActivity(), "Failed to load the image", Toast.LENGTH_SHORT).show();
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
