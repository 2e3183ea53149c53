/*
 * Screen of check boxes that turn the app's feature switches on and off, plus a button that starts
 * a firmware upgrade on the device at the IP passed in the launching intent. onCreate builds a
 * ShareReferenceHelper, sets each check box from its stored switch, and then hooks up a shared
 * listener that writes any change straight back. The upgrade button shows a non-cancelable
 * progress dialog and runs UpgradeTask off the UI thread; its result dismisses the dialog and is
 * reported by toast. Without an "ip" extra, the button is hidden on resume.
 */
package com.nordevik.conncardv;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.cameracontroller.CommandUtils;

public class SuperSetActivity extends SherlockActivity {
    private static final String TAG = "SuperSetActivity";

    private Context mContext;
    private ShareReferenceHelper mRefHelper;

    private CheckBox mEnableSettingConfig;
    private CheckBox mEnableSettingDateTime;
    private CheckBox mEnableSettingVersion;
    private CheckBox mEnablePreviewPower;
    private CheckBox mEnablePreviewTime;
    private CheckBox mEnablePlayerPower;
    private CheckBox mEnableEntryServer;
    private Button mFirmware9331UpgradeBtn;

    private ProgressDialog mUpgradeProgressBar;
    private String mIp;

    private boolean mEnablePower = false;
    private boolean mEnableTime = false;


    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // A dialog still up from an upgrade would leak this window.
        mUpgradeProgressBar.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mIp = getIntent().getStringExtra("ip");
        Log.d(TAG, "mIp:" + mIp);

        mRefHelper = new ShareReferenceHelper(this);

        // setupUi must run first, because the check box fields it assigns are dereferenced by
        // initCheckBoxByAppSharePreference.
        setupUi();

        initCheckBoxByAppSharePreference();

        mUpgradeProgressBar = new ProgressDialog(this);
        mUpgradeProgressBar.setTitle(R.string.dialog_confirm_upgrade);
        mUpgradeProgressBar.setMessage("UpgradingFirmware...");
        // Not cancelable, so the dialog stays up until UpgradeTask's onPostExecute dismisses it.
        mUpgradeProgressBar.setCancelable(false);
    }

    private void setupUi() {
        setContentView(R.layout.suer_activity_layout);

        mEnableSettingConfig   = (CheckBox)findViewById(R.id.super_enable_setting_config);
        mEnableSettingDateTime = (CheckBox)findViewById(R.id.super_enable_setting_datetime);
        mEnableSettingVersion  = (CheckBox)findViewById(R.id.super_enable_setting_version);

        mEnablePreviewPower    = (CheckBox)findViewById(R.id.super_enable_preview_power);
        mEnablePreviewTime     = (CheckBox)findViewById(R.id.super_enable_preview_time);

        mEnablePlayerPower     = (CheckBox)findViewById(R.id.super_enable_player_power);

        mEnableEntryServer     = (CheckBox)findViewById(R.id.super_enable_entry_server);

        mFirmware9331UpgradeBtn = (Button)findViewById(R.id.super_9331_upgrade);
        mFirmware9331UpgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUpgradeProgressBar != null) {
                    mUpgradeProgressBar.show();
                }
                // A new task is made per click, since an AsyncTask instance can run only once.
                new UpgradeTask().execute();
            }
        });
    }

    /**
     * For each box: tag it with its preference key, set it from the stored value, and only then
     * attach the listener. This order keeps the initial setChecked calls from firing the listener
     * and writing the values back.
     */
    private void initCheckBoxByAppSharePreference() {
        mEnableSettingConfig.setTag(ShareReferenceHelper.REF_KEY_SETTING_CONFIG);
        mEnableSettingConfig.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_CONFIG));
        mEnableSettingConfig.setOnCheckedChangeListener(mOnCheckChangeListener);

        mEnableSettingDateTime.setTag(ShareReferenceHelper.REF_KEY_SETTING_DATETIME);
        mEnableSettingDateTime.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_DATETIME));
        mEnableSettingDateTime.setOnCheckedChangeListener(mOnCheckChangeListener);

        mEnableSettingVersion.setTag(ShareReferenceHelper.REF_KEY_SETTING_VERSION);
        mEnableSettingVersion.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_VERSION));
        mEnableSettingVersion.setOnCheckedChangeListener(mOnCheckChangeListener);


        mEnablePreviewPower.setTag(ShareReferenceHelper.REF_KEY_PREVIEW_POWER);
        mEnablePreviewPower.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PREVIEW_POWER));
        mEnablePreviewPower.setOnCheckedChangeListener(mOnCheckChangeListener);

        mEnablePreviewTime.setTag(ShareReferenceHelper.REF_KEY_PREVIEW_TIME);
        mEnablePreviewTime.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PREVIEW_TIME));
        mEnablePreviewTime.setOnCheckedChangeListener(mOnCheckChangeListener);


        mEnablePlayerPower.setTag(ShareReferenceHelper.REF_KEY_PLAYER_POWER);
        mEnablePlayerPower.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PLAYER_POWER));
        mEnablePlayerPower.setOnCheckedChangeListener(mOnCheckChangeListener);


        mEnableEntryServer.setTag(ShareReferenceHelper.REF_KEY_ENTRY_SERVER);
        mEnableEntryServer.setChecked(mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_ENTRY_SERVER));
        mEnableEntryServer.setOnCheckedChangeListener(mOnCheckChangeListener);


    }

    // Each check box carries its preference key as tag
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The key comes from the tag set in initCheckBoxByAppSharePreference, so one listener
            // serves all seven boxes and each change is committed at once.
            String key = (String)buttonView.getTag();
            mRefHelper.setAppSharePreference(key, isChecked);

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // No device address means nothing to upgrade, so the button is hidden; INVISIBLE keeps its
        // layout space.
        if (mIp == null) {
            mFirmware9331UpgradeBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs the upgrade call off the UI thread and maps its boolean to 1 for success or -1 for
     * failure; onPostExecute then runs back on the UI thread.
     */
    private class UpgradeTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            Integer ret = -1;
            // Blocks this worker thread until the call to mIp returns, with 30 * 1000 = 30000 as
            // its second argument; only a true result becomes 1.
            if (CommandUtils.upgrade9331(mIp, 30 * 1000)) {
                ret = 1;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mUpgradeProgressBar != null) {
                mUpgradeProgressBar.dismiss();
            }
            String msg = "";
            // Any negative result, here -1, is a failure. After a success the button is hidden, so
            // the same upgrade is not started again from this screen.
            if (result < 0) {
                msg = "Firmware 9331 upgrade fail";
            } else {
                msg = "Firmware 9331 upgrade done";
                mFirmware9331UpgradeBtn.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }
}
