/*
 * Connects to a camera at the address passed in the launching intent, makes sure it is in video
 * mode and shows its live preview in a VideoView, with buttons that open the settings and gallery
 * screens. On each resume a new controller is made and a connect request is sent asynchronously.
 * The result goes to onConnected, which switches mode if needed and then starts the live view;
 * onLiveViewStart then loads time and battery and enables the buttons. A 10 second timer posts a
 * timeout error unless the live view start is reached first. On pause, dialogs are closed, the
 * preview is stopped and the camera is told to quit and disconnect, while the mPause flag keeps
 * late callbacks from showing new dialogs.
 */
package com.nordevik.conncardv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordevik.cameracontroller.CamController;
import com.nordevik.cameracontroller.CamController.OnCgiFinishListener;
import com.nordevik.cameracontroller.CommandUtils.Config;
import com.nordevik.gallery.GalleryActivity;
import com.nordevik.widget.BatteryImage;
import com.nordevik.widget.ClockTextView;
import com.jalvedex.camplayer.VideoView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives stream events from the VideoView through onEos and onResourceUnavailable, registered in
 * setupUi.
 */
public class MainActivity extends Activity implements VideoView.OnStreamEventListener {
    private final static String TAG = "MainActivity";
    
    static final int GALLERY_REQUEST = 1;
	static final int SETTING_REQUEST = 1; // Request code for SettingActivity
    
    /**
     * Current camera controller, replaced on every resume and after an end of stream;
     * disconnectCamera clears it only while it still refers to the controller being disconnected.
     */
    CamController mController = null;
    
    /**
     * Read from the "ip" intent extra and used both to build each controller and to form the video
     * URL.
     */
    String mIp = null;
    /**
     * Stays 0 until onConnected confirms or switches the camera to MODE_DV, so updateWidget's mode
     * branches do nothing before that.
     */
    private int mMode = 0;
    /**
     * Set only when a live view start reports STATUS_OK, and cleared by a successful stop or by
     * the connect timeout; startLiveView and stopLiveView both check it before sending anything.
     */
    private boolean mLiveViewing = false;
    
    /**
     * Message codes for mHandler; TIME_OUT is posted by the timer scheduled in onResume.
     */
    private static final int TIME_OUT = 1;
    private static final int SUCCESS = 2;
    
    private VideoView mVideoView;
    private TextView mResolutionIndicator;
    
    private Button mSettingBtn;
    private ImageButton mSettingImgBtn;
    private Button mGalleryBtn;
    private ClockTextView mClockTv;
    private BatteryImage mBatteryImage;
    
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mReceiver = null;
    private AlertDialog mAlertDialog;
    private AlertDialog mQuitAlertDialog;
    private Timer mTimer;
    private Context mContext;
    private ShareReferenceHelper mRefHelper;
    
    private int mDialogCounter = 0;
    private boolean mGetSetting = false;
    private boolean mPause = false;
    
    private boolean mEnablePower = false;
    private boolean mEnableTime = false;
    
    private WifiManager mWifiManager;
    private WifiInfo mLastInfo;
    
    /**
     * Built as a field, so it is bound to the main thread's looper; the timer thread posts here
     * instead of touching views or dialogs itself. The error dialog shown on timeout is skipped by
     * handleCommonError when the activity is paused.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT:
                    mLiveViewing = false;
                    // connection failed
                    handleCommonError(CamController.STATUS_SERVER_ERROR);
                    break;
                case SUCCESS:
                    mTimer.cancel();
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so registerForWifiBroadcasts can register the receiver.
        mContext = this;
        mIp = getIntent().getStringExtra("ip");
        setupUi();
        // Buttons start disabled and stay so until a live view start reports back.
        updateWidget(false);
        
        mRefHelper = new ShareReferenceHelper(this);
        // These two preferences decide whether loadSettingInfomation asks the camera for its time
        // and battery level.
        mEnablePower = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PREVIEW_POWER);
        mEnableTime = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PREVIEW_TIME); 	
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        
        // Created once here, but registered in onResume and unregistered in onPause, so events
        // arrive only while the activity is in the foreground.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBoardcastEvent(context, intent);
            }
        };
    }
    
    /**
     * Only the wifi network state and signal strength actions are acted on by
     * handleBoardcastEvent; connectivity broadcasts reach it but match neither branch.
     */
    private void registerForWifiBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * Both handled actions refresh mLastInfo; a wifi network state that is not connected raises
     * the network-disconnect error, whose only button finishes the activity.
     */
    private void handleBoardcastEvent(Context context, Intent intent) {
        Log.d(TAG, "handleBoardcastEvent");
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = (NetworkInfo) intent
                .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            mLastInfo = mWifiManager.getConnectionInfo();
            if (!networkInfo.isConnected()) {
                Log.d(TAG, "Network disconnected !");
                // network disconnected
                handleCommonError(CamController.STATUS_AJ_NETWORK_DISCONNECT);
            }
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
           mLastInfo = mWifiManager.getConnectionInfo();
        }
        
    }
    
    @Override
    protected void onPause() {
        
        mPause = true;  // must be 1st to make sure there are no dialog can be shown. 
        Log.i(TAG, "onPause start");
        
        /* Must dismiss the dialogs before disconnect; otherwise the dialogs would leak its
         * window if disconnect take quite few seconds
         */
        safeDismissDialog(mAlertDialog);
        safeDismissDialog(mProgressDialog);
        safeDismissDialog(mQuitAlertDialog);
        // The clock view stops updating while the activity is not visible.
        mClockTv.stop();
        // The connect timeout belongs to this visit; onResume schedules a new one.
        mTimer.cancel();
        // The callbacks below work on this visit's controller, not on one a quick resume makes.
        final CamController controller = mController;
        // When a preview is running, the disconnect waits for the stop to answer, so the stop and
        // quit commands are not sent over each other.
        if (mLiveViewing) {
            stopLiveView(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object result) {
                    Log.d(TAG, "stopLiveView onCgiFiished!");
                    onLiveViewStop(status);
                    prepareDisconnectCamera(controller);
                }
            });
        } else {
            prepareDisconnectCamera(controller);
        }
        
        // Pairs with registerForWifiBroadcasts in onResume.
        unregisterReceiver(mReceiver);
        super.onPause();
        Log.i(TAG, "onPause Finish");
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPause = false;
        // Clock and battery views are hidden again; the battery is shown only once a new reading
        // arrives.
        initWidget();
        // A fresh controller per visit; the previous one is shut down by the callbacks started in
        // onPause.
        mController = ensureCameraConnected();
        registerForWifiBroadcasts();
        Log.i(TAG, "onResume " + mController);
        // Timer.cancel makes a Timer unusable, so a new one is needed on every resume.
        mTimer = new Timer();
        
        // Fires once after 10,000 ms unless startLiveView or onPause cancels it first, so the
        // timeout covers connecting and mode switching only.
        mTimer.schedule(new TimerTask() {
            public void run() {              
                Message timeOutMsg = new Message();
                timeOutMsg.what = TIME_OUT;
                mHandler.sendMessage(timeOutMsg);
            }
        }, 10*1000);
    }
    
    /**
     * Does nothing while already previewing; if mController is null the listener is never called
     * and the buttons stay disabled.
     */
    private void startLiveView(OnCgiFinishListener lsn) {
        if (!mLiveViewing) {
            mTimer.cancel();
            if (mController != null) {
                mController.startLiveviewAsync(lsn);
            }
        }
    }
    
    /**
     * The listener runs only if a stop request is actually sent; with no preview running or no
     * controller it is dropped.
     */
    private void stopLiveView(OnCgiFinishListener lsn) {
        if (mLiveViewing) {
            if (mController != null) {
                mController.stopLiveViewAsync(lsn);
            }
        }
    }
    
    /**
     * The gallery is opened only after the preview has stopped with STATUS_OK; a failed stop
     * leaves the user on this screen with the error dialog from onLiveViewStop.
     */
    private void startGalleryActivity() {
        if (mController != null) {
            if (mLiveViewing) {
                stopLiveView(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object result) {   
                        Log.d(TAG, "stopLiveView return before GalleryActivity!");
                        onLiveViewStop(status);
                        if (status == CamController.STATUS_OK) {
                            Intent i = new Intent(MainActivity.this, GalleryActivity.class);
                            i.putExtra("ip", mController.getIp());
                            MainActivity.this.startActivity(i);
                        } else {
                            Log.d(TAG, "stopLiveView return fail!");
                        }
                    }
                });
            } else {
                Intent i = new Intent(this, GalleryActivity.class);
                i.putExtra("ip", mController.getIp());
                startActivity(i);
            }
        }
    }
    
    /**
     * Like startGalleryActivity, but shows a progress dialog during the stop and sets mGetSetting
     * so the coming onPause skips the switch to gallery mode.
     */
    private void startSettingActivity() {
        if (mController != null) {
            if (mLiveViewing) {
                mProgressDialog.setMessage(getText(R.string.stopping_preview));
                mProgressDialog.setCancelable(false);
                safeShowDialog(mProgressDialog);
                stopLiveView(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object result) {
                        Log.d(TAG, "stopLiveView return before SettingActivity!");
                        safeDismissDialog(mProgressDialog);
                        onLiveViewStop(status);
                        if (status == CamController.STATUS_OK) {
                            mGetSetting = true;
                            Intent i = new Intent(MainActivity.this, SettingActivity.class);
                            i.putExtra("ip", mController.getIp());
                            MainActivity.this.startActivity(i);
                        } else {
                            Log.d(TAG, "stopLiveView return fail!");
                        }
                    }
                });
            } else {
                mGetSetting = true;
                Intent i = new Intent(this, SettingActivity.class);
                i.putExtra("ip", mController.getIp());
                startActivity(i);
            }
        }
    }
    
    /**
     * Enabling also dismisses the progress dialog, which is how the connecting and stopping
     * dialogs close. The resolution label is visible only when a preview is running and the
     * widgets are enabled.
     */
    private void updateWidget(boolean enable) {
        if (enable) {
            safeDismissDialog(mProgressDialog);
        }
        mSettingBtn.setEnabled(enable);
        mGalleryBtn.setEnabled(enable);
        if (mMode == CamController.MODE_DSC) {
            Log.e(TAG, "Incorrect mode: MODE_DSC");
        } else if (mMode == CamController.MODE_DV) {
            mSettingBtn.setEnabled(enable);
            mGalleryBtn.setEnabled(enable);
        }
        int visibility;
        if (mLiveViewing && enable) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        mResolutionIndicator.setVisibility(visibility);
    }
    
    /**
     * Also assigns mController before returning it, so callers that ignore the return value, like
     * onEos, still replace the current controller. The connecting dialog stays up until
     * updateWidget(true) or onPause dismisses it.
     */
    private CamController ensureCameraConnected() {
        mController = new CamController(mIp);
        mProgressDialog.setMessage(getText(R.string.connecting));
        mProgressDialog.setCancelable(false);
        safeShowDialog(mProgressDialog);
        mController.setVideoView(mVideoView);
        // The second argument is 10 seconds, in milliseconds; whatever the outcome, it is handed
        // to onConnected.
        mController.connectAync(new OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int status, Object result) {
                onConnected(status, result);
            }
        }, 10*1000);
        mController.setVideoUrl("ccf_h264://" + mIp);
        return mController;
    }
    
    /**
     * Sends the quit command and disconnects once it answers, whatever its status. The identity
     * check keeps a controller made by a later resume from being wiped when this older one
     * finishes.
     */
    private void disconnectCamera(final CamController controller) {
        if (controller != null) {
            controller.quitCarDV(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object result) {
                    controller.disconnectAync();
                    if (mController == controller) {
                        mController = null;
                    }
                }
            });
        } 
    }
    
    /**
     * Consumes the mGetSetting flag: after the settings screen was opened, the camera is quit and
     * disconnected directly and the flag is reset; otherwise it is first switched to gallery mode
     * and then disconnected even if that switch fails.
     */
    private void prepareDisconnectCamera(final CamController controller) {
        if (controller != null) {
            if (mGetSetting) {
                disconnectCamera(controller);
                mGetSetting = false;
            } else {
                Log.d(TAG, "toMSC invoded !");
                controller.switchToGalleryAsync(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object result) {
                        Log.d(TAG, "toMSC onCgiFiished!");
                        disconnectCamera(controller);
                    }
                });
            }
        }
    }
    
    /**
     * Nothing is shown while paused, as the window may be going away. Known statuses map to their
     * own messages and any other to the unknown-error text; the dialog cannot be cancelled, so its
     * only way out is the button that finishes the activity.
     */
    private void handleCommonError(int status) {
        if (mPause) {
            Log.w(TAG, "handleCommonError after onPause! \n"
            + "handleCommonError after onPause! \n"
            + "handleCommonError after onPause! \n");
        } else {
            int msg;
            if (status == CamController.STATUS_IO_ERROR) {
                msg = R.string.alert_msg_error_io;
            } else if (status == CamController.STATUS_SERVER_ERROR) {
                msg = R.string.alert_msg_error_server;
            } else if (status == CamController.STATUS_AJ_NETWORK_DISCONNECT) {
                msg = R.string.alert_msg_error_network_disconnect;
            }else if(status == CamController.STATUS_BUSY){
            	msg = R.string.busy;
            } else {
                msg = R.string.alert_msg_error_unknown;
            }

            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_msg_title_error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msg)
                    .setPositiveButton(R.string.dialog_confirm_quit, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
            safeShowDialog(mAlertDialog);
            Log.e(TAG, "error " + status);
            // print debug stack 
            new Exception().printStackTrace();
        }
    }
    
    /**
     * Splits seconds into hours, minutes and seconds; for example 3725 gives s = 5, m = 62 % 60 =
     * 2, h = 1, formatted as "001:02:05". Hours use at least three digits.
     */
    static String formatSecondsToString(long seconds) {
        int s = (int)(seconds % 60);
        int m = (int)((seconds / 60) % 60);
        int h = (int)((seconds / 60) / 60);
        return String.format(Locale.US, "%03d:%02d:%02d", h,m,s);
    }
    
    /**
     * On success the result is expected to be the camera's current mode as an Integer. In MODE_DV
     * the preview starts at once; any other mode is switched to video first, and a failed switch
     * shows the error and enables the buttons.
     */
    public void onConnected(int status, Object result) {
        if (status == CamController.STATUS_OK && result != null) {
            int mode = ((Integer) result).intValue();
            if (mode == CamController.MODE_DV) {
                mMode = mode;
                startLiveView(mOnLiveViewStartedListener);
            } else {
                mController.switchToVideoModeAsync(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object result) {
                        if (status == CamController.STATUS_OK) {
                            mMode = CamController.MODE_DV;
                            startLiveView(mOnLiveViewStartedListener);
                        } else {
                            handleCommonError(status);
                            updateWidget(true);
                        }
                    }
                });
            }
        } else {
            handleCommonError(status);
        }
    }

    /**
     * On end of stream, the running preview is stopped on the old controller, which is
     * disconnected once its stop answers, while ensureCameraConnected immediately makes a new
     * controller and reconnects. Buttons are disabled until that new connection starts its
     * preview.
     */
    @Override
    public void onEos() {
        if(mPause) {
            Log.w(TAG,  "onEos after onPause !!!\n" + "onEos after onPause !!!\n" + "onEos after onPause !!!");
        } else {
            Log.d(TAG,  "onEos");
            mProgressDialog.setMessage(getText(R.string.connecting));
            mProgressDialog.setCancelable(false);
            safeShowDialog(mProgressDialog);
            if (mLiveViewing) {
                // The ended stream's controller is let go once its stop has answered.
                final CamController old = mController;
                stopLiveView(new OnCgiFinishListener() {
                    @Override
                    public void onCgiFiished(int status, Object result) {
                        onLiveViewStop(status);
                        old.disconnectAync();
                    }
                });
                ensureCameraConnected();
            }
            updateWidget(false);
        }
    }
    
    /**
     * Stops the preview when the video view reports it cannot get its resources; a failed stop
     * shows the error dialog through onLiveViewStop.
     */
    @Override
    public void onResourceUnavailable() {
        Log.d(TAG, "onResourceUnavailable");
        stopLiveView(new OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int status, Object result) {
                onLiveViewStop(status);
            }  
        });
    }
    
    /**
     * Shared by both the text and the image settings buttons.
     */
    OnClickListener mSettingBtnOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mController != null) {
                startSettingActivity();
            }
        }
    };
    
    /**
     * Reused for every live view start so that the result always goes through onLiveViewStart.
     */
    private OnCgiFinishListener mOnLiveViewStartedListener = new OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object result) {
            onLiveViewStart(status);
        }
    };
    
    /**
     * The preview counts as running only if a controller still exists when the answer arrives. The
     * buttons are enabled in both cases, which also closes the connecting dialog.
     */
    public void onLiveViewStart(int status) {
        Log.d(TAG, "onLiveViewStart status:" + status);
        if (status == CamController.STATUS_OK && mController != null) {
            mLiveViewing = true;
            loadSettingInfomation();
        } else {
            handleCommonError(status);
        }
        updateWidget(true);
    }
    
    private OnCgiFinishListener mOnLiveViewStoppedListener = new OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int status, Object result) {
            onLiveViewStop(status);
        }
    };
    
    /**
     * On failure mLiveViewing stays true, so a later stop request is still sent.
     */
    public void onLiveViewStop(int status) {
        if (status == CamController.STATUS_OK && mController != null) {
            mLiveViewing = false;
        } else {
            handleCommonError(status);
        }
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }
    
    /**
     * The progress dialog is created once here and reused for the connecting and stopping
     * messages.
     */
    private void setupUi() {
        setContentView(R.layout.main);
        mVideoView = (VideoView) findViewById(R.id.videoview);
        mVideoView.setOnStreamEventListener(this);

        mResolutionIndicator = (TextView) findViewById(R.id.resolution);
        mSettingBtn = (Button) findViewById(R.id.btn_setting);
        mSettingBtn.setOnClickListener(mSettingBtnOnClickListener);
        mSettingImgBtn = (ImageButton) findViewById(R.id.btn_setting_img);
        mSettingImgBtn.setOnClickListener(mSettingBtnOnClickListener);
        mGalleryBtn = (Button) findViewById(R.id.btn_gallery);
        mGalleryBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mBatteryImage = (BatteryImage) findViewById(R.id.battery_img);
        mBatteryImage.setImageLevel(4);
        mClockTv = (ClockTextView)findViewById(R.id.clock_textview);
        
        mProgressDialog = new ProgressDialog(this);
    }
    
    private void initWidget() {
    	mClockTv.setVisibility(View.INVISIBLE);
    	mBatteryImage.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Each request is sent only when its preference is on. The time answer is a list of Config
     * entries, and only the one named DATETIME_TIME sets the clock text.
     */
    private void loadSettingInfomation() {
        if (mController != null && mEnableTime) {
            mController.getTimeAsync(new OnCgiFinishListener() {              
                @SuppressWarnings("unchecked")
                @Override
                public void onCgiFiished(int rc, Object result) {
                    if (rc == CamController.STATUS_OK && result != null) {
                        ArrayList<Config> conf = (ArrayList<Config>)result;
                        for(Config config : conf){
                           if(config.name.equals(Config.DATETIME_TIME))
                           {
                        	   Log.d(TAG,"setTimeText:"+config.current_value);
                        	   mClockTv.setTime(config.current_value);
                           }
                        }    
                    } else {
                        Log.w(TAG, "getTimeAsync fail !!!");
                    }
                }
            });
        }

        if (mController != null && mEnablePower) {
            mController.getBatteryAsync(new OnCgiFinishListener() {              
                @Override
                public void onCgiFiished(int rc, Object result) {
                    if (rc == CamController.STATUS_OK && result != null) {
                        Config config = (Config)result;
                        // Fallback when current_value is not a number: "3" gives level 3, while
                        // "abc" throws, is logged, and leaves 5.
                        int level = 5;
                        try {
                            level = Integer.valueOf(config.current_value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        mBatteryImage.setBatteryLevel(level);
                        mBatteryImage.setVisibility(View.VISIBLE);
                    } else {
                        Log.w(TAG, "getBatteryAsync fail !!!");
                    }
                }
            });
        }
    }
    
    /**
     * While paused no dialog is shown, so none can leak the window; each show is counted for
     * onBackPressed.
     */
    private void safeShowDialog(Dialog dlg) {
        if (dlg != null && mPause == false) {
            dlg.show();
            mDialogCounter++;
        }
    }
    
    /**
     * Clamped at zero because dismiss is also called on dialogs that were never shown through
     * safeShowDialog; for example onPause dismisses three dialogs when only one was counted, and
     * the counter ends at 0 instead of -2.
     */
    private void safeDismissDialog(Dialog dlg) {
        if (dlg != null) {
            dlg.dismiss();
            mDialogCounter--;
            if (mDialogCounter < 0) {
                mDialogCounter = 0;
            }
        }
    }
    
    /**
     * With no counted dialog open, back asks before quitting; the quit dialog itself is shown
     * directly and is not counted.
     */
    @Override
    public void onBackPressed() {
        if (mDialogCounter == 0) {
            mQuitAlertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_confirm_quit).setIcon(
                    android.R.drawable.ic_dialog_alert).setMessage(R.string.quit_video_mode_q)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    quitPreview();
                }
            })
            .setCancelable(false)
            .create();
            mQuitAlertDialog.show();
        } else {
            // If current dialog exist, back key will dismiss it directly
            super.onBackPressed();
        }
    }
    
    /**
     * With a preview running, the activity finishes only after the stop answers, whatever its
     * status; otherwise it finishes at once. The camera disconnect then follows from onPause.
     */
    private void quitPreview() {
        if (mLiveViewing) {
            mProgressDialog.setMessage(getText(R.string.stopping_preview));
            mProgressDialog.setCancelable(false);
            safeShowDialog(mProgressDialog);
            Log.d(TAG, "Manually Stop Live View be backKey !");
            stopLiveView(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object result) {
                    Log.d(TAG, "stopLiveView return!");
                    onLiveViewStop(status);
                    
                    if (status != CamController.STATUS_OK) {
                        Log.d(TAG, "stopLiveView return fail!");
                    }
                    
                    finish();

                }
            });
        } else {
            finish();
        }
        
    }
}
