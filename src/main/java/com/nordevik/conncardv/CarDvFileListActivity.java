/*
 * Shows the video files of one camera folder, fetched over HTTP through CamController, in a list
 * with a Video tab and a Lock tab. On each resume a new controller is created and mConnectRunnable
 * queries the camera mode. onConnected either lists files directly or first switches the camera to
 * MSC mode, and loadVideoData then sorts the listing, marks played files and fills both adapters
 * before switchListMode attaches the one for the current tab. A tap locks the file on the camera
 * and then opens MoviePlayerActivity. A long press starts a contextual action bar whose delete,
 * save, lock and unlock tasks reload the list when they finish. While the activity is not paused,
 * the list is reloaded every minute.
 */
package com.nordevik.conncardv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nordevik.cameracontroller.CamController;
import com.nordevik.cameracontroller.CamController.FileItem;
import com.nordevik.cameracontroller.CamController.OnCgiFinishListener;
import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.gallery.CommonFilesTask;
import com.nordevik.gallery.DownloadFilesTask;
import com.nordevik.gallery.MediaItem;
import com.nordevik.gallery.MoviePlayerActivity;
import com.nordevik.utils.FileUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Handles both list click listeners itself; each of them works through mFileDataAdapter, which
 * only switchListMode assigns.
 */
public class CarDvFileListActivity extends SherlockActivity implements
        OnItemClickListener, OnItemLongClickListener {

    private static final boolean DEBUG = true;
    private static final String TAG = "CarDvFileListActivity";
    private static final String TAB_TAG_VIDEO = "Video";
    private static final String TAB_TAG_LOCK = "Lock";
    /**
     * Bundle key for mPreviewFlag, so an activity recreated after going to the live preview still
     * knows to wait before it reconnects.
     */
    private static final String KEY_PREVIEW = "cardv.file.list.activity.preview";
    /**
     * Period of mRefreshListRunnable in milliseconds: 60 * 1000 = 60000, so the list is reloaded
     * once a minute.
     */
    private static final int REFRESH_INTERVAL = 60 * 1000; // 1 minute

    private Context mContext;
    /**
     * Camera address from the "ip" extra; every CGI URL in this class is built from it.
     */
    private String mIp;
    /**
     * Folder name from the "folder" extra, inserted into every "/DCIM/<folder>/<name>" path sent
     * to the camera.
     */
    private String mFolder;
    /**
     * A new controller is made on each resume in ensureCameraConnected; the quit callback in
     * disconnectCamera closes it and clears this field.
     */
    private CamController mController;

    /**
     * Set when the preview button opens MainActivity; the next ensureCameraConnected then shows
     * the mode-switching message, delays the connect by SWITCH_MODE_DELAY_TIME and clears the
     * flag.
     */
    private boolean mPreviewFlag = false;
    private ListView mListView;
    private Button mBtnPreview;
    ActionBar mActionBar;
    /**
     * Connect and listing dialog, dismissed once a listing result other than not-ready arrives.
     */
    private ProgressDialog mProgressDialog;
    private ProgressDialog mDownProgressDlg;

    /**
     * Points at either mAllFileDataAdapter or mLockFileDataAdapter, depending on the selected tab;
     * switchListMode reassigns it.
     */
    private FileListAdapter mFileDataAdapter; // current mode
    private FileListAdapter mAllFileDataAdapter;
    private FileListAdapter mLockFileDataAdapter;

    /**
     * Latest listing from the camera, sorted with FileComparator; the same list object is given to
     * mAllFileDataAdapter.
     */
    private ArrayList<FileItem> mAllFileArrayList;
    /**
     * True for the Video tab and false for the Lock tab; it also picks the contextual menu and
     * decides whether the player gets the "folder" extra.
     */
    private boolean mVideoMode = true;
    /**
     * True from onPause until onResume finishes; it stops safeShowDialog from showing dialogs and
     * stops the refresh loop from reposting.
     */
    private boolean mPause;
    /**
     * Holds the same FileItem objects as mAllFileArrayList whose locked flag is set, kept in
     * sorted order; created once and then cleared and refilled on each non-empty listing.
     */
    private ArrayList<FileItem> mLockFileArrayList;
    private CarDvApplication mCarApp;
    /**
     * Set of played file names obtained from CarDvApplication, so it is shared with other
     * activities; each listing reads it to grey out played files.
     */
    private Set<String> mPlayedSet;
    /**
     * Name of the movie most recently started from this list; the next listing turns it into
     * mLastPlayedMoviePos and then clears it.
     */
    private String mLastPlayedMovie;
    private ProgressDialog mCommonActionProgressDlg;

    /**
     * Row to scroll to on the next switchListMode, which sets it back to 0 after use.
     */
    private int mLastPlayedMoviePos;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        mIp = intent.getStringExtra("ip");
        mFolder = intent.getStringExtra("folder");
        // Both extras are needed, because every path and URL this screen builds contains them.
        if (mIp == null || mFolder == null) {
            this.finish();
        }

        if (DEBUG) {
            Log.d(TAG, "mIp:" + mIp + " mFolder:" + mFolder);
        }

        // Views, dialogs, adapters and tabs have to exist before onResume, which uses
        // mProgressDialog, mBtnPreview and mListView right away.
        setupUi();

        // After recreation this restores whether the user had gone to the preview, so the first
        // connect waits for the camera to change mode.
        if (savedInstanceState != null) {
            mPreviewFlag = savedInstanceState.getBoolean(KEY_PREVIEW);
        }

        mCarApp = (CarDvApplication) getApplication();
        mPlayedSet = mCarApp.getGlobalPlayedSet();

    }

    @Override
    protected void onPause() {
        // Set first so that no dialog can be shown while the screen is being torn down.
        mPause = true;
        // A connect still waiting to run is dropped; onResume posts a new one.
        mBtnPreview.removeCallbacks(mConnectRunnable);
        // The camera is told to quit asynchronously; the controller is closed in that callback.
        disconnectCamera();
        // The dialogs are dismissed here so none stays attached to a window that is going away.
        mProgressDialog.dismiss();
        mCommonActionProgressDlg.dismiss();
        // Finishing the action mode runs onDestroyActionMode, which clears the selection and the
        // mode; exitMultiSelectedMode below resets the adapter whether or not a mode was active.
        if (mFileDataAdapter.isMultiSelectMode()) {
            mActionMode.finish();
            mActionMode = null;
        }
        exitMultiSelectedMode();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (DEBUG)
            Log.d(TAG, "onResume");
        super.onResume();
        // Each resume reconnects, because onPause has asked the previous controller to quit.
        ensureCameraConnected();

        if (DEBUG) {
            for (String played : mPlayedSet) {
                Log.d(TAG, "already played:" + played);
            }
        }
        
        mPause = false;
        // Starts the periodic reload; the runnable stops reposting itself once mPause is set.
        mListView.postDelayed(mRefreshListRunnable, REFRESH_INTERVAL);
        
        if (DEBUG)
            Log.d(TAG, "onResume end");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (DEBUG)
            Log.d(TAG, "onItemClick");
        // In multi-select a tap only toggles the row's check and updates the count shown in the
        // action bar title.
        if (mFileDataAdapter.isMultiSelectMode()) {
            mFileDataAdapter.performItemCheckClick(position);
            mActionMode.setTitle(String.format(
                    getString(R.string.gallery_selected_n_file), mFileDataAdapter
                            .getSelectedItem().size()));
        } else {
            // Without a controller (not yet connected, or already disconnected) a tap does
            // nothing.
            if (mController != null) {
                String filePath = mFileDataAdapter.getItem(position).name;
                // Passes count - 1 so buildFileList returns a URL for every row from the last one
                // up to the first; for rows [A, B, C] the list is [C, B, A].
                ArrayList<String> paddingFiles = mFileDataAdapter
                        .buildFileList(mFileDataAdapter.getCount() - 1);
                if (DEBUG)
                    Log.d(TAG, "Play filePath:" + filePath);
                startMoviePlayerActivity(filePath, paddingFiles);
                // Only the bare file name is kept; the next loadVideoData looks it up to scroll
                // the list back to this row.
                mLastPlayedMovie = FileUtils.fileNameFromUrl(filePath);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View view,
            int position, long id) {
        if (DEBUG)
            Log.d(TAG, "onItemLongClick");
        // Enters multi-select with the pressed row already checked; returning true consumes the
        // press so no item click follows.
        enterMultiSelectedMode(position);
        return true;
    }

    /**
     * Builds "/DCIM/<folder>/<name>", for example "/DCIM/MOVIE/A.MP4" for folder MOVIE and file
     * A.MP4, asks the camera to lock that file, and opens the player with the HTTP URL only when
     * the lock returns STATUS_OK. On any other status the current list is emptied, a not-found
     * toast is shown and the listing is fetched again.
     */
    private void startMoviePlayerActivity(String filePath,
            ArrayList<String> paddingFiles) {
        String filePathCgi = String.format("/DCIM/%s/%s", mFolder, filePath);
        final String url = CommandUtils.buildHttpCgi(mIp, filePathCgi);
        mController.lockFile(filePathCgi, new OnCgiFinishListener() {

            @Override
            public void onCgiFiished(int statusCode, Object result) {
                if (statusCode == CamController.STATUS_OK) {
                    Intent it = new Intent(mContext, MoviePlayerActivity.class);
                    // The MIME type is taken from the URL itself, so the player gets the type that
                    // matches the file extension.
                    it.setDataAndType(Uri.parse(url), MediaItem.getMime(url));
                    it.putStringArrayListExtra("padding", paddingFiles);
                    // The folder extra is added only when playing from the Video tab.
                    if ( mVideoMode ) {
                        it.putExtra("folder",mFolder );
                    }
                    startActivity(it);
                } else {
                    mFileDataAdapter.setFileList(null);
                    Toast.makeText(mContext, R.string.alert_msg_error_file_not_found, Toast.LENGTH_SHORT).show();
                    loadVideoData();
                }
            }
        });

    }

    /**
     * Shows a non-cancelable progress dialog, replaces mController with a new controller for mIp
     * and posts mConnectRunnable on mBtnPreview. After a return from the preview the post is
     * delayed by SWITCH_MODE_DELAY_TIME so the camera has time to change mode.
     */
    private void ensureCameraConnected() {
        if (mPreviewFlag) {
            mProgressDialog.setMessage(getText(R.string.switching_to_msc));
        } else {
            mProgressDialog.setMessage(getText(R.string.connecting));
        }
        mProgressDialog.setCancelable(false);
        safeShowDialog(mProgressDialog);

        mController = new CamController(mIp);

        if (mPreviewFlag) {
            mBtnPreview.postDelayed(mConnectRunnable, CamController.SWITCH_MODE_DELAY_TIME);
        } else {
            mBtnPreview.post(mConnectRunnable);
        }

        // Cleared after one use so later resumes connect at once.
        mPreviewFlag = false;
    }

    /**
     * Sends the quit command and closes the controller once the camera answers; mController is
     * cleared only if no newer controller has been set in the meantime.
     */
    private void disconnectCamera() {
        if (mController != null) {
            // The callback closes this controller, not one that a quick resume has made since.
            final CamController controller = mController;
            controller.quitCarDV(new OnCgiFinishListener() {

                @Override
                public void onCgiFiished(int statusCode, Object result) {
                    controller.close();
                    if (mController == controller) {
                        mController = null;
                    }
                }
            });
        }
    }

    /**
     * Used to retry the listing after a delay while the camera reports that its list is not ready.
     */
    private Runnable mLoadDataRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "reload");
            loadVideoData();
        }
    };

    /**
     * On STATUS_OK the result is the camera mode as an Integer: MODE_MSC leads straight to the
     * listing, and any other mode first goes through swithToMscMode. A failed status or a null
     * result closes the activity.
     */
    private void onConnected(int status, Object obj) {
        if (DEBUG)
            Log.d(TAG, "onConnected status:" + status);
        if (status == CamController.STATUS_OK && obj != null) {
            int mode = (Integer) obj;
            if (DEBUG)
                Log.d(TAG, "onConnected Mode:" + mode);
            if (mode == CamController.MODE_MSC) {
                loadVideoData();
            } else {
                swithToMscMode();
            }

        } else {
            if (DEBUG)
                Log.d(TAG, "onConnected fail:" + obj);
            finish();
        }
    }

    /**
     * Does nothing without a controller. STATUS_NOT_READY schedules mLoadDataRunnable and keeps
     * the progress dialog up. Any other status dismisses the dialog; an error status shows an I/O
     * toast, and STATUS_OK with an ArrayList rebuilds both lists and shows them through
     * switchListMode.
     */
    private void loadVideoData() {
        if (mController != null) {
            mController.listFile(mFolder, MediaItem.MEDIA_TYPE_VIDEO,
                    new OnCgiFinishListener() {

                        @Override
                        public void onCgiFiished(int status, Object obj) {
                            if (DEBUG)
                                Log.d(TAG, "listFile onCgiFiished");
                            // the camera has not finished building the list yet
                            if (status == CamController.STATUS_NOT_READY) {
                                if (DEBUG)
                                    Log.d(TAG, "list not ready, delay:1000");
                                mBtnPreview.postDelayed(mLoadDataRunnable, CamController.SWITCH_MODE_NOT_READY_DELAY);
                            } else {
                                mProgressDialog.dismiss();
                                if (status != CamController.STATUS_OK) {
                                    Toast.makeText(getApplication(),
                                            R.string.alert_msg_error_io,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    if (obj instanceof ArrayList) {
                                        // The result is used as the list object itself, so sorting
                                        // and the played flags below change the camera's result in
                                        // place.
                                        mAllFileArrayList = (ArrayList<FileItem>) obj;
                                        Collections.sort(mAllFileArrayList,
                                                new FileComparator());
                                        // setFileList also clears any checked rows, because their
                                        // positions refer to the previous listing.
                                        mAllFileDataAdapter
                                                .setFileList(mAllFileArrayList);
                                        // Created only once, so mLockFileDataAdapter keeps the
                                        // same list object across reloads.
                                        if (mLockFileArrayList == null) {
                                            mLockFileArrayList = new ArrayList<FileItem>();
                                        }
                                        // An empty listing shows a no-file toast instead of
                                        // rebuilding the lock list.
                                        if (mAllFileArrayList.size() != 0) {
                                            mLockFileArrayList.clear();
                                            for (FileItem fileItem : mAllFileArrayList) {
                                                // The played flag is set again on every load from
                                                // mPlayedSet, so it follows the shared set and not
                                                // the flag an earlier listing left on the object.
                                                if ( mPlayedSet.contains(fileItem.name)) {
                                                    fileItem.played = true;
                                                } else {
                                                    fileItem.played = false;
                                                }
                                                
                                                if (fileItem.locked) {
                                                    mLockFileArrayList
                                                            .add(fileItem);
                                                }
                                            }
                                            mLockFileDataAdapter
                                                    .setFileList(mLockFileArrayList);
                                        } else {
                                            Toast.makeText(mContext,
                                                    R.string.alert_msg_error_no_file,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        
                                        // Finds the last played name in the list of the current
                                        // tab, ignoring case. For example, a match on the third
                                        // entry gives mLastPlayedMoviePos = 2. With no match the
                                        // position stays as it was.
                                        if ( mLastPlayedMovie != null ) {
                                            int i = 0;
                                            if ( mVideoMode ) {
                                                for (FileItem fileItem : mAllFileArrayList) {
                                                    if ( fileItem.name.equalsIgnoreCase(mLastPlayedMovie)) {
                                                        mLastPlayedMoviePos = i;
                                                        break;
                                                    }
                                                    i++;
                                                }
                                            } else {
                                                for (FileItem fileItem : mLockFileArrayList) {
                                                    if ( fileItem.name.equalsIgnoreCase(mLastPlayedMovie)) {
                                                        mLastPlayedMoviePos = i;
                                                        break;
                                                    }
                                                    i++;
                                                }
                                            }
                                            // Cleared so that only the first listing after
                                            // playback moves the scroll position.
                                            mLastPlayedMovie = null;
                                        }
                                        
                                        if (DEBUG)
                                            Log.d(TAG, "Total File :"
                                                    + mAllFileArrayList.size()
                                                    + " Lock:"
                                                    + mLockFileArrayList.size());
                                        // Attaches the adapter for the current tab and scrolls to
                                        // mLastPlayedMoviePos.
                                        switchListMode();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Asks the camera to switch to MSC mode; success goes on to loadVideoData, and any other
     * status closes the activity.
     */
    private void swithToMscMode() {
        if (mController != null) {
            mController.switchToGalleryAsync(new OnCgiFinishListener() {
                @Override
                public void onCgiFiished(int status, Object obj) {
                    if (status == CamController.STATUS_OK) {
                        if (DEBUG)
                            Log.d(TAG, "Switch to MSC OK!");
                        loadVideoData();
                    } else {
                        if (DEBUG)
                            Log.d(TAG, "Switch to MSC Fail! status:" + status);
                        finish();
                    }

                }
            });
        }
    }

    private void setupUi() {
        mActionBar = getSupportActionBar();
        mActionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_bg));
        setContentView(R.layout.cardv_folderlist);
        mListView = (ListView) this.findViewById(R.id.file_list);
        mBtnPreview = (Button) this.findViewById(R.id.btn_to_preview);
        // The preview button is hidden; its click handler below runs only if something shows it
        // again.
        mBtnPreview.setVisibility(View.GONE);
        // Opens the live preview with the same address and port 80 and sets mPreviewFlag, so the
        // reconnect after coming back waits for the mode switch.
        mBtnPreview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), MainActivity.class);
                intent.putExtra("ip", mIp);
                intent.putExtra("port", 80);
                startActivity(intent);
                mPreviewFlag = true;
            }
        });

        mAllFileDataAdapter = new FileListAdapter(this);
        mLockFileDataAdapter = new FileListAdapter(this);
        // No adapter is attached until the first listing reaches switchListMode.
        mListView.setAdapter(null);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mProgressDialog = new ProgressDialog(this);
        mDownProgressDlg = new ProgressDialog(this);
        // Can only be closed through its own cancel button, which DowdloadFileTask adds before
        // each run.
        mDownProgressDlg.setCancelable(false);
        mDownProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        
        mCommonActionProgressDlg = new ProgressDialog(this);
        mCommonActionProgressDlg.setCancelable(false);
        mCommonActionProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Both tabs use the same listener and are told apart by their tags, TAB_TAG_VIDEO and
        // TAB_TAG_LOCK.
        Tab tabVideo = mActionBar.newTab().setText(R.string.tab_video)
                .setTabListener(mVideoTabListener);
        tabVideo.setTag(TAB_TAG_VIDEO);
        mActionBar.addTab(tabVideo);

        Tab tabLock = mActionBar.newTab().setText(R.string.tab_lock)
                .setTabListener(mVideoTabListener);
        tabLock.setTag(TAB_TAG_LOCK);
        mActionBar.addTab(tabLock);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    }

    /**
     * Selecting a tab sets mVideoMode from its tag and calls switchListMode to attach the matching
     * adapter; unselect and reselect do nothing.
     */
    private TabListener mVideoTabListener = new ActionBar.TabListener() {

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            String tag = (String) tab.getTag();
            if (DEBUG)
                Log.d(TAG, "mLockTabListener onTabSelected tag:" + tab.getTag());
            // Any tag other than TAB_TAG_VIDEO, compared without case, selects the Lock tab.
            if (tag.equalsIgnoreCase(TAB_TAG_VIDEO)) {
                mVideoMode = true;
            } else {
                mVideoMode = false;
            }
            switchListMode();
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps mPreviewFlag across recreation, so the delayed connect still happens after a
        // return from the preview.
        outState.putBoolean(KEY_PREVIEW, mPreviewFlag);
    }

    /**
     * Non-null only while the contextual bar is shown; onDestroyActionMode sets it back to null.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            
            if ( mVideoMode ) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.video_menu, menu);
            } else {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.unlock_menu, menu);
            }
            
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the default branch returns false, so an unknown item is left for other
            // handlers.
            boolean retValue = true;
            ArrayList<URL> itemList;
            switch (item.getItemId()) {
            // A delete that includes locked files does not run. Those rows are unchecked, the
            // title count is updated and a toast explains the rule; for example, with 3 checked
            // rows of which 1 is locked, 2 stay checked and nothing is deleted until delete is
            // chosen again.
            case R.id.deleteItem:
                if (mFileDataAdapter.isMultiSelectMode()) {
                    if ( mFileDataAdapter.getSelectedLockedItem(true).size() > 0)
                    {
                        mFileDataAdapter.unselectlockedItem();
                        mFileDataAdapter.notifyDataSetChanged();
                        mActionMode.setTitle(String.format(
                                getString(R.string.gallery_selected_n_file), mFileDataAdapter
                                        .getSelectedItem().size()));
                        
                        Toast.makeText(mContext, R.string.dialog_msg_only_delete_unlock_file, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // At this point every checked row is unlocked, so the unlocked filter returns
                    // the whole selection.
                    itemList = formatUrl(mIp, 80, mFolder,
                            mFileDataAdapter.getSelectedLockedItem(false));
                    // formatUrl returns null only for a null name list, and an empty list starts
                    // no task.
                    if (itemList != null && itemList.size() != 0) {
                        URL[] urls = new URL[itemList.size()];
                        itemList.toArray(urls);
                        CommonActionTask task = new CommonActionTask(mContext);
                        task.setActionLock(CommonActionTask.DELETE);
                        task.execute(urls);
                    }
                }
                break;
            // Downloads every checked file, locked or not.
            case R.id.saveItem:
                if (mFileDataAdapter.isMultiSelectMode()) {
                    itemList = formatUrl(mIp, 80, mFolder,
                            mFileDataAdapter.getSelectedItem());
                    if (itemList != null && itemList.size() != 0) {
                        URL[] urls = new URL[itemList.size()];
                        itemList.toArray(urls);
                        new DowdloadFileTask(mContext).execute(urls);
                    }
                }
                break;
            // Only the checked files that are not yet locked are sent for a long lock.
            case R.id.lockItem:
                if (mFileDataAdapter.isMultiSelectMode()) {
                    itemList = formatUrl(mIp, 80, mFolder,
                            mFileDataAdapter.getSelectedLockedItem(false));
                    if (itemList != null && itemList.size() != 0) {
                        URL[] urls = new URL[itemList.size()];
                        itemList.toArray(urls);
                        CommonActionTask task = new CommonActionTask(mContext);
                        task.setActionLock(CommonActionTask.LONG_LOCK);
                        task.execute(urls);
                    }
                }
                break;
            // Every checked file is sent for unlock, whatever its current locked flag.
            case R.id.unlockItem:
                if (mFileDataAdapter.isMultiSelectMode()) {
                    itemList = formatUrl(mIp, 80, mFolder,
                            mFileDataAdapter.getSelectedItem());
                    if (itemList != null && itemList.size() != 0) {
                        URL[] urls = new URL[itemList.size()];
                        itemList.toArray(urls);
                        CommonActionTask task = new CommonActionTask(mContext);
                        task.setActionLock(CommonActionTask.UNLOCK);
                        task.execute(urls);
                    }
                }
                break;
            default:
                retValue = false;
                break;
            }
            return retValue;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the bar closes (done button, finish() after a task, or onPause), so the
            // checks and the mode are always reset here.
            mFileDataAdapter.clearSelected();
            exitMultiSelectedMode();
            mActionMode = null;
        }
    };

    /**
     * Order matters: setMultiSelectMode(true) clears the selection, so the pressed row is toggled
     * only after it, and the title then shows a count of 1.
     */
    private void enterMultiSelectedMode(int pos) {
        mActionMode = this.startActionMode(mActionModeCallback);
        mFileDataAdapter.setMultiSelectMode(true);
        mFileDataAdapter.performItemCheckClick(pos);
        mActionMode.setTitle(String.format(
                getString(R.string.gallery_selected_n_file), mFileDataAdapter
                        .getSelectedItem().size()));

    }

    /**
     * Shows the action bar again, leaves multi-select in the current adapter and drops all checked
     * positions.
     */
    private void exitMultiSelectedMode() {
        mActionBar.show();
        mFileDataAdapter.setMultiSelectMode(false);
        mFileDataAdapter.clearSelected();
    }

    /**
     * Draws one row per FileItem and keeps the selection as row positions in mSelectSet. Those
     * positions are only valid for the current mFileList, which is why setFileList clears them.
     * The adapter reads the outer activity's mContext, mFolder and mIp.
     */
    class FileListAdapter extends BaseAdapter {

        private ArrayList<FileItem> mFileList;
        private boolean mMultiSelectMode;
        /**
         * Resolved once when the adapter is built, which needs mContext to be set already;
         * onCreate sets it before setupUi creates the adapters.
         */
        private int mWhiteColor = mContext.getResources().getColor(
                R.color.White);
        private int mGreyColor = mContext.getResources().getColor(R.color.Grey);

        /**
         * The argument is not used; the resources come from the outer activity's mContext.
         */
        public FileListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            // A list that is not set yet counts as zero rows.
            return mFileList == null ? 0 : mFileList.size();
        }

        @Override
        public FileItem getItem(int position) {
            return mFileList == null ? null : mFileList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every id is 0; the click handlers work with positions only.
            return 0;
        }

        /**
         * Reuses convertView when it can. A locked file shows the lock icon (INVISIBLE otherwise,
         * so the row keeps its layout), a played file gets grey text, a checked position gets
         * image level 0 and an unchecked one level 1, and the check image is shown only in
         * multi-select (GONE otherwise).
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (retView == null) {
                retView = LayoutInflater.from(mContext).inflate(
                        R.layout.gallery_video_item, null);
            }
            TextView tv = (TextView) retView.findViewById(R.id.tv_folder);
            ImageView checkImg = (ImageView) retView.findViewById(R.id.checkImg);
            ImageView lockImg = (ImageView) retView.findViewById(R.id.lockImg);

            checkImg.setTag(position);
            retView.setTag(position);

            FileItem fileItem = mFileList.get(position);
            
            if (fileItem.locked) {
                lockImg.setVisibility(View.VISIBLE);
            } else {
                lockImg.setVisibility(View.INVISIBLE);
            }

            tv.setText(fileItem.name);
            if (fileItem.played) {
                tv.setTextColor(mGreyColor);
            } else {
                tv.setTextColor(mWhiteColor);
            }
            if (mSelectSet.contains(position)) {
                checkImg.setImageLevel(0);
            } else {
                checkImg.setImageLevel(1);
            }

            if (mMultiSelectMode) {
                checkImg.setVisibility(View.VISIBLE);
            } else {
                checkImg.setVisibility(View.GONE);
            }

            return retView;
        }

        /**
         * Stores the caller's list reference and drops the selection, since the old positions may
         * point at other files now.
         */
        public void setFileList(ArrayList<FileItem> aFileList) {
            mFileList = aFileList;
            mSelectSet.clear();
            notifyDataSetChanged();
        }

        /**
         * Entering the mode clears old checks; leaving it keeps them, which is why
         * exitMultiSelectedMode calls clearSelected as well.
         */
        public void setMultiSelectMode(boolean mMultiSelectMode) {
            this.mMultiSelectMode = mMultiSelectMode;
            if (mMultiSelectMode) {
                mSelectSet.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * A HashSet of positions, so the selection getters below return names in hash order, not
         * in row order.
         */
        private Set<Integer> mSelectSet = new HashSet<Integer>();

        public void clearSelected() {
            mSelectSet.clear();
        }

        /**
         * Toggles one position: if {0, 2} is checked, a tap on 2 leaves {0} and a tap on 1 leaves
         * {0, 1, 2}.
         */
        public void performItemCheckClick(int pos) {
            if (mSelectSet.contains(pos)) {
                mSelectSet.remove(pos);
            } else {
                mSelectSet.add(pos);
            }
            notifyDataSetChanged();
        }

        public boolean isMultiSelectMode() {
            return mMultiSelectMode;
        }

        /**
         * Returns the names of all checked rows, or null when not in multi-select.
         */
        public ArrayList<String> getSelectedItem() {
            if (mMultiSelectMode) {
                ArrayList<String> list = new ArrayList<String>();
                for (Integer i : mSelectSet) {
                    list.add(mFileList.get(i).name);
                }
                if (DEBUG) {
                    Log.d(TAG, "selected file list>>");
                    for (String string : list) {
                        Log.d(TAG, "  >>" + string);
                    }
                }
                return list;
            } else {
                return null;
            }
        }

        /**
         * Returns the names of checked rows whose locked flag equals the argument, or null when
         * not in multi-select.
         */
        public ArrayList<String> getSelectedLockedItem(boolean locked) {
            if (mMultiSelectMode) {
                ArrayList<String> list = new ArrayList<String>();
                for (Integer i : mSelectSet) {
                    FileItem item = mFileList.get(i);
                    if (item.locked == locked) {
                        list.add(item.name);
                    }
                }
                if (DEBUG) {
                    Log.d(TAG, "selected file list>> locked:" + locked);
                    for (String string : list) {
                        Log.d(TAG, "  >>" + string);
                    }
                }
                return list;
            } else {
                return null;
            }
        }

        /**
         * Locked positions are collected first and removed afterwards, because removing from
         * mSelectSet while iterating it would fail the iteration.
         */
        public void unselectlockedItem() {
            if (mMultiSelectMode) {
                ArrayList<Integer> deleteList = new ArrayList<Integer>();
                for (Integer i : mSelectSet) {
                    FileItem item = mFileList.get(i);
                    if (item.locked) {
                        deleteList.add(i);
                    }
                }
                for (Integer integer : deleteList) {
                    mSelectSet.remove(integer);
                }
                notifyDataSetChanged();
             }
        }

        /**
         * Returns HTTP URLs for rows from position down to 0, in that order; with rows [A, B, C]
         * and position 2 the result is [C, B, A]. A missing list or an out-of-range position gives
         * null, for example position -1 for an empty list.
         */
        public ArrayList<String> buildFileList(int position) {
            ArrayList<String> fileList = null;
            if ((mFileList == null || position < 0 || position >= mFileList
                    .size()) == false) {
                fileList = new ArrayList<String>();
                for (int i = position; i >= 0; --i) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("/DCIM/").append(mFolder).append("/")
                            .append(mFileList.get(i).name);
                    fileList.add(CommandUtils.buildHttpCgi(mIp, sb.toString()));
                }
            }
            return fileList;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select and only closes the screen when no selection mode is
        // active.
        if (mFileDataAdapter.isMultiSelectMode()) {
            exitMultiSelectedMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Downloads the given camera URLs through DownloadFilesTask and shows progress in the
     * activity's mDownProgressDlg.
     */
    private class DowdloadFileTask extends DownloadFilesTask {

        public DowdloadFileTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDownProgressDlg.setTitle(R.string.dialog_msg_title_downloading);
            mDownProgressDlg
                    .setMessage(getString(R.string.dialog_msg_title_connecting_3dot));
            mDownProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownProgressDlg.setButton(ProgressDialog.BUTTON_POSITIVE,
                    getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                            mDownProgressDlg.setProgress(0);
                            mDownProgressDlg.dismiss();
                        }
                    });
            mDownProgressDlg.setProgress(0);
            safeShowDialog(mDownProgressDlg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mDownProgressDlg.setProgress(0);
            mDownProgressDlg.dismiss();
            if (result == false) {
                Toast.makeText(
                        mContext,
                        getString(R.string.gallery_msg_cannot_save_file_to_phone),
                        Toast.LENGTH_SHORT).show();
            }
            // The action mode is gone if the bar was closed or the screen paused meanwhile.
            if (mActionMode != null) {
                mActionMode.finish();
            }
                ArrayList<String> files = getDownloadedFiles();
                if (files.size() == 1) {
                    String filePath = files.get(0);
                    if (DEBUG)
                        Log.d(TAG, "download one file:" + filePath);
                    if (filePath.endsWith(".MP4") || filePath.endsWith(".MOV")) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://" + filePath),
                                "video/*");
                        startActivity(intent);
                    }
                } else {
                    loadVideoData();
                }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String msg = "";
            switch (values.length) {
            case 1:
                msg = getString(R.string.gallery_download_1_of_1_file);
                break;
            case 3:
                int n = values[1] + 1;
                msg = String.format(
                        getString(R.string.gallery_download_n_of_n_file), n,
                        values[2]);
                break;
            }
            mDownProgressDlg.setMessage(msg);
            mDownProgressDlg.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

    }
    
    /**
     * Sends the chosen lock, unlock or delete CGI action for each URL through CommonFilesTask.
     * setActionLock has to be called before execute, because onPreExecute reads mActionCmd to pick
     * the dialog title.
     */
    private class CommonActionTask extends CommonFilesTask {
        public static final int LONG_LOCK = 0;
        public static final int UNLOCK = 1;
        public static final int DELETE = 2;

        private int mActionCmd;
        public CommonActionTask(Context context) {
            super(context);
        }
        
        /**
         * Maps the action constant to the CGI parameter; a value outside the three constants sets
         * no CGI but is still stored.
         */
        public void setActionLock(int action){
            switch (action) {
            case LONG_LOCK:
                setCgi("action=longlock");
                break;
            case UNLOCK:
                setCgi("action=unlock");
                break;
            case DELETE:
                setCgi("action=delete");
                break;
            }
            mActionCmd = action;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mCommonActionProgressDlg.dismiss();
            if (result == false) {
                Toast.makeText(
                        mContext,
                        getString(R.string.dialog_msg_title_lock_fail),
                        Toast.LENGTH_SHORT).show();
            }
            if (mActionMode != null) {
                mActionMode.finish();
            }
                loadVideoData();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            String msg = "";
            switch (values.length) {
            case 1:
                msg = getString(R.string.gallery_download_1_of_1_file);
                break;
            case 3:
                int n = values[1] + 1;
                msg = String.format(
                        getString(R.string.gallery_download_n_of_n_file), n,
                        values[2]);
                break;
            }
            mCommonActionProgressDlg.setMessage(msg);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            switch (mActionCmd) {
            case LONG_LOCK:
                mCommonActionProgressDlg.setTitle(R.string.dialog_msg_title_locking);
                break;
            case UNLOCK:
                mCommonActionProgressDlg.setTitle(R.string.dialog_msg_title_unlocking);
                break;
            case DELETE:
                mCommonActionProgressDlg.setTitle(R.string.dialog_msg_title_deleting);
                break;
            }
            mCommonActionProgressDlg.setMessage(getString(R.string.dialog_msg_title_connecting_3dot));
            mCommonActionProgressDlg.setButton(ProgressDialog.BUTTON_POSITIVE,
                    getString(R.string.dialog_confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel(true);
                            mCommonActionProgressDlg.dismiss();
                        }
                    });
            safeShowDialog(mCommonActionProgressDlg);
        }

    }

    /**
     * Builds one URL per name from "/DCIM/<folder>/<name>" with the given port; Locale.US keeps
     * the formatting independent of the device locale. A name that makes a malformed URL is logged
     * and skipped, so the result can be shorter than the input, and a null input gives null.
     */
    private static ArrayList<URL> formatUrl(String ip, int port, String folder,
            ArrayList<String> fileNames) {
        ArrayList<URL> urls = null;
        if (fileNames != null) {
            urls = new ArrayList<URL>();
            String cgiFormat = "/DCIM/%s/%s";
            for (String fileName : fileNames) {
                String cgi = String.format(Locale.US, cgiFormat, folder,
                        fileName);
                try {
                    URL url = new URL(CommandUtils.buildHttpCgi(ip, port, cgi));
                    urls.add(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

            }
        }

        return urls;
    }

    /**
     * Attaches the adapter for the current tab, scrolls to mLastPlayedMoviePos and resets it to 0,
     * so later tab switches start at the top.
     */
    private void switchListMode() {
        if (DEBUG) {
            Log.d(TAG, "switchListMode Scroll to: " + mLastPlayedMoviePos);
        }
        if (mVideoMode) {
            mFileDataAdapter = mAllFileDataAdapter;
        } else {
            mFileDataAdapter = mLockFileDataAdapter;
        }
        mListView.setAdapter(mFileDataAdapter);
        mFileDataAdapter.notifyDataSetChanged();
        mListView.setSelection(mLastPlayedMoviePos);
        mLastPlayedMoviePos = 0;
    }

    /**
     * Orders files in descending order. When both names have exactly one underscore, the parts
     * after it are compared as strings: for "X_0001.MP4" and "X_0002.MP4" the result is
     * "0002.MP4".compareTo("0001.MP4") > 0, so the second file comes first. Otherwise the first
     * eight characters of each name are compared, also in descending order.
     */
    public static class FileComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem item1, FileItem item2) {
            int ret = 0;
            String[] parts1=item1.name.split("_");
            String[] parts2 = item2.name.split("_");
            String key1=null;
            String key2=null;
            if(parts1.length==2&&parts2.length==2)
            {
                key1 = parts1[1];
                key2=parts2[1];
                ret = key2.compareTo(key1);
            }else
            { Log.e(TAG, "cardv generate invalid file name:"+item1.name+" "+item2.name);
              Log.e(TAG, "cardv generate invalid file name:"+item1.name+" "+item2.name);
              Log.e(TAG, "please check!!!!");
              key1=item1.name.substring(0, 8);
              key2=item2.name.substring(0,8);
              ret=key2.compareTo(key1);
              
            }
        
            
            return ret;
        }
    }
    
    /**
     * Shows the dialog only while the activity is not paused, for example not for a task that
     * starts after onPause.
     */
    private void safeShowDialog(Dialog dlg) {
        if (dlg != null && mPause == false) {
            dlg.show();
        }
    }

    private void safeDismissDialog(Dialog dlg) {
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Runs against whichever mController the latest ensureCameraConnected created, asks for the
     * camera mode with 10000 as the timeout argument and passes the result to onConnected.
     */
    private Runnable mConnectRunnable = new Runnable() {

        @Override
        public void run() {
            mController.getModeAsync(new OnCgiFinishListener() {

                @Override
                public void onCgiFiished(int status, Object obj) {
                    onConnected(status, obj);
                }

            }, 10000);
        }
    };
    /**
     * Reposts itself every REFRESH_INTERVAL while not paused. The reload is skipped, but the
     * schedule kept, during multi-select, because setFileList would clear the checked rows.
     */
    private Runnable mRefreshListRunnable = new Runnable() {
        
        @Override
        public void run() {
            if ( mPause == false ) {
                if ( mFileDataAdapter.isMultiSelectMode() == false ) {
                    loadVideoData();
                }
                mListView.postDelayed(mRefreshListRunnable, REFRESH_INTERVAL);
            }
        }
    };
}
