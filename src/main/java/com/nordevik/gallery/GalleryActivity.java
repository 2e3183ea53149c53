/*
 * Hosts the media grid fragment and opens the items tapped in it. onCreate reads the ip and folder
 * extras and finishes at once if either is missing. It then adds the grid once under TAG and
 * registers itself as the grid's click delegate. A tapped video prompts for low or high resolution
 * and starts MoviePlayerActivity on the base URI plus folder and file name. A tapped image opens
 * DetailedImageFragment over the grid on the back stack, with its cached thumbnail and a URL from
 * CommandUtils.buildHttpCgi. onDestroy clears the shared bitmap cache.
 */
package com.nordevik.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.conncardv.R;

import java.net.MalformedURLException;
import java.net.URL;

//Simple Activity that holds Media(Image/Video) GridView
public class GalleryActivity extends FragmentActivity implements ImageGridFragment.OnItemClickDelegate {
    private static final String TAG = "Gallery";
    FragmentManager mFragManager;
    ImageGridFragment mGridviewFragment;
    BitmapCache mThumbnailCache;
    String mIp;
    String mFolder;
    String mBaseUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read first: on recreation super.onCreate restores the grid, whose onCreate reads them.
        Intent intent = getIntent();
        mIp = intent.getStringExtra("ip");
        mFolder = intent.getStringExtra("folder");
        super.onCreate(savedInstanceState);
        if (mIp == null || mFolder == null) {
            finish();
            return;
        }
        // Base for video URIs; onItemClick appends the item's folder and file name.
        mBaseUri = "http://" + mIp + "/DCIM/";
        Log.d(TAG, "onCreate ip:" + mIp + " mFolder:" + mFolder);

        mFragManager = getSupportFragmentManager();

        // On recreation the fragment manager already holds the grid under TAG: that one is used,
        // and not added a second time.
        mGridviewFragment = (ImageGridFragment) getSupportFragmentManager().findFragmentByTag(TAG);
        if (mGridviewFragment == null) {
            mGridviewFragment = new ImageGridFragment();
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.add(android.R.id.content, mGridviewFragment, TAG);
            ft.commit();
        }

        mGridviewFragment.setOnItemClickDelegate(this);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // findOrCreateCache is used because mThumbnailCache is set only once an image has been
        // opened.
        mThumbnailCache = BitmapCache.findOrCreateCache(this);
        mThumbnailCache.clearCaches();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    final CharSequence[] resolutions = { "low", "high" };

    @Override
    public void onItemClick(final MediaItem item) {
        if (item.getType() == MediaItem.MEDIA_TYPE_VIDEO) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pick_a_resolution);
            // The click listener needs the activity as its Context; inside the anonymous class,
            // this refers to the listener.
            final Context activity = this;
            builder.setItems(resolutions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity,
                            MoviePlayerActivity.class);
                    // Index 1 ("high") selects the high-resolution file name, and index 0 ("low")
                    // selects the normal file name.
                    if (which == 1) {
                        intent.setDataAndType(
                                Uri.parse(mBaseUri + item.getFolderName() + "/"
                                        + item.getHighResFileName()), item.getMime());
                    } else {
                        intent.setDataAndType(
                                Uri.parse(mBaseUri + item.getFolderName() + "/"
                                        + item.getFileName()), item.getMime());
                    }
                    activity.startActivity(intent);
                }
            });
            builder.create().show();
        } else if (item.getType() == MediaItem.MEDIA_TYPE_IMAGE) {
            DetailedImageFragment detailImageFragment = new DetailedImageFragment();
            mThumbnailCache = BitmapCache.findOrCreateCache(this);

            // The thumbnail is looked up in the shared cache by the item's file name.
            detailImageFragment.setThumbnailBitmap(mThumbnailCache
                    .getBitmapFromMemCache(item.getFileName()));

            URL url = null;
            try {
                String cgi = String.format("/DCIM/%s/%s",
                        item.getFolderName(), item.getFileName());
                url = new URL(CommandUtils.buildHttpCgi(mIp, cgi));
                Log.d(TAG,"Detail Url"+url);
            } catch (MalformedURLException e) {
                // On a malformed URL the trace is printed and the fragment is given null.
                e.printStackTrace();
            }
            detailImageFragment.setUrl(url);
            FragmentTransaction trans = mFragManager.beginTransaction();
            // Added rather than replaced, so the grid fragment stays underneath.
            trans.add(android.R.id.content, detailImageFragment);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Back then removes the detail view and shows the grid again.
            trans.addToBackStack(null);
            trans.commit();
        }
    }
}
