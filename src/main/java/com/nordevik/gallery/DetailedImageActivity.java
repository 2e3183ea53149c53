/*
 * Shows one full image. It takes the "uri" extra from the launching intent and closes at once when
 * the extra is missing or not a valid URL. Otherwise it places a DetailedImageFragment for that
 * URL as the whole content view.
 */
package com.nordevik.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.net.MalformedURLException;
import java.net.URL;

public class DetailedImageActivity extends FragmentActivity {
    private static final String TAG = "DetailedImageActivity";
    FragmentManager mFragManager;

    private String mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getIntent().getStringExtra("uri");
        if (mUri == null) {
            finish();
            return;
        }

        URL url;
        try {
            url = new URL(mUri);
        } catch (MalformedURLException e) {
            finish();
            return;
        }

        mFragManager = getSupportFragmentManager();
        DetailedImageFragment fragment = new DetailedImageFragment();
        // Set before the commit, because the fragment reads its URL when it creates its view.
        fragment.setUrl(url);

        FragmentTransaction trans = mFragManager.beginTransaction();

        // replace, so that a fragment restored after a configuration change gives way to this one.
        trans.replace(android.R.id.content, fragment, "DetailedImageActivity");

        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The commit is scheduled, so the fragment's view is created after onCreate returns.
        trans.commit();
    }
}
