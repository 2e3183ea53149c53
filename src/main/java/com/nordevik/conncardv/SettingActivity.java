package com.nordevik.conncardv;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.nordevik.cameracontroller.CamController;
import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.cameracontroller.CommandUtils.Config;
import com.nordevik.utils.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Settings screen for a camera at a given address: it loads the camera's option list, its date and
 * time, and version strings, shows them as two-line rows, and sends changes back. A tap on an
 * option opens a single-choice dialog, while a long press on a date or time row opens a picker.
 */
public class SettingActivity extends SherlockListActivity implements AdapterView.OnItemLongClickListener{
    private static final String TAG = "SettingActivity";
    private ActionBar mActionBar;
    private Context mContext;
    /**
     * Camera address from the "ip" intent extra; the settings URL, every CommandUtils request and
     * each new CamController use it.
     */
    private String mIp;
    /**
     * Rows shown in the list, replaced as a whole by each successful load; the adapter holds this
     * same list, so list positions index it directly.
     */
    private ArrayList<Config> mOptions;
    private ProgressDialog mProgressDialog;
    /**
     * Settings URL, built once in onCreate, to which UpdateConfig sends "name=value" requests.
     */
    private String mCgiSetting;
    /**
     * Row whose choice dialog is open, or -1 when none is; the dialog's click handler reads it and
     * then resets it.
     */
    private int mCurrentSettingIndex;
    
    /**
     * Filled in place by the loader with a value holding date and time split by a comma; the
     * pickers and the sync dialog overwrite it, and the time picker reads its date part back.
     */
    private Config mConfigDate;
    /**
     * Holds only "HH:MM:SS"; the date picker sends it with a new date so the camera's time is
     * kept.
     */
    private Config mConfigTime;
    private Config mConfigVer9331;
    private Config mConfigVerA2S;
    
    private ListView mListView;
    /**
     * True from onPause until the end of onResume; safeShowDialog and the failure toasts check it
     * so nothing is shown on a paused screen.
     */
    private boolean mPause;
    /**
     * Load-error dialog, created on the first failed load and reused by later ones.
     */
    private AlertDialog mAlertDialog;

    private ConfigAdapter mAdapter;
    private ShareReferenceHelper mRefHelper;
    /**
     * The three flags are read from stored preferences in onCreate and choose which sections
     * SettingLoader fetches.
     */
    private boolean mEnableConfig;
    private boolean mEnableDateTime;
    private boolean mEnableVersion;
    /**
     * A fresh controller is made on each resume and released after its quit command in onPause.
     */
    private CamController mController;
    
    private SettingUtils mSettingUtils;
    
    public SettingActivity() {
        // All sections stay off until onCreate reads the stored flags.
        mEnableConfig = false;
        mEnableDateTime = false;
        mEnableVersion = false;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		mActionBar = getSupportActionBar();
    		mActionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.title_bg));
    		Log.d(TAG, "onCreate");
    		mContext = this;
    		mIp = getIntent().getStringExtra("ip");
    		// Every request targets this address, so without one the screen is closed.
    		if (TextUtils.isEmpty(mIp)) {
    			finish();
    		}
    		// -1 marks that no choice dialog is open.
    		mCurrentSettingIndex = -1;
    		mProgressDialog = new ProgressDialog(this);
    		mCgiSetting = CommandUtils.buildHttpCgi(mIp, CommandUtils.CGI_SETTINGS);
    		mOptions = new ArrayList<CommandUtils.Config>();
    		mConfigDate = new CommandUtils.Config();
    		mConfigTime = new CommandUtils.Config();
    		mConfigVer9331 = new CommandUtils.Config();
    		mConfigVerA2S = new CommandUtils.Config();
    		mListView = getListView();
    		mListView.setOnItemLongClickListener(this);
    		mRefHelper = new ShareReferenceHelper(this);
    		// Each stored flag enables one loader section: options, date and time, or versions.
    		mEnableConfig = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_CONFIG);
    		mEnableDateTime = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_DATETIME);
    		mEnableVersion = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_VERSION);
    		mSettingUtils = new SettingUtils(mContext);
    }
    
    @Override
    protected void onResume() {
    		super.onResume();
    		Log.d(TAG, "onResume");
    		// A load-error dialog left from before the pause is closed, since the list is loaded
    		// again below.
    		if (mAlertDialog != null) {
    			mAlertDialog.dismiss();
    		}
        // Settings are reloaded on every resume, so changes made while away show up.
        new SettingLoader(this).execute();
        mPause = false;
        mController = new CamController(mIp);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int position,
    		long id) {
    	boolean result = false;
    	final Config option = (Config)mAdapter.getItem(position);
    	String key = option.name;
    	if (key.equals(Config.DATETIME_DATE) || key.equals(Config.DATETIME_TIME)) {
    		showDateTimeSelectDlg(option);
    		result = true;
    	}
    	return result;
    }
    
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
    		super.onListItemClick(l, v, position, id);
    		Config option = (Config)l.getAdapter().getItem(position);
        String key = option.name;
        if (key.equals(Config.DATETIME_DATE) || key.equals(Config.DATETIME_TIME) || key.equals(Config.DATETIME_ALL)) {
        		showDateTimeSyncDlg(option);
        	} else if (key.equals(Config.VERSION_ALL)) {
        		 //no need to do sth
        	} else {
            // The raw values are what get sent to the camera; the labels built from them below are
            // only for display.
            ArrayList<String> list = mOptions.get(position).list;
            CharSequence[] cs = new CharSequence[list.size()];
            for (int i = 0; i < list.size(); i++){
            		cs[i] = mSettingUtils.getSettingValueByKey(key, list.get(i));
            }
            mCurrentSettingIndex = position;
            Dialog dialog = new AlertDialog.Builder(v.getContext())
                .setTitle(mSettingUtils.getSettingKey(key))
                .setSingleChoiceItems(cs, list.indexOf(mOptions.get(position).current_value), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored index and the bounds check keep the handler from touching
                            // a row that is gone or a choice outside its list.
                            if (mCurrentSettingIndex != -1 && which >= 0 && which < mOptions.get(mCurrentSettingIndex).list.size()) {
                                String value = mOptions.get(mCurrentSettingIndex).list.get(which);
                                // The new value is stored locally before the device confirms it.
                                // UpdateConfig refreshes the list, and reloads it on a failure.
                                mOptions.get(mCurrentSettingIndex).current_value = value;
                                String optionName = mOptions.get(mCurrentSettingIndex).name;
                                // One request carries one pair; an option named "X" set to "Y"
                                // sends "X=Y".
                                new UpdateConfig().execute(optionName + "=" + value);
                            }
                            dialog.dismiss();
                            mCurrentSettingIndex = -1;
                        }
                    }
                )
                .setNegativeButton(getText(R.string.cancel), null)
                .create();
            safeShowDialog(dialog);
        }
    }

    /**
     * Not cancelable, so the only way out is OK, which goes back to EntryActivity with the
     * activities above it cleared and closes this screen.
     */
    private void alertRebootDialog(){
        // Kept apart from mAlertDialog, which holds the load-error dialog.
        AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).setTitle(R.string.dialog_msg_title_reboot)
                        .setMessage(R.string.dialog_msg_title_reboot_msg)
                        .setNegativeButton(getString(R.string.dialog_confirm_ok), new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(SettingActivity.this, EntryActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        )
                        .setCancelable(false).create();
        safeShowDialog(dialog);
    }

    /**
     * Fetches all enabled sections off the main thread and hands back one list, or null if any
     * enabled section failed.
     */
    private class SettingLoader extends AsyncTask<Void, Void, ArrayList<Config>> {
        private Context mCtx;
        
        public SettingLoader(Context context) {
           mCtx = context;
        }

    	@Override
        protected void onPreExecute() {
    		mProgressDialog.setMessage(getText(R.string.loading));
    		safeShowDialog(mProgressDialog);
        }

        @Override
        protected ArrayList<Config> doInBackground(Void... params) {
            ArrayList<Config> configs = new ArrayList<Config>();
            boolean error = false;
            // With options disabled the list starts empty, and the date and version rows become
            // its only entries.
            if (mEnableConfig) {//configs
	            configs = CommandUtils.getConfigs(mIp);
	            if (configs.size() == 0){
	            		error = true;
	                		Log.w(TAG, ">>>get settings fail!!!");
	            }
            }
            if (mEnableDateTime) {//datetime
            		// getDateTime writes into mConfigDate itself, so the same object becomes the
            		// list row.
            		if (CommandUtils.getDateTime(mIp, 20000, mConfigDate) == CommandUtils.STATUS_OK){
                		configs.add(mConfigDate);
                		// The time part, which the date picker sends along with a new date.
                		mConfigTime.current_value = mConfigDate.current_value.split(",")[1];
                } else {
                		error = true;
                    Log.w(TAG, ">>>getDateTime fail!!!");		
                }
            }
            if (mEnableVersion) {//version
	            // The version row is one string whose parts are joined by "##", for example
	            // "A:1##B:2##CarDV <app version> build <time>".
	            Config versionAll = new Config();
	            versionAll.name = Config.VERSION_ALL;
	            StringBuilder verB = new StringBuilder();
	            
	            if (CommandUtils.getVersion(mIp, 20000, false, mConfigVer9331) == CommandUtils.STATUS_OK){
	            		verB.append(mConfigVer9331.name).append(":").append(mConfigVer9331.current_value);
	            } else {
	            		error = true;
	                Log.w(TAG, ">>>get wifiversion fail!!!");
	            }
	            
	            // The camera-version part is appended after the Wi-Fi part, and the "##" before it
	            // is added only when that request succeeds.
	            if (CommandUtils.getVersion(mIp, 20000, true, mConfigVerA2S) == CommandUtils.STATUS_OK){
	            		verB.append("##");
	            		verB.append(mConfigVerA2S.name).append(":").append(mConfigVerA2S.current_value);
	            } else {
	            		error = true;
	                Log.w(TAG, ">>>get cameraversion fail!!!");
	            }
	            
	            String versionName = SettingActivity.getAppVersionName(SettingActivity.this);
	            // Build time is the timestamp of the app package's classes.dex entry, formatted in
	            // the default locale below.
	            long buildDate = SettingActivity.getBuildDate(SettingActivity.this);
	            verB.append("##CarDV ").append(versionName).append(" build "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(buildDate));
	            versionAll.current_value = verB.toString();
	            configs.add(versionAll);
            }
            if (error) {
            		configs = null;
            }
            return configs;
        }

        @Override
        protected void onPostExecute(ArrayList<Config> list) {
    	    	mProgressDialog.dismiss();
            if (list != null && list.size() != 0){
                mOptions = list;
                mAdapter = new ConfigAdapter(mCtx, mOptions);
                setListAdapter(mAdapter);
            } else {
            	 	if (mAlertDialog == null) {
	                 mAlertDialog = new AlertDialog.Builder(mCtx)
	                     .setTitle("Error")
	                     .setIcon(android.R.drawable.ic_dialog_alert)
	                     .setMessage(R.string.alert_msg_error_get_settings)
	                     .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                             @Override
	                             public void onClick(DialogInterface arg0, int arg1) {
	                            	 	finish();
	                             }
	                         }
	                     ).create();
	             }
            	 	// Dismissing first keeps a dialog that is still showing from being shown
            	 	// twice.
            	 	mAlertDialog.dismiss();
            	 	safeShowDialog(mAlertDialog);
            }
        }
    }

		/**
		 * Two-line rows: the upper line is the display name of the option key and the lower line
		 * is the display text of its current value. Since it holds the same list as mOptions,
		 * values changed there show after notifyDataSetChanged.
		 */
		private class ConfigAdapter extends BaseAdapter {

	        LayoutInflater mInflater;
	        ArrayList<Config> mList;

	        public ConfigAdapter(Context context, ArrayList<Config> list) {
	            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            mList = list;
	        }

		    @Override
	        public int getCount() {
	            return mList.size();
	        }

	        @Override
	        public Object getItem(final int position) {
	            return mList.get(position);
	        }

	        @Override
	        public long getItemId(final int position) {
	            return position;
	        }

	        @Override
	        public View getView(final int position, final View convertView, final ViewGroup parent) {
	            View view = null;
	            if (convertView != null) {
	                view = convertView;
	            } else {
	                view = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
	            }
	            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
	            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
	            String key = mList.get(position).name;
	            text1.setText(mSettingUtils.getSettingKey(key));
	            text2.setText(mSettingUtils.getSettingValueByKey(key, mList.get(position).current_value));
	            return view;
	        }

	    }

		/**
		 * Sends one "name=value" setting and marks a reboot for card-format requests.
		 */
		private class UpdateConfig extends AsyncTask<String, Void, Boolean> {

	        private boolean mReboot;

	        public UpdateConfig() {
	        		mReboot = false;
	        }

	        @Override
	        protected Boolean doInBackground(String... params) {
	        		String config = params[0];
	            // The match ignores case, so "format card=yes" also leads to the reboot dialog.
	            if (config.equalsIgnoreCase("Format card=Yes") || 
	            		config.equalsIgnoreCase("Format card=Optimized")) {
	            		Log.d(TAG, config);
	            		mReboot = true;
	            }
	        		// The result is whatever setConfigsGet reports for the request to the settings
	        		// URL.
	        		return CommandUtils.setConfigsGet(mCgiSetting, config);
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {
	            // The list is refreshed first so the value already stored locally shows, whatever
	            // the result.
	            mAdapter.notifyDataSetChanged();
	            // The camera did not take the value: say so and show its settings again.
	            if (!result && !mPause) {
	                Toast.makeText(mContext, R.string.alert_msg_error_set_settings_fail, Toast.LENGTH_SHORT).show();
	                new SettingLoader(SettingActivity.this).execute();
	            }
	            // The reboot dialog follows a format request whether or not the camera accepted
	            // it.
	            if (mReboot) {
	            		alertRebootDialog();
	            }
	         }
	    }
	    
	    /**
	     * Sends one "date=...&time=..." request and reports success only when the camera answers
	     * STATUS_OK. Unlike UpdateConfig it does not reload the list on failure; it only shows a
	     * toast.
	     */
	    private class UpdateDateTimeConfig extends AsyncTask<String, Void, Boolean> {
	    	
	    	@Override
	        protected Boolean doInBackground(String... params) {
	    			String value = params[0];
				return CommandUtils.setTimeGet(mIp, 10000, value) == CommandUtils.STATUS_OK;
	         }

	         @Override
	         protected void onPostExecute(final Boolean success) {
	        		 // Failures are reported only while the screen is not paused.
	        		 if (!success && !mPause) {
	        			 Toast.makeText(mContext, R.string.alert_msg_error_set_settings_fail, Toast.LENGTH_SHORT).show();
	        		 }
	        		 mAdapter.notifyDataSetChanged();
	         }
	    }
		
		/**
		 * Month from the picker is zero-based, so month 0 becomes "01". The row shows
		 * "YYYY/MM/DD", while the request sends the compact "YYYYMMDD" with the stored time.
		 */
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
	    	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	    	            int dayOfMonth) {
	    	    	    String YYYY = String.format(Locale.US, "%04d", year);
	    	        String MM = String.format(Locale.US, "%02d",(monthOfYear + 1));
	    	        String DD = String.format(Locale.US, "%02d",dayOfMonth);
	                StringBuilder strB = new StringBuilder();
	                strB.append(YYYY).append("/").append(MM).append("/").append(DD);
	                String ss = strB.toString();
	                // Stored with slashes and no time part; the time picker later removes the
	                // slashes and finds no comma to split on.
	                mConfigDate.current_value = ss;
	                StringBuilder valueB = new StringBuilder();
	                valueB.append("date=").append(YYYY).append(MM).append(DD)
	                			.append("&")
	                			.append("time=").append(mConfigTime.current_value);
	                Log.d(TAG, "onDateSet: "+ss+" set CarDV:"+valueB.toString());
	                new UpdateDateTimeConfig().execute(valueB.toString());
	    	    }
	    };

	    /**
	     * Seconds are always sent as "00"; hour 9, minute 5 give "09:05:00".
	     */
	    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String HH =  String.format(Locale.US, "%02d",hourOfDay);
				String MM = String.format(Locale.US, "%02d",minute);
				String SS = "00";
	            StringBuilder strB = new StringBuilder();
	            strB.append(HH).append(":").append(MM).append(":").append(SS);
	            String ss = strB.toString();
	            // Kept so a later date change sends this time along with it.
	            mConfigTime.current_value = ss;
	            StringBuilder valueB = new StringBuilder();
	            // The date comes from the last stored date value, whose time after the comma is
	            // dropped and slashes removed, so "YYYY/MM/DD,HH:MM:SS" becomes "YYYYMMDD".
	            String date = mConfigDate.current_value.split(",")[0].replace("/", "");
	            valueB.append("date=").append(date)
	            		.append("&")
	            		.append("time=").append(HH).append(":").append(MM).append(":").append(SS);
	            Log.d(TAG, "onTimeSet: "+ss+" set CarDV:"+valueB.toString());
	            new UpdateDateTimeConfig().execute(valueB.toString());
			}
	    	
	    };
	    
	    /**
	     * Pickers open at the phone's current date or time, not the camera's. For any other row
	     * name the dialog stays null and safeShowDialog shows nothing.
	     */
	    private void showDateTimeSelectDlg(Config conf){
	    	Dialog dialog = null;
	    	Calendar calendar = Calendar.getInstance();
	         if (conf.name.equals(Config.DATETIME_DATE)){
	        	 	dialog = getDatePickerDialog(this, mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	         } else if (conf.name.equals(Config.DATETIME_TIME)){
	        	 	dialog = getTimePickerDialog(this, mTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
	         }
	         safeShowDialog(dialog);
	    }
	    
	    /**
	     * On OK the phone clock is read once and sent as the camera's date and time; Cancel does
	     * nothing.
	     */
	    private void showDateTimeSyncDlg(Config conf){
	    	AlertDialog dialog = null;
	    	if (conf.name.equals(Config.DATETIME_DATE) || conf.name.equals(Config.DATETIME_TIME) || conf.name.equals(Config.DATETIME_ALL)) {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    		builder.setTitle(R.string.dialog_msg_sync_time);
	    		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Calendar calendar = Calendar.getInstance();
			    	    String YYYY = String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR));
				        String MM = String.format(Locale.US, "%02d",(calendar.get(Calendar.MONTH) + 1));
				        String DD = String.format(Locale.US, "%02d",calendar.get(Calendar.DAY_OF_MONTH));
				        String HH = String.format(Locale.US, "%02d",calendar.get(Calendar.HOUR_OF_DAY));
						String mm = String.format(Locale.US, "%02d",calendar.get(Calendar.MINUTE));
				        String SS = String.format(Locale.US, "%02d",calendar.get(Calendar.SECOND));
				        mConfigTime.current_value = new StringBuilder().append(HH).append(":").append(mm).append(":").append(SS).toString();
				        // The date is stored compact first because the request below reads it from
				        // this field.
				        mConfigDate.current_value = new StringBuilder().append(YYYY).append(MM).append(DD).toString();
						StringBuilder valueB = new StringBuilder();
		                valueB.append("date=").append(mConfigDate.current_value)
		                			.append("&")
		                			.append("time=").append(mConfigTime.current_value);
		                new UpdateDateTimeConfig().execute(valueB.toString());
		                // Rewritten into the combined "YYYYMMDD,HH:MM:SS" form, so both parts can
		                // be split out again by the pickers.
		                mConfigDate.current_value = new StringBuilder().append(YYYY).append(MM).append(DD).append(",").append(HH).append(":").append(mm).append(":").append(SS).toString();
					}
				});
	    		builder.setNegativeButton(android.R.string.cancel, null);
	    		dialog = builder.create();
	    	}
	    	safeShowDialog(dialog);
	    }
	    
	    /**
	     * Wraps a TimePicker in a plain AlertDialog; the listener is called only on OK, with the
	     * picker's current hour and minute, and a null listener makes OK just close the dialog.
	     */
	    public static AlertDialog getTimePickerDialog(Context context, final TimePickerDialog.OnTimeSetListener listener,
				int hour, int minute, boolean is24HFormat) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final TimePicker timePicker = new TimePicker(context);
			timePicker.setIs24HourView(is24HFormat);
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			builder.setView(timePicker);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null) {
								listener.onTimeSet(timePicker, timePicker
										.getCurrentHour(), timePicker
										.getCurrentMinute());
							}
						}
					});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
		
		/**
		 * Same pattern for a DatePicker; month is zero-based as in Calendar, and the listener
		 * receives it that way.
		 */
		public static AlertDialog getDatePickerDialog(Context context, 
				final DatePickerDialog.OnDateSetListener listener,
				int year, int month, int dayOfMonth) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final DatePicker datePicker = new DatePicker(context);
			
			datePicker.updateDate(year, month, dayOfMonth);
			
			builder.setView(datePicker);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onDateSet(datePicker, 
									datePicker.getYear(),
									datePicker.getMonth(),
									datePicker.getDayOfMonth());
						}
					}
				});
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	    
	    /**
	     * Returns the package's version name, or an empty string when it is missing, empty or
	     * cannot be read.
	     */
	    public static String getAppVersionName(Context context) {
	        String versionName = "";
	        try {
	            // ---get the package info---
	            PackageManager pm = context.getPackageManager();
	            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	            versionName = pi.versionName;
	            if (versionName == null || versionName.length() <= 0) {
	                return "";
	            }
	        } catch (Exception e) {

	        }
	        return versionName;
	    }
	    
	    /**
	     * Returns the modification time of the classes.dex entry in the installed package file, or
	     * 0 if the file, the entry or its time cannot be read.
	     */
	    public static long getBuildDate(Context c) {
	        try {
	            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
	                    c.getPackageName(), 0);
	            ZipFile zf = new ZipFile(ai.sourceDir);
	            try {
	                ZipEntry ze = zf.getEntry("classes.dex");
	                return ze.getTime();
	            } finally {
	                // The package file is closed even when reading the entry throws.
	                zf.close();
	            }
	        } catch (Exception e) {
	        }
	        return 0;

	    }
	    
	    /**
	     * Does nothing for a null dialog or while the screen is paused.
	     */
	    private void safeShowDialog(Dialog dlg) {
	    		if (dlg != null && !mPause) {
	    			dlg.show();
	    		}
	    }
	    
	    /**
	     * Null-safe dismissal.
	     */
	    private void safeDismissDialog(Dialog dlg) {
	    		if (dlg != null) {
	    			dlg.dismiss();
	    		}
	    }
	    
	    @Override
	    protected void onPause() {
	    		// Set before anything else, so task results arriving after this point skip their
	    		// dialogs and toasts.
	    		mPause = true;
	        if (mController != null) {
	            final CamController controller = mController;
	            controller.quitCarDV(new CamController.OnCgiFinishListener() {
	                @Override
	                public void onCgiFiished(int status, Object data) {
	                    // The controller is released only after the quit command reports back,
	                    // and cleared unless a quick resume has made a new one since.
	                    controller.close();
	                    if (mController == controller) {
	                        mController = null;
	                    }
	                }
	            });
	        }
	        super.onPause();
	    }
}
