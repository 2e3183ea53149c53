/*
 * Tests the camera's folder list and file list activities against the running camera. The tests
 * cover the mode switch and not-ready retries on entry, and pause and resume races while requests
 * or reloads are pending. They also cover newest-first ordering, the lock tab and played rows, and
 * tapping a video to play it. Finally they cover multi-select save, lock, unlock and delete,
 * cancelled downloads and an unreachable camera. Contextual actions are fired through the
 * activity's ActionMode and its callback, read by field name, because the action bar is not
 * rendered.
 */
package com.nordevik.conncardv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.nordevik.CameraTestBase;
import com.nordevik.gallery.MoviePlayerActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileListTest extends CameraTestBase {
    /**
     * Timestamps ten minutes apart give OLD < MID < NEW; the list must show NEW, MID, OLD, so
     * positions 0, 1 and 2 are NEW, MID and OLD.
     */
    static final String OLD = "MOVI_20261215080000.MP4", MID = "MOVI_20261215081000.MP4", NEW = "MOVI_20261215082000.MP4";

    /**
     * Builds each row through the adapter and reads its tv_folder text; an unset adapter gives an
     * empty list.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tv_folder)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the controller so tests can also drive the lifecycle, and waits until at least one
     * row has loaded.
     */
    private ActivityController<CarDvFileListActivity> files() throws InterruptedException {
        ActivityController<CarDvFileListActivity> c = Robolectric.buildActivity(CarDvFileListActivity.class,
                new Intent().putExtra("ip", IP).putExtra("folder", FOLDER)).setup();
        ListView list = (ListView) c.get().findViewById(R.id.file_list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return c;
    }

    private static ListView list(CarDvFileListActivity activity) {
        return (ListView) activity.findViewById(R.id.file_list);
    }

    @Test
    public void folderListSwitchesToGalleryModeRetriesWhileNotReadyAndOpensAFolder() throws Exception {
        // A second folder keeps the list from opening one directly; video mode forces a switch to
        // MSC, and notReady 2 makes the camera refuse twice, so the activity must retry until the
        // count reaches 0.
        new File(dcim, "101CARDV").mkdir();
        camera.mode = "DV";
        camera.notReady = 2;
        CarDvFolderListActivity activity = Robolectric.buildActivity(CarDvFolderListActivity.class,
                new Intent().putExtra("ip", IP)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.file_list);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("MSC", camera.mode);
        assertEquals(0, camera.notReady);
        // The test expects 101CARDV second, after FOLDER; clicking it must open that folder's file
        // list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("101CARDV", ((TextView) row.findViewById(R.id.tv_folder)).getText().toString());
        list.performItemClick(row, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CarDvFileListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101CARDV", intent.getStringExtra("folder"));
    }

    @Test
    public void folderListPausedWhileAConnectOrReloadWaitsDoesNotCrash() throws Exception {
        // Passed as saved state under the activity's key, so create takes the path for returning
        // from preview, where the connect is delayed.
        Bundle fromPreview = new Bundle();
        fromPreview.putBoolean("cardv.folder.list.activity.preview", true);
        ActivityController<CarDvFolderListActivity> c = Robolectric.buildActivity(CarDvFolderListActivity.class,
                new Intent().putExtra("ip", IP)).create(fromPreview).start().resume().visible();
        c.pause(); // within the 200 ms before the connect
        runFor(500);
        // A huge notReady count keeps the camera refusing, so the activity keeps scheduling
        // reloads; it must survive a pause while one is due.
        camera.notReady = 1000;
        c.resume();
        await(() -> camera.notReady < 1000);
        c.pause(); // a reload is due in a second
        runFor(1500);
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void quickPauseAndResumeKeepTheListsWorking() throws Exception {
        new File(dcim, "101CARDV").mkdir();
        ActivityController<CarDvFolderListActivity> folders = Robolectric.buildActivity(CarDvFolderListActivity.class,
                new Intent().putExtra("ip", IP)).setup();
        ListView list = (ListView) folders.get().findViewById(R.id.file_list);
        await(() -> list.getAdapter().getCount() == 2);
        // The old session's quit is answered after the resume; its late answer must not break the
        // new session, checked by a later item click still opening the file list.
        folders.pause().resume(); // before the camera answers the quit
        await(() -> camera.requests.contains("GET /quit.txt"));
        runFor(500);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(CarDvFileListActivity.class.getName(), started(folders.get()).getComponent().getClassName());

        // Cleared so the next wait matches only the file list's own quit.
        camera.requests.clear();
        ActivityController<CarDvFileListActivity> files = files();
        files.pause().resume();
        await(() -> camera.requests.contains("GET /quit.txt"));
        runFor(500);
        ListView videos = list(files.get());
        // Position 1 is MID; it must still open the player after the quick pause and resume.
        videos.performItemClick(videos.getAdapter().getView(1, null, videos), 1, 0);
        assertEquals(MoviePlayerActivity.class.getName(), started(files.get()).getComponent().getClassName());
    }

    @Test
    public void folderListWithoutFoldersShowsToast() throws Exception {
        // Emptying and removing the only folder leaves DCIM with no folders.
        for (File f : new File(dcim, FOLDER).listFiles()) {
            f.delete();
        }
        new File(dcim, FOLDER).delete();
        CarDvFolderListActivity activity = Robolectric.buildActivity(CarDvFolderListActivity.class,
                new Intent().putExtra("ip", IP)).setup().get();
        await(() -> activity.getString(R.string.alert_msg_error_no_folder).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videosNewestFirstLockTabAndPlayedGreyed() throws Exception {
        // MID gets a long lock and OLD is marked played in the app-wide set before loading, so row
        // 1 shows the lock icon and row 2 is greyed.
        camera.longLocks.add(FOLDER + "/" + MID);
        ((CarDvApplication) org.robolectric.RuntimeEnvironment.getApplication()).getGlobalPlayedSet().add(OLD);
        CarDvFileListActivity activity = files().get();
        ListView list = list(activity);
        assertEquals(Arrays.asList(NEW, MID, OLD), rows(list));
        TextView played = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_folder);
        assertEquals(activity.getResources().getColor(R.color.Grey), played.getCurrentTextColor());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.lockImg).getVisibility());
        // Tab 1 lists only locked videos.
        activity.getSupportActionBar().getTabAt(1).select();
        assertEquals(Arrays.asList(MID), rows(list));
    }

    @Test
    public void tapLocksAndPlaysWithThePlayList() throws Exception {
        CarDvFileListActivity activity = files().get();
        ListView list = list(activity);
        // Tapping MID locks it on the camera and starts the player with its url as data and the
        // folder's videos, oldest first, under "padding".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent intent = started(activity);
        assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
        String base = "http://" + IP + "/DCIM/" + FOLDER + "/";
        assertEquals(base + MID, intent.getDataString());
        assertEquals(Arrays.asList(base + OLD, base + MID, base + NEW), intent.getStringArrayListExtra("padding"));
        assertEquals(FOLDER, intent.getStringExtra("folder"));
        assertTrue(camera.locks.contains(FOLDER + "/" + MID));

        // NEW is removed on the camera behind the list's back; tapping it must toast
        // file-not-found, reload without it and start nothing.
        new File(dcim, FOLDER + "/" + NEW).delete();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        await(() -> activity.getString(R.string.alert_msg_error_file_not_found).equals(ShadowToast.getTextOfLatestToast()));
        await(() -> rows(list).equals(Arrays.asList(MID, OLD)));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Throws if no action mode is open, since mode is then null.
     */
    private static void action(CarDvFileListActivity activity, int item) {
        ActionMode mode = ReflectionHelpers.getField(activity, "mActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(activity, "mActionModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(item));
    }

    /**
     * A long click opens the action mode on the first position; plain clicks add the others;
     * returns the mode now open.
     */
    private static ActionMode select(CarDvFileListActivity activity, int first, int... more) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, first, 0);
        for (int pos : more) {
            list.performItemClick(null, pos, 0);
        }
        return ReflectionHelpers.getField(activity, "mActionMode");
    }

    @Test
    public void multiSelectSavesLocksUnlocksAndDeletes() throws Exception {
        ActivityController<CarDvFileListActivity> c = files();
        CarDvFileListActivity activity = c.get();
        // NEW and OLD are selected, so the title counts two files.
        ActionMode mode = select(activity, 0, 2);
        assertEquals(String.format(activity.getString(R.string.gallery_selected_n_file), 2), mode.getTitle().toString());
        // Without mounted external storage the save is refused with a toast; after mounting, the
        // same selection downloads.
        action(activity, R.id.saveItem);
        await(() -> activity.getString(R.string.gallery_msg_cannot_save_file_to_phone).equals(ShadowToast.getTextOfLatestToast()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(activity, 0, 2);
        action(activity, R.id.saveItem);
        File saved = new File(Environment.getExternalStorageDirectory(), "CarDV/" + FOLDER);
        // The save is over once both copies exist and the action mode has closed; the progress
        // dialog must then close as well.
        await(() -> new File(saved, OLD).exists() && new File(saved, NEW).exists() && ReflectionHelpers.getField(activity, "mActionMode") == null);
        await(() -> !((android.app.ProgressDialog) ReflectionHelpers.getField(activity, "mDownProgressDlg")).isShowing());
        // A byte-for-byte comparison checks the saved copy against the camera's file.
        assertArrayEquals(Files.readAllBytes(new File(dcim, FOLDER + "/" + NEW).toPath()), Files.readAllBytes(new File(saved, NEW).toPath()));

        ListView list = list(activity);
        select(activity, 1);
        // Locking MID must add it to the camera's long locks and show it alone on the lock tab.
        action(activity, R.id.lockItem);
        await(() -> camera.longLocks.contains(FOLDER + "/" + MID));
        activity.getSupportActionBar().getTabAt(1).select();
        await(() -> rows(list).equals(Arrays.asList(MID)));

        select(activity, 0);
        action(activity, R.id.deleteItem);
        // Deleting a locked file is refused at once with a toast, and the file stays.
        assertEquals(activity.getString(R.string.dialog_msg_only_delete_unlock_file), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dcim, FOLDER + "/" + MID).exists());
        list.performItemClick(null, 0, 0);
        // Unlocking MID empties the lock tab and drops its long lock.
        action(activity, R.id.unlockItem);
        await(() -> rows(list).isEmpty());
        assertFalse(camera.longLocks.contains(FOLDER + "/" + MID));

        activity.getSupportActionBar().getTabAt(0).select();
        // On the all tab NEW and MID are at positions 0 and 1; deleting them leaves only OLD.
        select(activity, 0, 1);
        action(activity, R.id.deleteItem);
        await(() -> rows(list).equals(Arrays.asList(OLD)));
        assertFalse(new File(dcim, FOLDER + "/" + NEW).exists());

        select(activity, 0);
        // With a selection open, the first back only closes the action mode; the second finishes
        // the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveOrLockEndingAfterTheBarClosedReloads() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CarDvFileListActivity activity = files().get();
        ProgressDialog download = ReflectionHelpers.getField(activity, "mDownProgressDlg");
        select(activity, 0, 2);
        action(activity, R.id.saveItem);
        // The bar closes while the save runs; the save must still finish and close its progress
        // dialog.
        ReflectionHelpers.<ActionMode>getField(activity, "mActionMode").finish(); // the user closes the bar
        await(() -> !download.isShowing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CarDV/" + FOLDER + "/" + NEW).exists());

        select(activity, 1);
        action(activity, R.id.lockItem);
        ReflectionHelpers.<ActionMode>getField(activity, "mActionMode").finish();
        // Counts folder list fetches: at least three means the initial load plus a reload after
        // each action, even with the bar closed early.
        await(() -> camera.requests.stream().filter(r -> r.startsWith("GET /DCIM/" + FOLDER + "/?")).count() >= 3);
        assertTrue(camera.longLocks.contains(FOLDER + "/" + MID));
    }

    @Test
    public void cancelledDownloadIsNeitherRecordedNorScanned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 160 KiB file at a camera.rate of 64 KiB is still downloading when the test cancels it.
        Files.write(new File(dcim, FOLDER + "/MOVI_20261215090000.MP4").toPath(), new byte[160 * 1024]);
        camera.rate = 64 * 1024;
        CarDvFileListActivity activity = files().get();
        ProgressDialog download = ReflectionHelpers.getField(activity, "mDownProgressDlg");
        select(activity, 0);
        action(activity, R.id.saveItem);
        await(() -> download.getProgress() > 0);
        // The progress dialog's positive button cancels; a second later no path may have reached
        // the media scanner.
        download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(1000);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString(), ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void unreachableCameraClosesTheListWithoutCrashing() throws Exception {
        camera.stop();
        ActivityController<CarDvFileListActivity> c = Robolectric.buildActivity(CarDvFileListActivity.class,
                new Intent().putExtra("ip", IP).putExtra("folder", FOLDER)).setup();
        // The activity must finish on its own; the teardown after that must not crash, and the
        // camera is started again for the base class.
        await(c.get()::isFinishing);
        c.pause().stop().destroy();
        camera.start(IP);
    }
}
