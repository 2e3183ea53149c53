/*
 * Keeps decoded bitmaps in memory by key, with least-recently-used eviction measured in bytes.
 * findOrCreateCache stores a single instance in a retained fragment and builds it only when that
 * fragment holds none, so the same cache outlives activity recreation.
 */
package com.nordevik.gallery;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.Log;

class BitmapCache {
    private static final String TAG = "BitmapCache";

    private LruCache<String, Bitmap> mMemoryCache;

    public static BitmapCache findOrCreateCache(FragmentActivity activity){
        RetainFragment retainFragment =
                RetainFragment.findOrCreateRetainFragment(activity.getSupportFragmentManager());
        BitmapCache imageCache = (BitmapCache) retainFragment.getObject();
        if (imageCache == null) {
            // Integer division: a value of 48 gives 6, making a limit of 6 * 1024 * 1024 = 6291456
            // bytes.
            int size = Utils.getMemoryClass(activity) / 8; // eighth of the application memory
            Log.i(TAG, "BitmapCache size is " + size + "MB");
            imageCache = new BitmapCache(size * 1024 * 1024);
            retainFragment.setObject(imageCache);
        }
        return imageCache;
    }

    BitmapCache(int size) {
        mMemoryCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must return bytes to match the byte limit set in findOrCreateCache.
                return Utils.getBitmapSize(bitmap);
            }
        };
    }

    public void addBitmapToCache(String data, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced, and null keys or bitmaps are
        // ignored.
        if (data != null && bitmap != null && mMemoryCache != null && mMemoryCache.get(data) == null) {
            mMemoryCache.put(data, bitmap);
        }
    }

    public void clearCaches() {
        mMemoryCache.evictAll();
    }

    public Bitmap getBitmapFromMemCache(String data) {
        if (mMemoryCache != null) {
            final Bitmap memBitmap = mMemoryCache.get(data);
            if (memBitmap != null) {
                return memBitmap;
            }
        }

        return null;
    }

}
