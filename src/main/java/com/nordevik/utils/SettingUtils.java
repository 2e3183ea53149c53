/*
 * Translates settings keys and values from their English resource strings to the localized ones,
 * matching by position. The constructor loads the English key list once. getSettingKey finds a
 * key's index there and returns the entry at the same index of R.array.settings_type.
 * getSettingValueByKey uses that index to pick a pair of value arrays from the two id tables, then
 * maps the value through its position in the English array. A miss only logs and returns the input
 * unchanged.
 */
package com.nordevik.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.nordevik.conncardv.R;

public class SettingUtils {
	private static final String TAG = "SettingUtils";

	/**
	 * Entry i belongs to key i of en_settings_type; 0 marks a key with no value list.
	 */
	private static final int[] SETTING_VALUE_ARRAY_IDS = {
		R.array.settings_wb,
		R.array.settings_video,
		R.array.settings_preview,
		R.array.settings_video_quality,
		R.array.settings_split_time,
		R.array.settings_g_sensor,
		R.array.settings_format_card,
		R.array.settings_wifi_channel,
		0,
		0,
		R.array.settings_flicker,
		0,
		0,
		R.array.settings_timestamp,
		R.array.settings_audio
	};

	/**
	 * A 0 here passes the value through untranslated, even where the localized table has an id
	 * (entries 1 and 2).
	 */
	private static final int[] SETTING_VALUE_ARRAY_IDS_EN = {
		R.array.en_settings_wb,
		0,
		0,
		R.array.en_settings_video_quality,
		R.array.en_settings_split_time,
		R.array.en_settings_g_sensor,
		R.array.en_settings_format_card,
		R.array.en_settings_wifi_channel,
		0,
		0,
		R.array.en_settings_flicker,
		0,
		0,
		R.array.en_settings_timestamp,
		R.array.en_settings_audio
	};

	private String[] mConfigKeys;
	private Resources mRes;

	public SettingUtils(Context mContext) {
		mRes = mContext.getResources();
		mConfigKeys = mRes.getStringArray(R.array.en_settings_type);
	}

	/**
	 * @param key: String
	 * @return the translated key
	 */
	public String getSettingKey(String key){
		int index = 0;
		String[] KEYS = mRes.getStringArray(R.array.settings_type);
		for (String s : mConfigKeys) {
			// The length check guards against a localized key list that is shorter than the
			// English one.
			if (s.equalsIgnoreCase(key) && index < KEYS.length) {
				return KEYS[index];
			}
			index++;
		}
		Log.e(TAG, "Translate Fail key=" + key);
		Log.e(TAG, "just return the original value");
		return key;
	}

	/**
	 * @param value: String
	 * @return the translated value
	 */
	public String getSettingValueByKey(String key, String value) {
		int index = 0;
		for (String s : mConfigKeys) {
			if (s.equalsIgnoreCase(key)) break;
			index++;
		}
		// A key that is not found leaves index equal to mConfigKeys.length, and this check is what
		// keeps that index inside both tables.
		if (index < SETTING_VALUE_ARRAY_IDS_EN.length && index < SETTING_VALUE_ARRAY_IDS.length) {
			if (SETTING_VALUE_ARRAY_IDS_EN[index] == 0) {
				Log.d(TAG, "skip key=" + key + " value=" + value);
				return value;
			}
			int index2 = 0;
			String[] values_EN = mRes.getStringArray(SETTING_VALUE_ARRAY_IDS_EN[index]);
			String[] values = mRes.getStringArray(SETTING_VALUE_ARRAY_IDS[index]);
			for (String s : values_EN) {
				if (s.equalsIgnoreCase(value)) {
					// Assumes the localized array has an entry at every position of the English
					// one; matching ignores case.
					return values[index2];
				}
				index2++;
			}
			Log.e(TAG, "Translate Fail key=" + key + " value=" + value);
			Log.e(TAG, "just return the original value");
		} else {
			Log.e(TAG, "value not found, key=" + key + " value=" + value);
		}
		return value;
	}

}
