/*
 * Stores on/off switches for parts of the app in a private shared-preferences file, and tracks
 * which app version last ran. The constructor opens the file and, when the inited flag is absent,
 * writes a full set of defaults. After the first construction, every switch key has a stored
 * value. Callers then read and write single switches by key, and call the version check to learn
 * whether this launch is the first since the versionCode changed.
 */
package com.nordevik.conncardv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class ShareReferenceHelper {
    private static final String TAG = "ShareReferenceHelper";
    private static String CARDV_SHARE_PREFER = "refer.key.cardv.share";
    private static String CARDV_SHARE_PREFER_INITED = "refer.key.cardv.share.inited";

    public static String REF_KEY_PREVIEW_POWER = "ref.key.enable.preview.power";
    public static String REF_KEY_PREVIEW_TIME = "ref.key.enable.preview.time";
    public static String REF_KEY_SETTING_CONFIG = "ref.key.enable.setting.config";
    public static String REF_KEY_SETTING_DATETIME = "ref.key.enable.setting.datetime";
    public static String REF_KEY_SETTING_VERSION = "ref.key.enable.setting.version";
    public static String REF_KEY_PLAYER_POWER = "ref.key.enable.player.power";
    public static String REF_KEY_ENTRY_SERVER = "ref.key.enable.entry.server";


    SharedPreferences mPrefs;
    private Context mContext;

    public ShareReferenceHelper(Context context){
        mContext = context;
        mPrefs = mContext.getSharedPreferences(CARDV_SHARE_PREFER, Context.MODE_PRIVATE);
        checkAppSharePreferenceDefault();
    }

    private void checkAppSharePreferenceDefault() {
        boolean inited = mPrefs.getBoolean(CARDV_SHARE_PREFER_INITED, false);

        if (inited){
            return;
        } else {
            forceEnableUserOption();
        }
    }

    /**
     * Writes the inited flag and every switch in one commit, all on except REF_KEY_ENTRY_SERVER.
     * Calling it later resets any choices the user stored.
     */
    public void forceEnableUserOption(){
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean(CARDV_SHARE_PREFER_INITED, true);

        editor.putBoolean(REF_KEY_PREVIEW_POWER, true);
        editor.putBoolean(REF_KEY_PREVIEW_TIME, true);

        editor.putBoolean(REF_KEY_SETTING_CONFIG, true);
        editor.putBoolean(REF_KEY_SETTING_DATETIME, true);
        editor.putBoolean(REF_KEY_SETTING_VERSION, true);

        editor.putBoolean(REF_KEY_PLAYER_POWER, true);
        editor.putBoolean(REF_KEY_ENTRY_SERVER, false);

        editor.commit();
    }

    public void setAppSharePreference(String key, boolean value){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    /**
     * A key that was never written reads as true, so only a stored false turns a switch off.
     */
    public boolean getAppSharePreferenceBool(String key){
        return mPrefs.getBoolean(key, true);
    }

    /**
     * Returns true once per change of versionCode. With nothing stored, the last value reads 0: a
     * current versionCode of 12 is stored and true is returned, and the next call sees 12 and
     * returns false. A lookup failure yields false without storing anything.
     */
    public boolean isAppNewVersionFirstLauch() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            long lastVersionCode = mPrefs.getLong("lastRunVersionCode", 0);
            if (lastVersionCode != pInfo.versionCode) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putLong("lastRunVersionCode", pInfo.versionCode);
                editor.commit();
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error reading versionCode");
            e.printStackTrace();
        }
        return false;
    }
}
