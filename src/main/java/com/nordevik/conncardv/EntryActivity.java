/*
 * Home screen that finds a camera on the current Wi-Fi network and then opens preview, gallery,
 * settings or a hidden settings screen for it. A connectivity broadcast receiver, registered in
 * onResume and unregistered in onPause, checks whether the connected SSID contains "cardv". If it
 * does, it starts service discovery for SERVICE_TYPE, and onServiceFound records the camera's
 * address and port, queries its mode and sets mCarDvReady. updateWidget and setConnectText turn
 * mCarDvReady and mCarDvState into enabled buttons and status text. Button actions go through
 * asynchronous CamController calls (mode check, gallery switch, DCIM listing) before starting
 * another activity, and Tf card error statuses become toasts or a format dialog.
 */
package com.nordevik.conncardv;

import android.app.AlertDialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nordevik.cameracontroller.CamController;
import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.widget.ConnectingTextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the discovery listener so onServiceFound and onServiceRemoved receive results; both
 * push their UI changes through runOnUiThread.
 */
public class EntryActivity extends SherlockActivity implements ServiceDiscoverManager.DiscoveryListener {
    private static final String TAG = "EntryActivity";
    /**
     * The same type is passed to discoverService and stopDiscoverService, so starting and stopping
     * always refer to one service type.
     */
    private static final String SERVICE_TYPE = "_afpovertcp._tcp.local.";

    /**
     * These states are only shown while mCarDvReady is false; WIFI_UNABLE, SELECT and any unknown
     * value all display the same "select" text.
     */
    static public final int CAR_DV_STATUS_WIFI_UNABLE = 0;
    static public final int CAR_DV_STATUS_SELECT = 1;
    static public final int CAR_DV_STATUS_WIFI_BUSY = 2;
    static public final int CAR_DV_STATUS_CONNECTING = 3;

    /**
     * Gates preview, gallery and settings. It is cleared by stopDiscover, onServiceRemoved,
     * onResume and a busy mode.
     */
    private boolean mCarDvReady = false;
    /**
     * Starts at 0, which equals CAR_DV_STATUS_WIFI_UNABLE, until onResume sets
     * CAR_DV_STATUS_SELECT.
     */
    private int mCarDvState = 0;
    private Button mBtnPreview;
    private Button mBtnGallery;
    private View mBtnWifi;
    private Context mContext;
    private ImageView mBtnWifiImg;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateWidget checks it before use.
     */
    private MenuItem mBtnSeting;
    private TextView mConnectingText;
    private ConnectingTextView mConnectingTextView;

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private BroadcastReceiver mReceiver;
    private IntentFilter mIntenFilter;
    /**
     * Acquired in onCreate and again in startDiscoverInternal, and released and nulled by
     * stopDiscoverInternel, so each discovery start reacquires it.
     */
    private WifiManager.MulticastLock mMulticastLock;

    /**
     * Null whenever discovery is stopped; a non-null value is either running or can be restarted
     * for SERVICE_TYPE.
     */
    private ServiceDiscoverManager mServiceDiscover;
    private ShareReferenceHelper mRefHelper;
    private ProgressDialog mFormatProgressBar;

    private CamController mController;
    /**
     * mIp null or mPort 0 means no camera target, and StartFolderActivity and ensureCarDvMode
     * return early in that case.
     */
    private String mIp;
    private int mPort;
    /**
     * Filled by onServiceFound and cleared by onServiceRemoved; click handlers copy address and
     * port from it into mIp and mPort.
     */
    CameraConnectionInfo mCarDvInfo;

    /**
     * Reloaded from the shared preferences on every onResume.
     */
    private boolean mEnableEntryServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setupUi();

        // The lock is held from creation, before any discovery has started.
        allowMulticast();

        mIntenFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Runs on every connectivity change while registered, that is, between onResume and
        // onPause.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                // With no Wi-Fi network info, discovery stops but updateWidget is not called, so
                // the screen keeps its last state.
                if (info == null) {
                    stopDiscover();
                } else {
                    Log.d(TAG, "wifi : " + info.isConnected() + " " + info.getState());
                    // Shows "connecting" first and overrides it only if Wi-Fi is switched off.
                    mCarDvState = CAR_DV_STATUS_CONNECTING;
                    if (!mWifiManager.isWifiEnabled()) {
                        mCarDvState = CAR_DV_STATUS_WIFI_UNABLE;
                    }
                    // First refresh, so the connecting state is visible before discovery starts.
                    updateWidget();
                    if (info.isConnected()) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        // Lowercasing with Locale.US makes the check case-insensitive, so an SSID
                        // such as "CarDV_01" contains "cardv"; any quotes around the SSID do not
                        // affect contains.
                        String ssid = wifiInfo.getSSID().toLowerCase(Locale.US);
                        if (ssid.contains("cardv")) { // network is ready
                            Log.d(TAG, "network SSID:" + ssid);
                            // Passing true closes any old discoverer and builds a new one bound to
                            // the current Wi-Fi address.
                            startDiscover(true);
                        } else { // Other WiFi
                            Toast.makeText(mContext, R.string.dialog_msg_title_other_network, Toast.LENGTH_SHORT).show();
                            stopDiscover();
                            // Set after stopDiscover so the second updateWidget below shows the
                            // "select" prompt.
                            mCarDvState = CAR_DV_STATUS_SELECT;
                        }
                    } else {
                        stopDiscover();
                    }
                    // Second refresh reflects readiness cleared by stopDiscover and any state
                    // change made above.
                    updateWidget();
                }
            }
        };

        mRefHelper = new ShareReferenceHelper(this);
        mRefHelper.forceEnableUserOption();
        // One non-cancelable dialog is reused: the format dialog's positive button shows it and
        // FormatTask.onPostExecute dismisses it.
        mFormatProgressBar = new ProgressDialog(this);
        mFormatProgressBar.setTitle(R.string.dialog_msg_title_format);
        mFormatProgressBar.setMessage(getString(R.string.dialog_msg_title_formating));
        mFormatProgressBar.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        if (mController != null) {
            Log.d(TAG, "quitCarDV");
            // The callback captures this local controller so it closes the instance it asked to
            // quit, even if mController has changed meanwhile.
            final CamController controller = mController;
            controller.quitCarDV(new CamController.OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int errno, Object data) {
                    Log.d(TAG, "quitCarDV onCgiFinish");
                    controller.close();
                    // Clears the field only when no newer controller has replaced it before the
                    // quit finished.
                    if (mController == controller) {
                        mController = null;
                    }
                }
            });
        }
        // Stops discovery and releases the multicast lock while the screen is not visible.
        stopDiscover();
        // Pairs with registerReceiver in onResume; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Readiness always starts false on resume and is set again only through discovery.
        mCarDvReady = false;
        mEnableEntryServer = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_ENTRY_SERVER);
        mCarDvState = CAR_DV_STATUS_SELECT;
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers the current
        // state to onReceive at once, which restarts discovery.
        registerReceiver(mReceiver, mIntenFilter);
        updateWidget();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.entry_menu, menu);
        // The item is kept so updateWidget can enable or disable it later.
        mBtnSeting = menu.findItem(R.id.setting);
        // Initial menu state mirrors readiness at the moment the menu is built.
        if (mCarDvReady == false) {
            mBtnSeting.setIcon(R.drawable.home_menu_disable);
            mBtnSeting.setEnabled(false);
        } else {
            mBtnSeting.setIcon(R.drawable.home_menu_normal);
            mBtnSeting.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
        case R.id.setting:
            Log.d(TAG, "Start setting activity !");
            Log.d(TAG, "Start setting activity !");
            Log.d(TAG, "Start setting activity !");
            if (mCarDvReady) {
                startSettingActivity();
            } else {
                Log.d(TAG, "CarDV not found, not start SettingActivity");
            }
            // The click is consumed even when the camera is not ready.
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private void allowMulticast() {
        // The null guard means the lock is acquired once per lock object, so the single release in
        // disableMulticast balances it.
        if (mMulticastLock == null) {
            WifiManager wmg = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mMulticastLock = wmg.createMulticastLock("multicast.test");
            mMulticastLock.acquire();
        }
    }

    private void disableMulticast() {
        if (mMulticastLock != null) {
            mMulticastLock.release();
            mMulticastLock = null;
        }
    }

    private void startDiscoverInternal(boolean useNewThread) throws IOException {
        // An existing discoverer is always stopped first; with useNewThread false it is then
        // reused and restarted below.
        if (mServiceDiscover != null) {
            mServiceDiscover.stopDiscoverService(SERVICE_TYPE);
            if (useNewThread) {
                mServiceDiscover.close();
                mServiceDiscover = null;
            }
        }

        if (mServiceDiscover == null) {
            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo wifiinfo = wifi.getConnectionInfo();
            // getIpAddress gives the IPv4 address as an int with the first octet in the low byte;
            // 0 means no address, so no discoverer is created and discovery is skipped without
            // error.
            int intaddr = wifiinfo.getIpAddress();
            if (intaddr != 0) {
                // Example: intaddr 0x0A00A8C0 yields bytes 0xC0, 0xA8, 0x00, 0x0A, which is
                // 192.168.0.10.
                byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
                        (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
                InetAddress addr = InetAddress.getByAddress(byteaddr);
                // Needed again because stopDiscoverInternel releases and nulls the lock.
                allowMulticast();
                Log.d(TAG, "addr is " + addr);
                mServiceDiscover = ServiceDiscoverManager.create(addr);
            }
        }
        // Runs only if a discoverer exists, either reused or newly created for a nonzero address.
        if (mServiceDiscover != null) {
            mServiceDiscover.discoverService(SERVICE_TYPE, this);
        }
    }

    /**
     * IO failures are only logged, so callers get no signal and mServiceDiscover may stay null.
     */
    private void startDiscover(boolean useNewThread) {
        try {
            startDiscoverInternal(useNewThread);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void stopDiscoverInternel() throws IOException {
        if (mServiceDiscover != null) {
            mServiceDiscover.close();
            // A closed discoverer can't be reused: the next start makes a new one.
            mServiceDiscover = null;
        }
        // The multicast lock is released even when no discoverer existed.
        disableMulticast();
    }

    private void stopDiscover() {
        // Readiness is cleared before closing so buttons disable at the next updateWidget even if
        // closing throws; this method does not refresh the UI itself.
        mCarDvReady = false;
        try {
            stopDiscoverInternel();
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onServiceFound(final ServiceDiscoverManager.ServiceInfo service) {
        final String name = service.name;
        final int port = service.port;
        Log.d(TAG, "onServiceFound! name: " + name + " @" + service.ipAddr + ":" + port);
        try {
            // service.ipAddr is resolved to an address, and mIp below takes its textual host
            // address form.
            InetAddress addr = InetAddress.getByName(service.ipAddr);
            mCarDvInfo = new CameraConnectionInfo();
            mCarDvInfo.name = name;
            mCarDvInfo.address = addr;
            mCarDvInfo.port = port;
            mIp = addr.getHostAddress();
            mPort = port;

            // This mode query runs synchronously on the listener's thread with a 1000 timeout,
            // before anything is posted to the UI thread.
            final int mode = CommandUtils.getMode(mIp, 1000);

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "cb");
                    // An existing controller is kept; one is created only when none is present.
                    if (mController == null) {
                        mController = new CamController(mIp);
                    }
                    // A busy camera stays not ready and shows the busy text; otherwise ready is
                    // set and mCarDvState is left as it is, since ready hides the state text.
                    if (mode == CommandUtils.MODE_BUSY) {
                        mCarDvReady = false;
                        mCarDvState = CAR_DV_STATUS_WIFI_BUSY;
                    } else {
                        mCarDvReady = true;
                    }
                    updateWidget();
                }
            });

        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onServiceRemoved(ServiceDiscoverManager.ServiceInfo serviceInfo) {
        final String name = serviceInfo.name;
        Log.d(TAG, "Service: " + name + " removed !");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the info makes later gallery clicks fall back to rediscovery; the
                // controller is left open.
                mCarDvInfo = null;
                mIp = null;
                mPort = 0;
                mCarDvReady = false;
                mCarDvState = CAR_DV_STATUS_SELECT;
                updateWidget();
            }
        });
    }

    /**
     * Plain holder for one discovered camera's name, address and port.
     */
    class CameraConnectionInfo {
        String name;
        InetAddress address;
        int port;
    }

    /**
     * Adapter over an ArrayList of discovered cameras; each change calls notifyDataSetChanged.
     */
    class CameraAdapter extends BaseAdapter {

        private ArrayList<CameraConnectionInfo> cameras = new ArrayList<CameraConnectionInfo>();

        public CameraAdapter(Context context) {
        }

        public void clearList() {
            cameras.clear();
            notifyDataSetChanged();
        }

        public void addServiceInfo(String name, InetAddress addr, int port) {
            CameraConnectionInfo info = new CameraConnectionInfo();
            info.name = name;
            info.address = addr;
            info.port = port;
            cameras.add(info);
            notifyDataSetChanged();
        }

        /**
         * Removes only the first entry with a matching name; the break right after removal avoids
         * index shifts.
         */
        public void removeService(String name) {
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).name.equals(name)) {
                    cameras.remove(i);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return cameras.size();
        }

        @Override
        public Object getItem(int index) {
            // An index at or past the end returns null instead of throwing.
            return index < cameras.size() ? cameras.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            // The item id is simply its position.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    private void debugStartFolderActivity() {
        Log.d(TAG, "debugStartFolderActivity");
        // Sets a fixed address and port, then takes the same mode-check path as the gallery
        // button.
        mIp = "192.168.0.10";
        mPort = 80;
        ensureCarDvMode();
    }

    private void setupUi() {
        ActionBar actionBar = getSupportActionBar();
        // The action bar background is set before the layout is inflated.
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg));
        setContentView(R.layout.entry_activity);

        mBtnPreview = (Button) findViewById(R.id.btn_preview);
        mBtnPreview.setOnClickListener(mPreviewOnClickListener);
        mBtnGallery = (Button) findViewById(R.id.btn_gallery);
        mBtnGallery.setOnClickListener(mGalleryOnClickListener);
        // The gallery button has both a normal click and the hidden long-press entry.
        mBtnGallery.setOnLongClickListener(mSecretOnLongClickListener);
        mBtnWifi = findViewById(R.id.home_connected_product_icon);
        mBtnWifi.setOnClickListener(mWiFiOnClickListener);

        mBtnWifiImg = (ImageView) findViewById(R.id.home_connected_product);
        mConnectingText = (TextView) findViewById(R.id.home_connected_text_status);
        mConnectingTextView = (ConnectingTextView) findViewById(R.id.home_connected_text);
    }

    private View.OnClickListener mPreviewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCarDvReady) {
                // Readiness is only set after onServiceFound fills mCarDvInfo, so its address is
                // available here.
                mIp = mCarDvInfo.address.getHostAddress();
                mPort = mCarDvInfo.port;
                startPreviewActivity();
            } else {
                Log.d(TAG, "start discover again!");
                // Passing false reuses the current discoverer if one exists rather than building a
                // new one.
                startDiscover(false);
                updateWidget();
            }
        }
    };
    private View.OnClickListener mGalleryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks mCarDvInfo rather than mCarDvReady before using the found camera's address.
            if (mCarDvInfo != null) {
                mIp = mCarDvInfo.address.getHostAddress();
                mPort = mCarDvInfo.port;
                ensureCarDvMode();
            } else {
                Log.d(TAG, "start discover again!");
                startDiscover(false);
                updateWidget();
            }
        }
    };

    private View.OnClickListener mWiFiOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the system Wi-Fi picker so the user can join the camera's network.
            startAndroidWifiActivity();
        }

    };

    // Hidden entry: keeping the gallery button pressed opens SuperSetActivity
    private View.OnLongClickListener mSecretOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press; 4000 ms later the runnable acts only if the
            // button is still pressed, so releasing earlier makes it do nothing.
            view.postDelayed(mButtonLongPressRunnable, 4000);
            return true;
        }
    };

    private Runnable mButtonLongPressRunnable = new Runnable() {
        public void run() {
            if (mBtnGallery != null && mBtnGallery.isPressed()) {
                Log.w(TAG, "Button Long Click !");
                StartSuperSetActivity();
            }
        }
    };

    private void StartFolderActivity() {
        // Without a target address and port, nothing is requested.
        if (mIp == null || mPort == 0) {
            return;
        }
        if (mController == null) {
            mController = new CamController(mIp);
        }
        // The DCIM listing arrives asynchronously through the listener and decides which screen
        // opens.
        mController.listDcimFolder(new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int errorCode, Object data) {
                Log.d(TAG, "listDcimFolder onCgiFiished");
                // Null data is treated as an I/O failure before the status is examined.
                if (data == null) {
                    Toast.makeText(EntryActivity.this, R.string.alert_msg_error_io, Toast.LENGTH_SHORT).show();
                    return;
                } else if (handleTfCardError(errorCode)) {
                    return;
                } else if (errorCode == CamController.STATUS_OK && data instanceof ArrayList<?>) {
                    ArrayList<String> folder = (ArrayList<String>) data;
                    // Exactly one folder opens its file list directly, with only ip and folder
                    // passed; zero or several folders open the folder list, which also receives
                    // the port.
                    if (folder.size() == 1) {
                        String folderName = folder.get(0);
                        Intent intent = new Intent(getApplication(), CarDvFileListActivity.class);
                        intent.putExtra("ip", mIp);
                        intent.putExtra("folder", folderName);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplication(), CarDvFolderListActivity.class);
                        intent.putExtra("ip", mIp);
                        intent.putExtra("port", mPort);
                        startActivity(intent);
                    }
                    return;
                } else {
                    return;
                }
            }
        });
    }

    private void updateWidget() {
        // Ready enables gallery, preview and settings and swaps the Wi-Fi button for the connected
        // image; not ready does the reverse.
        if (mCarDvReady) {
            mBtnGallery.setEnabled(true);
            mBtnPreview.setEnabled(true);
            setConnectText();
            mBtnWifi.setVisibility(View.INVISIBLE);
            mBtnWifiImg.setVisibility(View.VISIBLE);
            if (mBtnSeting != null) {
                mBtnSeting.setIcon(R.drawable.home_menu_normal);
                mBtnSeting.setEnabled(true);
            }
        } else {
            mBtnGallery.setEnabled(false);
            mBtnPreview.setEnabled(false);
            setConnectText();
            mBtnWifi.setVisibility(View.VISIBLE);
            mBtnWifiImg.setVisibility(View.INVISIBLE);
            if (mBtnSeting != null) {
                mBtnSeting.setIcon(R.drawable.home_menu_disable);
                mBtnSeting.setEnabled(false);
            }
        }
    }

    private void setConnectText() {
        if (mCarDvReady) {
            mConnectingText.setVisibility(View.INVISIBLE);
            mConnectingTextView.setVisibility(View.VISIBLE);
            mConnectingTextView.updateState(true);
        } else {
            mConnectingText.setVisibility(View.VISIBLE);
            mConnectingTextView.setVisibility(View.INVISIBLE);
            // While connecting, the animated view replaces the plain text even though the camera
            // is not ready.
            if (mCarDvState == CAR_DV_STATUS_CONNECTING) {
                mConnectingText.setVisibility(View.INVISIBLE);
                mConnectingTextView.setVisibility(View.VISIBLE);
                mConnectingTextView.updateState(false);
            } else if (mCarDvState == CAR_DV_STATUS_SELECT) {
                mConnectingText.setText(R.string.select);
            } else if (mCarDvState == CAR_DV_STATUS_WIFI_BUSY) {
                mConnectingText.setText(R.string.busy);
            } else if (mCarDvState == CAR_DV_STATUS_WIFI_UNABLE) {
                mConnectingText.setText(R.string.select);
            } else {
                mConnectingText.setText(R.string.select);
            }
        }
    }

    private void StartSuperSetActivity() {
        Intent intent = new Intent(getApplication(), SuperSetActivity.class);
        // Falls back to mCarDvInfo only when mIp is null; if both are missing, the intent carries
        // a null ip and port 0.
        if (mIp == null && mCarDvInfo != null) {
            mIp = mCarDvInfo.address.getHostAddress();
            mPort = mCarDvInfo.port;
        }
        intent.putExtra("ip", mIp);
        intent.putExtra("port", mPort);
        startActivity(intent);
    }

    private void ensureCarDvMode() {
        if (mIp == null || mPort == 0) {
            return;
        }
        if (mController == null) {
            mController = new CamController(mIp);
        }

        // Asynchronous mode query with a 10*1000 timeout; its result goes to onConnected.
        mController.getModeAsync(new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int code, Object result) {
                onConnected(code, result);
            }
        }, 10*1000);
    }

    private void onConnected(int code, Object result) {
        if (code == CamController.STATUS_OK && result != null) {
            // The result is expected to be an Integer mode: MODE_MSC goes straight to the folder
            // listing, and any other mode first asks the camera to switch.
            int mode = ((Integer) result).intValue();
            if (mode == CamController.MODE_MSC) {
                StartFolderActivity();
            } else {
                swithToMscMode();
            }
        } else {
            Toast.makeText(EntryActivity.this, R.string.alert_msg_error_server, Toast.LENGTH_SHORT).show();
        }
    }

    private void swithToMscMode() {
        // Does nothing when the controller is gone, for example after onPause has closed it.
        if (mController != null) {
            mController.switchToGalleryAsync(new CamController.OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int code, Object result) {
                    if (code == CamController.STATUS_OK) {
                        StartFolderActivity();
                    } else {
                        Toast.makeText(EntryActivity.this, R.string.alert_msg_error_server, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private boolean handleTfCardError(int errorCode) {
        // Maps five Tf card statuses to messages and returns true for them; for example
        // STATUS_UNFORMAT opens the format dialog, STATUS_NO_CARD shows a long toast, and
        // STATUS_OK returns false with no UI.
        int tfErrMsg = 0;
        boolean isTfError = true;
        switch (errorCode) {
        case CamController.STATUS_NO_CARD:
            tfErrMsg = R.string.a2s_msg_tf_not_found;
            break;
        case CamController.STATUS_UNFORMAT:
            tfErrMsg = R.string.a2s_msg_tf_not_formated;
            break;
        case CamController.STATUS_BROKENCA:
            tfErrMsg = R.string.a2s_msg_tf_broken;
            break;
        case CamController.STATUS_UNSUPPORT:
            tfErrMsg = R.string.a2s_msg_tf_not_supported;
            break;
        case CamController.STATUS_LESS2G:
            tfErrMsg = R.string.a2s_msg_tf_not_less_than_2g;
            break;
        default:
            isTfError = false;
            break;
        }
        if (isTfError) {
            Log.w(TAG, "Tf Card Error! status:" + errorCode);
            // Only the not-formatted and not-supported cases offer formatting; the other card
            // errors just show a message.
            if (tfErrMsg == R.string.a2s_msg_tf_not_formated || tfErrMsg == R.string.a2s_msg_tf_not_supported) {
                showFormatTfCardDialog(tfErrMsg);
            } else {
                Toast.makeText(mContext, tfErrMsg, Toast.LENGTH_LONG).show();
            }
        }

        return isTfError;
    }

    private void showFormatTfCardDialog(int resId) {
        String msg = getString(resId);
        String format = getString(R.string.a2s_msg_tf_format_msg);
        AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);

        dlg.setTitle(R.string.dialog_msg_title_error)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg + "\n" + format)
                .setPositiveButton(R.string.dialog_msg_title_format, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFormatProgressBar.show();
                        new FormatTask().execute();
                    }
                }).setNegativeButton(R.string.cancel, null);
        dlg.create().show();
    }

    /**
     * Formats the card away from the UI thread, then reports the result on the UI thread.
     */
    private class FormatTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Uses mIp as it is when the task runs, with a 10000 timeout.
            boolean r = CommandUtils.formatTfCard(mIp, 10000);

            // Maps true to 1 and false to -1; onPostExecute treats any negative value as failure.
            return r ? Integer.valueOf(1) : Integer.valueOf(-1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mFormatProgressBar != null) {
                mFormatProgressBar.dismiss();
            }
            int msg;
            if (result.intValue() < 0) {
                msg = R.string.a2s_msg_tf_format_fail;
            } else {
                msg = R.string.a2s_msg_tf_format_done;
            }
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }

    }

    private void startPreviewActivity() {
        if (mCarDvReady) {
            if (mController == null) {
                mController = new CamController(mIp);
            }
            // The DCIM listing is used as a card check: I/O or card errors stop here, and any
            // other status opens the preview.
            mController.listDcimFolder(new CamController.OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int errorCode, Object data) {
                    Log.d(TAG, "listDcimFolder onCgiFiished");
                    if (data == null) {
                        Toast.makeText(EntryActivity.this, R.string.alert_msg_error_io, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (handleTfCardError(errorCode)) {
                        return;
                    } else {
                        Intent intent = new Intent(EntryActivity.this, MainActivity.class);
                        intent.putExtra("ip", mIp);
                        // Passes port 80 whatever mPort holds.
                        intent.putExtra("port", 80);
                        startActivity(intent);
                    }
                }
            });

        } else {
            Log.e(TAG, "CarDV is not ready! not startPreviewActivity");
        }

    }

    private void startAndroidWifiActivity() {
        Intent androidWifiIntent = new Intent();
        // This action string is the system's Wi-Fi network picker intent.
        androidWifiIntent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
        startActivity(androidWifiIntent);
    }

    private void startSettingActivity() {
        if (mCarDvReady) {
            Log.d(TAG, ">> start SettingActivity");
            Intent intent = new Intent(this, SettingActivity.class);
            // Only the ip is passed to the settings screen.
            intent.putExtra("ip", mIp);
            startActivity(intent);
        } else {
            Log.e(TAG, "CarDV is not ready! not startSettingActivity");
            Log.d(TAG, "start discover again!");
            // When not ready, it tries discovery again with the existing discoverer and refreshes
            // the buttons.
            startDiscover(false);
            updateWidget();
        }
    }

}
