/*
 * Lists the camera's DCIM folders and opens a file list for the folder the user taps. Each resume
 * builds a new CamController for the IP passed in the intent, asks the camera its mode, switches
 * it to MSC mode when needed, and then requests the folder list. Each pause cancels the pending
 * connect and reload posts and asks the camera to quit, closing the controller when it replies.
 * Delayed steps are posted on the preview button's view, so removing callbacks there cancels them.
 * A flag set when the preview screen is opened, and kept across recreation, delays the next
 * connect.
 */
package com.nordevik.conncardv;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.nordevik.cameracontroller.CamController;

import java.util.ArrayList;

public class CarDvFolderListActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = CarDvFolderListActivity.class.getSimpleName();
	/**
	 * Bundle key under which mPreviewFlag survives recreation of the activity.
	 */
	private static final String KEY_PREVIEW = "cardv.folder.list.activity.preview";

	private String mIp;
	private Context mContext;
	private ListView mListView;
	private CamController mController;
	private FolderListAdapter mDataAdapter;
	private Button mBtnPreview;
	private boolean mPreviewFlag = false;
	private ProgressDialog mProgressDialog;
	private ArrayList<String> mFolderList;
	//async
	private Runnable mLoadDataRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "reload");
			// A "not ready" answered after onPause posts this once more, when the quit reply may
			// have cleared the controller.
			if (mController != null) {
				loadFolderData();
			}
        }
	};
	
	private Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Asks the camera for its current mode, passing 10000 as the controller's timeout; the
			// reply is handled by onConnected.
			mController.getModeAsync(new CamController.OnCgiFinishListener() {
				
				@Override
				public void onCgiFiished(int responseCode, Object object) {
					onConnected(responseCode, object);
				}
			}, 10000);
        }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		mIp = getIntent().getStringExtra("ip");
		if (mIp == null) {
			Log.e(TAG, "No Ip, Quit !");
			finish();
		}

		setupUi ();
		if (savedInstanceState != null) {
			// Restoring the flag means the first connect after recreation still waits for the
			// camera's mode switch.
			mPreviewFlag = savedInstanceState.getBoolean(KEY_PREVIEW);
		}

	}
	
	@Override
	protected void onPause() {
		Log.d (TAG, "onPause!");
		// The controller is nulled only once the camera answers the quit request. A connect or
		// reload still waiting to run is dropped; onResume connects and loads again.
		mProgressDialog.dismiss();
		mBtnPreview.removeCallbacks(mConnectRunnable);
		mBtnPreview.removeCallbacks(mLoadDataRunnable);
		disconnectCamera();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ensureCameraConnected();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "onItemClick");
		if (mController != null) {
			// getItem returns null until a list is set, but clicks only come from rows that a set
			// list has produced.
			String folder = mDataAdapter.getItem(position);
			Intent intent = new Intent(mContext, CarDvFileListActivity.class);
			intent.putExtra("ip", mIp);
			intent.putExtra("folder", folder);
			startActivity(intent);
		}
	}
	
	private void ensureCameraConnected() {
		// Coming back from the preview screen changes both the dialog message and the connect
		// timing below.
		if(mPreviewFlag) {
			mProgressDialog.setMessage(getText(R.string.switching_to_msc));
		} else{
			mProgressDialog.setMessage(getText(R.string.connecting));
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// A fresh controller for each resume; the previous one is closed by the quit reply set up
		// in disconnectCamera.
		mController = new CamController(mIp);
		if(mPreviewFlag) {
			mBtnPreview.postDelayed(mConnectRunnable, CamController.SWITCH_MODE_DELAY_TIME);
		} else {
			mBtnPreview.post(mConnectRunnable);
		}	 
		// Cleared at once, so only the first connect after opening the preview waits
		// SWITCH_MODE_DELAY_TIME.
		mPreviewFlag = false;
	}

	private void disconnectCamera() {
		if (mController != null) {
			// The callback closes this controller, not one that a quick resume has made since.
			final CamController controller = mController;
			controller.quitCarDV(new CamController.OnCgiFinishListener() {
				
				@Override
				public void onCgiFiished(int responseCode, Object object) {
					controller.close();
					if (mController == controller) {
						mController = null;
					}
				}
			});
		}
	}
	
	private void onConnected(int responseCode, Object object) {
        // A non-OK status or a null reply ends the activity, returning to the previous screen.
        if (responseCode != CamController.STATUS_OK || object == null) {
            finish();
            return;
        }

        // The mode reply carries an Integer. In MSC mode the folders can be listed at once; any
        // other mode is switched first.
        int val = ((Integer)object).intValue();
        if (val == CamController.MODE_MSC) {
        	loadFolderData();
        } else {
        	swithToMscMode ();
        }
	}
	
	private void loadFolderData() {
		mController.listDcimFolder(new CamController.OnCgiFinishListener() {
			
			@Override
			public void onCgiFiished(int responseCode, Object object) {
				Log.d(TAG, "listDcimFolder onCgiFiished");
				// A not-ready reply retries after SWITCH_MODE_NOT_READY_DELAY and leaves the
				// dialog showing. This repeats as long as the camera keeps answering not ready.
				if (responseCode == CamController.STATUS_NOT_READY) {
					Log.d(TAG, "list not ready, delay:"+CamController.SWITCH_MODE_NOT_READY_DELAY);
					mBtnPreview.postDelayed(mLoadDataRunnable, CamController.SWITCH_MODE_NOT_READY_DELAY);
					return ;
                }
				// Any other reply ends the wait, whether it is an error or a list.
				mProgressDialog.dismiss();
				if (responseCode != CamController.STATUS_OK) {
					Toast.makeText(getApplication(), R.string.alert_msg_error_io, Toast.LENGTH_SHORT).show();
				} else if (object instanceof ArrayList<?>) {
					// The cast takes the elements to be strings. The same list object is handed to
					// the adapter, which keeps it without copying.
					mFolderList = (ArrayList<String>) object;
					mDataAdapter.setFolderList(mFolderList);
					if (mFolderList.size() == 0) {
						Toast.makeText(mContext, R.string.alert_msg_error_no_folder, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	private void swithToMscMode() {
		if (mController != null) {
			mController.switchToGalleryAsync(new CamController.OnCgiFinishListener() {
				
				@Override
				public void onCgiFiished(int responseCode, Object object) {
					if (responseCode == CamController.STATUS_OK) {
						Log.d(TAG, "Switch to MSC OK, but wait for:"+CamController.SWITCH_MODE_DELAY_TIME);
						// After a successful switch, the listing waits SWITCH_MODE_DELAY_TIME so
						// the camera can settle in MSC mode.
						mBtnPreview.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loadFolderData();
							}
						}, CamController.SWITCH_MODE_DELAY_TIME);
					} else {
						finish();
					}
				}
				
			});
		}
	}
	
	private void setupUi () {
		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
		setContentView(R.layout.cardv_filelist);
		mListView = (ListView) findViewById(R.id.file_list);
		mBtnPreview = (Button) findViewById(R.id.btn_to_preview);
		mBtnPreview.setVisibility(View.GONE);
		mBtnPreview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), MainActivity.class);
				intent.putExtra("ip", mIp);
				intent.putExtra("port", 80);
				startActivity(intent);
				// Set after the preview is started, so the next onResume shows the switching
				// message and delays the connect.
				mPreviewFlag = true;
			}
		});
		mDataAdapter = new FolderListAdapter(this);
		
		mListView.setAdapter(mDataAdapter);
		mListView.setOnItemClickListener(this);
		mProgressDialog = new ProgressDialog(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_PREVIEW, mPreviewFlag);
	}

	/**
	 * Adapter over the folder names. Each row shows one name in tv_folder and reuses convertView
	 * when the list view supplies one.
	 */
	class FolderListAdapter extends BaseAdapter {
		private ArrayList<String> mFolderList;
		
		
		public FolderListAdapter(Context context) {
		}
		
		@Override
		public int getCount() {
			// Zero rows until setFolderList has been called.
			return mFolderList == null ? 0 : mFolderList.size();
		}

		@Override
		public String getItem(int position) {
			return mFolderList == null ? null : mFolderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks look up the folder by position instead.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View  itemView;
			if (convertView != null) {
				itemView = convertView;
			} else {
				itemView = LayoutInflater.from(mContext).inflate(R.layout.gallery_folder_item, null);
			}
			
			TextView tv = (TextView)itemView.findViewById(R.id.tv_folder);
			tv.setText(mFolderList.get(position));
			return itemView;
		}
		
		/**
		 * Keeps the caller's list itself, then tells the list view to redraw its rows.
		 */
		public void setFolderList(ArrayList<String> mFolder) {
			mFolderList = mFolder;
			notifyDataSetChanged();
		}
		
	}
}
