/*
 * Plays a camera-hosted video over HTTP and steps through a list of such videos, keeping the
 * camera told which file is in use. onCreate parses the URL into host, port and path, then builds
 * the playing list and the UI. onResume opens a new CamController each visit and either plays at
 * once or first locks the file. onPause unlocks the file and disconnects. On completion or
 * prev/next, playNextVideo unlocks the old path, switches URL, locks the new one and plays it;
 * past the list's end it can ask the camera's folder for newer files and append them.
 */
package com.nordevik.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordevik.cameracontroller.CamController;
import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.conncardv.CarDvApplication;
import com.nordevik.conncardv.CarDvFileListActivity;
import com.nordevik.conncardv.R;
import com.nordevik.conncardv.ShareReferenceHelper;
import com.nordevik.utils.FileUtils;
import com.nordevik.widget.BatteryImage;
import com.nordevik.widget.MyMediaController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class MoviePlayerActivity extends Activity implements
         MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
static private final String TAG = "MoviePlayerActivity";
private VideoView mVideoView;
private TextView mTextView;
private MyMediaController mMediaController;
private static final String VIDEO_FILE_CURRENT_POS = "video_file_current_pos";
private static final String VIDEO_FILE_UNLOCK_FLAG = "video_file_unlocked";
private String mCurrentUrlPath;
private String mCurrentFileName;
private String mCurrentFilePath;
private int mCurrentPos;
private String mIp;
private int mPort;
private static final int DEFAULT_PORT = 80;

private View mProgressBar;

private BatteryImage mBatteryImg;

/**
 * True once the camera-side lock on mCurrentFilePath has been released (or released on request);
 * set back to false only when lockFile answers STATUS_OK.
 */
private boolean mCurrentFileUnlocked;

private CamController mController;

private ArrayList<String> mPlayingFileList;
private int mCurrentPlayingIndex = 0;

// check if there is more file
private String mFolder;

private static final boolean JACKY_DEBUG_ONLY_PLAY_FOREVER = false;

private CarDvApplication mCarApp;
/**
 * Application-wide set of file names handed to playVideo, shared with other screens through
 * CarDvApplication.
 */
private Set<String> mPlayedSet;

private Context mContext;

private ShareReferenceHelper mRefHelper;

/**
 * Read once from app preferences; only when true does onPrepared query and show the battery level.
 */
private boolean mEnablePower = false;

/**
 * Set in onPause and cleared in onResume so a playback error hit while the screen is hidden shows
 * no dialog.
 */
private boolean mPause = false;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    mCurrentUrlPath = intent.getDataString();
    if (!checkAndUpdateUrlPath()) {
        finish();
        return;
    }

    mFolder = intent.getStringExtra("folder");
    if (mFolder != null) {
        Log.d(TAG, "mFolder:"+mFolder);
    }

    // get playing list
    mPlayingFileList = intent.getStringArrayListExtra("padding");
    if (mPlayingFileList != null) {
        int i = 0;
        for (String s: mPlayingFileList) {
            Log.d(TAG, "mPaddingFiles:"+s);
            if (s.contains(mCurrentUrlPath)) {
                break;
            }
            i++;
        }
        mCurrentPlayingIndex = i;
        Log.d(TAG, "current playing pos:"+mCurrentPlayingIndex);
    } else {
        // With no list given, the single URL forms a one-item list so prev/next bounds checks
        // still work.
        mPlayingFileList = new ArrayList<String>();
        mPlayingFileList.add(mCurrentUrlPath);
        mCurrentPlayingIndex = 0;
    }

    mContext = this;

    // A restored state carries the saved position and an unlock flag, so onResume relocks before
    // playing.
    if (savedInstanceState != null) {
        mCurrentFileUnlocked = savedInstanceState.getBoolean(VIDEO_FILE_UNLOCK_FLAG);
        mCurrentPos = savedInstanceState.getInt(VIDEO_FILE_CURRENT_POS);
    } else {
        mCurrentFileUnlocked = false;
        mCurrentPos = 0;
    }
    setupUi();

    mCarApp = (CarDvApplication) getApplication();
    mPlayedSet = mCarApp.getGlobalPlayedSet();

    mRefHelper = new ShareReferenceHelper(MoviePlayerActivity.this);
    mEnablePower = mRefHelper.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_PLAYER_POWER);
}

@Override
public void onPrepared(MediaPlayer mp) {
    Log.d(TAG, "onPrepared");
    mProgressBar.setVisibility(View.GONE);
    mVideoView.setEnabled(true);
    mMediaController.setEnabled(true);

    // mController is built in onResume, so it is non-null here unless a disconnect callback has
    // already cleared it.
    if (mController != null && mEnablePower) {
        Log.d(TAG, "onPrepared getBatteryAsync");
        mController.getBatteryAsync(new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int resultCode, Object result) {
                if (resultCode == CamController.STATUS_OK && result != null) {
                    CommandUtils.Config config = (CommandUtils.Config)result;
                    // Level falls back to 5 if the camera's value does not parse as an integer.
                    int v= 5;
                    try {
                        v = Integer.valueOf(config.current_value);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    mBatteryImg.setBatteryLevel(v);
                    mBatteryImg.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}

@Override
public void onCompletion(MediaPlayer mp) {
    Log.d(TAG, "onCompletion");
    mProgressBar.setVisibility(View.VISIBLE);
    mVideoView.setEnabled(false);
    mMediaController.setEnabled(false);
    // Resetting the player before moving on lets playNextVideo load a new URI into the same
    // VideoView.
    mp.reset();

    playNextVideo(+1);
}

@Override
public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.d(TAG, "onError" + " what:"+what+" extra:"+extra);
    if (!mPause) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_msg_title_error)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.dialog_msg_error_playing_stream)
            .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .setCancelable(false)
            .create().show();
    }

    // Returning true marks the error handled, so MediaPlayer does not also call onCompletion and
    // auto-advance.
    return true;
}

@Override
protected void onPause() {
    Log.d(TAG, "onPause");
    mPause = true;
    //as you pause video file, you need to *unlock* it
    // The callbacks let go of this visit's controller, not of one a quick resume has made.
    final CamController controller = mController;
    if (mCurrentFileUnlocked) {
        disconnectCamera(controller);
    } else {
        // The unlock request runs asynchronously; the flag is set at once so a resume before the
        // answer still takes the relock path.
        controller.unlockFile(mCurrentFilePath, new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int resultCode, Object result) {
                disconnectCamera(controller);
            }
        });
        mCurrentFileUnlocked = true;
    }

    mVideoView.pause();
    // Position is read after pausing so a resume or saved state restarts at this point.
    mCurrentPos = mVideoView.getCurrentPosition();

    for (String s: mPlayedSet) {
        Log.d(TAG, "already played:"+s);
    }

    super.onPause();
}

/**
 * The controller is cleared only after quitCarDV answers, unless onResume has built a fresh one.
 */
private void disconnectCamera(final CamController controller) {
    if (controller != null) {
        controller.quitCarDV(new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int resultCode, Object result) {
                controller.close();
                if (mController == controller) {
                    mController = null;
                }
            }
        });
    }
}

@Override
protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();

    mProgressBar.setVisibility(View.VISIBLE);
    mPause = false;
    // A fresh controller each visit, since onPause hands the previous one to disconnectCamera for
    // closing.
    mController = new CamController(mIp);
    //as you resume video file, you need to *lock* it and start streaming
    if (mCurrentFileUnlocked) {
        // A file released in onPause must be locked again; lockVideoFile calls playVideo only when
        // the lock succeeds and finishes otherwise.
        lockVideoFile();
    } else {
        // On the first visit the flag is false, so playback starts without a lock request.
        playVideo();
    }
}

@Override
protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    // Null when onCreate closed the screen before setupUi, for a missing or bad URL.
    if (mVideoView != null) {
        mVideoView.stopPlayback();
    }

    super.onDestroy();
}

private boolean checkAndUpdateUrlPath() {
    Log.d(TAG, "url:"+mCurrentUrlPath);
    if (mCurrentUrlPath != null) {
        try {
            URL url =  new URL(mCurrentUrlPath);
            mIp = url.getHost();
            mPort = url.getPort();
            if (mPort == -1) {
                mPort = DEFAULT_PORT;
            }
            mCurrentFilePath = url.getPath();
            mCurrentFileName = FileUtils.fileNameFromUrl(url);
            Log.d(TAG, "ip:"+mIp+" port:"+mPort+" filepath:"+mCurrentFilePath);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    return false;
}

@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Always stores true, so a recreated activity treats its file as released and locks it again
    // in onResume.
    outState.putBoolean(VIDEO_FILE_UNLOCK_FLAG, true);
    outState.putInt(VIDEO_FILE_CURRENT_POS, mCurrentPos);
}

private void lockVideoFile() {
    mController.lockFile(mCurrentFilePath, new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resultCode, Object result) {
            if (resultCode == CamController.STATUS_OK) {
                mCurrentFileUnlocked = false;
                playVideo();
            } else {
                Toast.makeText(mContext, R.string.alert_msg_error_file_not_found, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    });
}

/**
 * Seeks to the saved position first, so a resume continues where onPause stopped; playNextVideo
 * sets it to 0 for new files.
 */
private void playVideo() {
    mVideoView.seekTo(mCurrentPos);
    mVideoView.start();
    mTextView.setText(mCurrentFileName);
    mPlayedSet.add(mCurrentFileName);
}

/**
 * addPos is +1, -1 or 0; 0 replays the current index, used after checkNewVideoFile appends files
 * at the old end.
 */
private void playNextVideo(int addPos) {
    Log.d(TAG, "playNextVideo addPos:"+addPos);
    mCurrentPos = 0;

    mCurrentPlayingIndex += addPos;
    // Prev/next buttons check bounds first, so an out-of-range index here usually comes from
    // completion running past the last file.
    if (mCurrentPlayingIndex >= mPlayingFileList.size()
            || mCurrentPlayingIndex < 0) {
        if (mFolder == null) {
            finish();
        } else {
            checkNewVideoFile();
        }
        return;
    }

    Log.d(TAG, "playNextVideo NextVideo: "+mPlayingFileList.get(mCurrentPlayingIndex));
    // Already released (for example after a pause), so switch straight to the next URL; otherwise
    // release the old path first and switch in the unlock callback.
    if (mCurrentFileUnlocked) {
        mCurrentUrlPath = mPlayingFileList.get(mCurrentPlayingIndex);
        // Updates mCurrentFilePath to the new file before lockVideoFile locks it.
        checkAndUpdateUrlPath();
        lockVideoFile();
        mVideoView.setVideoURI(Uri.parse(mCurrentUrlPath));
    } else {
        mController.unlockFile(mCurrentFilePath, new CamController.OnCgiFinishListener() {
            @Override
            public void onCgiFiished(int resultCode, Object result) {
                mCurrentFileUnlocked = true;

                mCurrentUrlPath = mPlayingFileList.get(mCurrentPlayingIndex);
                checkAndUpdateUrlPath();
                Log.d(TAG, "mCurrentUrlPath:" +mCurrentUrlPath);
                lockVideoFile();
                mVideoView.setVideoURI(Uri.parse(mCurrentUrlPath));
            }
        });
    }
}

/**
 * Asks the camera for the video list of mFolder and appends files not yet in the list. Only
 * reached with mCurrentPlayingIndex one past the end, so lastVideo is the final played entry.
 */
private void checkNewVideoFile() {
    mController.listFile(mFolder, MediaItem.MEDIA_TYPE_VIDEO, new CamController.OnCgiFinishListener() {
        @Override
        public void onCgiFiished(int resultCode, Object result) {
            if (resultCode != CamController.STATUS_OK) {
                finish();
                return;
            }

            if (result instanceof ArrayList<?>) {
                int lastVideo = mCurrentPlayingIndex - 1;
                String lastVideoUrl = mPlayingFileList.get(lastVideo);
                // Strips the file name, keeping the folder URL used to build full URLs for listed
                // items.
                lastVideoUrl = lastVideoUrl.substring(0,lastVideoUrl.lastIndexOf('/'));
                Log.d(TAG, "last file:"+mPlayingFileList.get(lastVideo));
                @SuppressWarnings("unchecked")
                ArrayList<CamController.FileItem> list = (ArrayList<CamController.FileItem>)result;
                if (list.size() == 0) {
                    finish();
                }
                Collections.sort(list, new CarDvFileListActivity.FileComparator());

                boolean flag = false;

                // collect the files newer than the last one played
                ArrayList<String> tempList = new ArrayList<String>();
                // Items before the last played one in sorted order are collected. Example: sorted
                // [C, B, A] with A last played gives tempList [C, B]; if A is absent, every item
                // is collected.
                for (CamController.FileItem item : list) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(lastVideoUrl).append("/").append(item.name);
                    String playFile = sb.toString();
                    if (mPlayingFileList.get(lastVideo).equals(playFile)) {
                        break;
                    }

                    flag = true;
                    tempList.add(playFile);
                }

                if (flag) {
                    // Appended in reverse, so the example adds B then C; mCurrentPlayingIndex
                    // already equals the old size, so playNextVideo(0) starts at B.
                    for (int i=tempList.size()-1; i>=0; i--) {
                        Log.d(TAG, "more>> " + tempList.get(i));
                        mPlayingFileList.add(tempList.get(i));
                    }

                    playNextVideo(0);
                } else {
                    // Nothing newer than the last played file, so playback ends.
                    finish();
                }
            }
        }
    });

}

private void setupUi() {
    setContentView(R.layout.movie_activity);

    mVideoView = (VideoView) findViewById(R.id.video);
    mProgressBar = findViewById(R.id.buffering_indicator);
    mTextView = (TextView) findViewById(R.id.movie_title);
    mMediaController = new MyMediaController(this, mTextView);

    mVideoView.setOnPreparedListener(this);
    mVideoView.setOnErrorListener(this);
    mVideoView.setOnCompletionListener(this);

    Log.d(TAG, "mCurrentUrlPath:"+mCurrentUrlPath);
    // The first URI is set here, before onResume starts playback, so the player is already loading
    // when playVideo seeks.
    mVideoView.setVideoURI(Uri.parse(mCurrentUrlPath));
    mVideoView.setMediaController(mMediaController);
    mMediaController.setMediaPlayer(mVideoView);
    mMediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "PlayNext Click !");
                    int nextPlayingIndex = mCurrentPlayingIndex + 1;
                    if (nextPlayingIndex >= mPlayingFileList.size()) {
                        Toast.makeText(mContext, R.string.movie_player_msg_no_next, Toast.LENGTH_SHORT).show();
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Stopping the current stream before playNextVideo so the old file's
                        // playback does not continue while the unlock/lock exchange runs.
                        mVideoView.stopPlayback();
                        playNextVideo(+1);
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                       Log.d(TAG, "PlayPrev Click !");
                       int nextPlayingIndex = mCurrentPlayingIndex - 1;
                       if (nextPlayingIndex < 0) {
                           Toast.makeText(mContext, R.string.movie_player_msg_no_prev, Toast.LENGTH_SHORT).show();
                       } else {
                           mProgressBar.setVisibility(View.VISIBLE);
                           mVideoView.stopPlayback();
                           playNextVideo(-1);
                       }
                   }
            });

    mBatteryImg = (BatteryImage) findViewById(R.id.battery_img);
}

}
