/*
 * Static helpers for sizing bitmaps against memory: a decode sample size chosen from the encoded
 * bounds alone, the process memory class, and a decoded bitmap's byte count.
 */
package com.nordevik.gallery;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap sizing helpers for the thumbnail cache and the image decoders.
 */
public class Utils {

    /**
     * The largest power of two that, as inSampleSize, still keeps the encoded image at least
     * width x height. Only the bounds are decoded.
     */
    public static int computeSampleSizeFromMemory(byte[] data, int offset, int length, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        int sampleSize = 1;
        // Doubles while halving once more still meets both targets. Example: a 4000x3000 image
        // with a 1000x700 target passes at 2 (2000x1500) and at 4 (1000x750), then fails at 8 (500
        // < 1000), so 4 is returned.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** The application's memory class in megabytes. */
    public static int getMemoryClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /** The bitmap's size in bytes. */
    public static int getBitmapSize(Bitmap bitmap) {
        // Row bytes include any row padding, so this can exceed width times bytes per pixel.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
