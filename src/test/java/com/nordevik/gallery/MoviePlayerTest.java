/*
 * Tests MoviePlayerActivity under Robolectric. play() marks the chosen file as locked on the
 * camera, then starts the player on it with a "padding" list of three recordings and the folder;
 * that list bounds next and previous. The tests follow the camera's lock set while the screen
 * pauses and resumes. They step through the list by calling the media controller's private click
 * listeners, fire the shadow VideoView's prepared, completion and error callbacks by hand, and
 * check the battery display, the toasts at the ends of the list and the error dialog. The
 * timestamped names sort as OLD, MID, NEW, NEWER.
 */
package com.nordevik.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordevik.CameraTestBase;
import com.nordevik.conncardv.CarDvApplication;
import com.nordevik.conncardv.R;
import com.nordevik.conncardv.ShareReferenceHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest extends CameraTestBase {
    static final String OLD = "MOVI_20261215080000.MP4", MID = "MOVI_20261215081000.MP4", NEW = "MOVI_20261215082000.MP4",
            NEWER = "MOVI_20261215083000.MP4";
    private final String base = "http://" + IP + "/DCIM/" + FOLDER + "/";

    private ActivityController<MoviePlayerActivity> play(String name) {
        // The lock is added before the start, so the tests can see the player release it on pause
        // and take it again on resume.
        camera.locks.add(FOLDER + "/" + name);
        // The padding list leaves out NEWER. That file can only be reached by asking the camera
        // for newer files once playback ends.
        Intent intent = new Intent().setDataAndType(Uri.parse(base + name), "video/mp4")
                .putStringArrayListExtra("padding", new ArrayList<String>(Arrays.asList(base + OLD, base + MID, base + NEW)))
                .putExtra("folder", FOLDER);
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
    }

    /** The phone's video view: Robolectric's stand-in for the platform player. */
    private static ShadowVideoView video(MoviePlayerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.video));
    }

    private static String title(MoviePlayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.movie_title)).getText().toString();
    }

    private static void press(MoviePlayerActivity activity, String listener) {
        // Reads the controller, then its listener, by field name through reflection, so a test can
        // press next or previous without a visible control. A renamed field breaks this only at
        // run time.
        MediaController controller = ReflectionHelpers.getField(activity, "mMediaController");
        ((View.OnClickListener) ReflectionHelpers.getField(controller, listener)).onClick(null);
    }

    @Test
    public void playsMarksPlayedUnlocksOnPauseAndRelocksOnResume() throws Exception {
        ActivityController<MoviePlayerActivity> c = play(MID);
        MoviePlayerActivity activity = c.get();
        await(() -> ((VideoView) activity.findViewById(R.id.video)).isPlaying());
        assertEquals(base + MID, video(activity).getVideoURIString());
        assertEquals(MID, title(activity));
        // Starting playback must also add the file to the application's played set.
        assertTrue(((CarDvApplication) RuntimeEnvironment.getApplication()).getGlobalPlayedSet().contains(MID));
        // Pause must both release the camera lock and clear mController. Resume must take the lock
        // again.
        c.pause();
        await(() -> !camera.locks.contains(FOLDER + "/" + MID));
        await(() -> ReflectionHelpers.getField(activity, "mController") == null); // pause has let the camera go
        c.resume();
        await(() -> camera.locks.contains(FOLDER + "/" + MID));
    }

    @Test
    public void quickPauseAndResumeKeepsTheNewConnection() throws Exception {
        ActivityController<MoviePlayerActivity> c = play(MID);
        MoviePlayerActivity activity = c.get();
        await(() -> ((VideoView) activity.findViewById(R.id.video)).isPlaying());
        c.pause().resume(); // before the camera answers the pause's unlock and quit
        // The test needs to see both the quit request from the old connection and playback on the
        // new one.
        await(() -> camera.requests.contains("GET /quit.txt") && ((VideoView) activity.findViewById(R.id.video)).isPlaying());
        // Half a second passes before Next, so any late answer to the pause's requests has arrived
        // first.
        runFor(500);
        press(activity, "mNextListener");
        await(() -> NEW.equals(title(activity)) && camera.locks.contains(FOLDER + "/" + NEW));
    }

    @Test
    public void missingUrlClosesTheScreen() {
        // create() alone is enough here: without a data URI the activity is already finishing.
        // destroy() then ends the half-started controller.
        ActivityController<MoviePlayerActivity> c = Robolectric.buildActivity(MoviePlayerActivity.class, new Intent()).create();
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void batteryShowsOnceReadyOnlyWithPlayerPowerOn() throws Exception {
        // Level 2 is what the battery image must show once the prepared callback has run. Until
        // then the image stays GONE.
        camera.battery = 2;
        MoviePlayerActivity activity = play(MID).get();
        View battery = activity.findViewById(R.id.battery_img);
        assertEquals(View.GONE, battery.getVisibility());
        // Preparation is simulated by calling the shadow's prepared listener with a bare
        // MediaPlayer.
        video(activity).getOnPreparedListener().onPrepared(new MediaPlayer());
        await(() -> battery.getVisibility() == View.VISIBLE);
        assertEquals(2, ((ImageView) battery).getDrawable().getLevel());

        // With the player-power preference off, no /power.txt request may be sent. requests is
        // cleared first so that calls from the first screen don't count.
        new ShareReferenceHelper(activity).setAppSharePreference(ShareReferenceHelper.REF_KEY_PLAYER_POWER, false);
        camera.requests.clear();
        ActivityController<MoviePlayerActivity> c = play(MID);
        MoviePlayerActivity off = c.get();
        video(off).getOnPreparedListener().onPrepared(new MediaPlayer());
        c.pause(); // the unlock goes after any battery request on the camera's one queue
        await(() -> !camera.locks.contains(FOLDER + "/" + MID));
        assertFalse(camera.requests.toString(), camera.requests.contains("GET /power.txt"));
        assertEquals(View.GONE, off.findViewById(R.id.battery_img).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveWithinTheListWithToastsAtTheEnds() throws Exception {
        MoviePlayerActivity activity = play(MID).get();
        // Next moves from MID to NEW and takes the lock with it. A second Next at the end of the
        // padding list only shows the no_next toast.
        press(activity, "mNextListener");
        await(() -> NEW.equals(title(activity)) && camera.locks.contains(FOLDER + "/" + NEW));
        assertEquals(base + NEW, video(activity).getVideoURIString());
        assertFalse(camera.locks.contains(FOLDER + "/" + MID));
        press(activity, "mNextListener");
        assertEquals(activity.getString(R.string.movie_player_msg_no_next), ShadowToast.getTextOfLatestToast());
        // Previous walks back through MID to OLD. One more press then shows the no_prev toast.
        press(activity, "mPrevListener");
        await(() -> MID.equals(title(activity)));
        press(activity, "mPrevListener");
        await(() -> OLD.equals(title(activity)));
        press(activity, "mPrevListener");
        assertEquals(activity.getString(R.string.movie_player_msg_no_prev), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atTheEndTheCameraIsAskedForNewerFiles() throws Exception {
        MoviePlayerActivity activity = play(NEW).get();
        await(() -> ((VideoView) activity.findViewById(R.id.video)).isPlaying());
        // NEWER is written only after NEW has started playing. The player must therefore get it
        // from the camera when NEW completes, and lock it.
        Files.write(new File(dcim, FOLDER + "/" + NEWER).toPath(), new byte[] {1, 2, 3});
        video(activity).getOnCompletionListener().onCompletion(new MediaPlayer());
        await(() -> NEWER.equals(title(activity)));
        assertEquals(base + NEWER, video(activity).getVideoURIString());
        assertTrue(camera.locks.contains(FOLDER + "/" + NEWER));
    }

    @Test
    public void unplayableFileShowsErrorDialogThatCloses() throws Exception {
        MoviePlayerActivity activity = play(MID).get();
        // An unknown MediaPlayer error must show the streaming error dialog, whose positive button
        // closes the screen.
        video(activity).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(activity.getString(R.string.dialog_msg_error_playing_stream),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }
}
