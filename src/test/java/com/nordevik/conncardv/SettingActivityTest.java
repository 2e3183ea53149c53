/*
 * Drives SettingActivity and SuperSetActivity under Robolectric against the camera from
 * CameraTestBase, and checks both what the settings list shows and what the camera receives or
 * keeps. Each settings test opens the screen through open(), which returns once loading has ended
 * in either a list or an error dialog. The helpers then work on the list adapter: shown() reads
 * rows as a user sees them, row() maps a camera setting name to its position through the Config
 * items, and click() taps that row and returns the latest AlertDialog for inspection. Tests that
 * stop the camera start it again before they end.
 */
package com.nordevik.conncardv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nordevik.CameraTestBase;
import com.nordevik.cameracontroller.CommandUtils.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends CameraTestBase {

    /**
     * Starts the activity with the camera's address in the "ip" extra and runs it through setup().
     * The await accepts either outcome of the asynchronous fetch: a filled list on success or a
     * dialog on failure. Returning any earlier would leave getListAdapter() null for the callers.
     */
    private SettingActivity open() throws Exception {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("ip", IP)).setup();
        SettingActivity activity = c.get();
        await(() -> activity.getListAdapter() != null || dialogShowing());
        return activity;
    }

    /**
     * Renders each row through the adapter's getView with no recycled view and joins its two text
     * lines as "title=value", e.g. "White balance=Automatic". This lets assertions compare the
     * translated text a user reads rather than the camera's raw values.
     */
    private static List<String> shown(SettingActivity activity) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "=" + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /**
     * Matches on the Config item's name, which is the camera's setting name, not the displayed
     * title. A name that is not in the list fails the test with an AssertionError rather than
     * returning -1.
     */
    private static int row(SettingActivity activity, String key) {
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Config) adapter.getItem(i)).name.equals(key)) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Sends the tap through the list's item-click path, using a freshly rendered view for the row.
     * Whatever AlertDialog was shown last is returned, so it is the dialog for this row only if
     * the click actually opened one.
     */
    private static AlertDialog click(SettingActivity activity, String key) {
        ListView list = activity.getListView();
        int pos = row(activity, key);
        list.performItemClick(activity.getListAdapter().getView(pos, null, list), pos, pos);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void showsTranslatedSettingsDateTimeAndVersions() throws Exception {
        // The four settings checked are shown translated, and the DateTime and Version rows must
        // come last, in that order.
        List<String> rows = shown(open());
        assertTrue(rows.contains("White balance=Automatic"));
        assertTrue(rows.contains("Loop recording=3 minutes"));
        assertTrue(rows.contains("Collision sensor=Medium sensitivity"));
        assertTrue(rows.contains("Video resolution=1080P"));
        // Only the year prefix of the date is compared, so the result does not depend on the
        // minute the test runs in.
        assertTrue(rows.get(rows.size() - 2).startsWith("DateTime=" + LocalDateTime.now().getYear() + "/"));
        // The version row carries the two firmware version strings the camera reports, joined by
        // "##", ahead of the app's own version. Only the text up to "build" is fixed.
        assertTrue(rows.get(rows.size() - 1).startsWith("Version=Ver9331:9331-1.0.3##VerA2S:A2S-2.1.7##CarDV 1.0 build"));
    }

    @Test
    public void failedFetchShowsErrorDialogThatClosesTheScreen() throws Exception {
        // With the camera down before the screen opens, the settings fetch fails and open()
        // returns on the error dialog instead of a list.
        camera.stop();
        SettingActivity activity = open();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_msg_error_get_settings), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        // Started again so that the camera is serving for whatever runs after this test.
        camera.start(IP);
    }

    @Test
    public void pickingAValueSendsItToTheCamera() throws Exception {
        SettingActivity activity = open();
        AlertDialog choice = click(activity, "Split time");
        // The camera's current Split time is checked at position 1, and option 2 is labelled "5
        // minutes". Choosing it must reach the camera as the raw value "5MIN".
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        assertEquals("5 minutes", choice.getListView().getAdapter().getItem(2).toString());
        choice.getListView().performItemClick(null, 2, 2);
        await(() -> "5MIN".equals(camera.current("Split time")));
    }

    @Test
    public void formattingTheCardAsksToRebootAndReturnsHome() throws Exception {
        SettingActivity activity = open();
        // Option 1 of the Format card dialog is chosen. The test then expects a reboot prompt, a
        // settings request carrying Format card=Yes, and an emptied folder.
        click(activity, "Format card").getListView().performItemClick(null, 1, 1);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.dialog_msg_title_reboot_msg).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(camera.requests.contains("GET /settings.txt?Format%20card=Yes"));
        // Only the reboot prompt's negative button is pressed. That press must both finish the
        // screen and start EntryActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(activity::isFinishing);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), home.getComponent().getClassName());
        // No file may be left in FOLDER under the test's DCIM directory, which shows the format
        // reached the card.
        assertEquals(0, new java.io.File(dcim, FOLDER).list().length);
    }

    @Test
    public void syncAndPickersSetTheCameraClock() throws Exception {
        // Sets the camera clock back to the start of 2020 first, so the sync below has to move it
        // by years. A no-op sync would fail the test. The value 200 is the HTTP status of the set
        // request.
        assertEquals(200, com.nordevik.cameracontroller.CommandUtils.setTimeGet(IP, 5000, "date=20200101&time=00:00:00"));
        SettingActivity activity = open();
        // The DateTime dialog's positive button syncs the camera to the phone. The 5-second window
        // allows for request delay.
        click(activity, "DateTime").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Math.abs(Duration.between(LocalDateTime.now(), camera.clock()).getSeconds()) < 5);

        ListView list = activity.getListView();
        int time = row(activity, "Time");
        // The Time and Date pickers open on a long press. The test therefore calls the long-click
        // listener directly with the row's position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, time, time);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker timePicker = (TimePicker) shadowOf(picker).getView();
        timePicker.setHour(13);
        timePicker.setMinute(45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the hour and minute come from the picker. The date part must stay the phone's
        // current date, set by the sync just before.
        await(() -> camera.clock().getHour() == 13 && camera.clock().getMinute() == 45
                && camera.clock().toLocalDate().equals(LocalDateTime.now().toLocalDate()));

        int date = row(activity, "Date");
        list.getOnItemLongClickListener().onItemLongClick(list, null, date, date);
        picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(2024, 5, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // DatePicker months count from zero, so updateDate(2024, 5, 7) is 7 June 2024, which the
        // camera reports as "2024-06-07".
        await(() -> camera.clock().toLocalDate().toString().equals("2024-06-07"));
        // Changing only the date must keep the 13 o'clock set through the time picker.
        assertEquals(13, camera.clock().getHour());

        camera.stop();
        // With the camera stopped, a sync must fail with the set-settings toast rather than a
        // dialog.
        click(activity, "DateTime").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.alert_msg_error_set_settings_fail).equals(ShadowToast.getTextOfLatestToast()));
        camera.start(IP);
    }

    @Test
    public void datePickedFirstKeepsTheCameraTime() throws Exception {
        SettingActivity activity = open();
        ListView list = activity.getListView();
        int date = row(activity, "Date");
        list.getOnItemLongClickListener().onItemLongClick(list, null, date, date);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(picker).getView()).updateDate(2024, 5, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> camera.clock().toLocalDate().toString().equals("2024-06-07"));
        // No time was picked first here, yet after a date-only change the camera's time of day
        // must still match the phone's within 10 seconds.
        assertTrue(Math.abs(Duration.between(LocalDateTime.now().toLocalTime(), camera.clock().toLocalTime()).getSeconds()) < 10);
    }

    @Test
    public void superSettingFlagsAreStoredAndHideSettingParts() throws Exception {
        SuperSetActivity superSet = Robolectric.buildActivity(SuperSetActivity.class,
                new Intent().putExtra("ip", IP)).setup().get();
        CheckBox version = (CheckBox) superSet.findViewById(R.id.super_enable_setting_version);
        CheckBox config = (CheckBox) superSet.findViewById(R.id.super_enable_setting_config);
        // The version flag starts checked. The version and config boxes are then each clicked
        // once, and the stored flag is read back through ShareReferenceHelper.
        assertTrue(version.isChecked());
        version.performClick();
        config.performClick();
        ShareReferenceHelper prefs = new ShareReferenceHelper(superSet);
        assertFalse(prefs.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_SETTING_VERSION));
        // With the version and config parts turned off, the settings screen keeps only the
        // DateTime row.
        List<String> rows = shown(open());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).startsWith("DateTime="));
    }

    @Test
    public void upgradeButtonReportsDoneOrFailAndHidesWithoutIp() throws Exception {
        SuperSetActivity superSet = Robolectric.buildActivity(SuperSetActivity.class,
                new Intent().putExtra("ip", IP)).setup().get();
        View upgrade = superSet.findViewById(R.id.super_9331_upgrade);
        // upgradeOk sets the camera's answer to the upgrade. After a failure the button stays
        // visible for another try; after a success it is hidden.
        camera.upgradeOk = false;
        upgrade.performClick();
        await(() -> "Firmware 9331 upgrade fail".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        camera.upgradeOk = true;
        upgrade.performClick();
        await(() -> "Firmware 9331 upgrade done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, upgrade.getVisibility());

        // Built with no "ip" extra, the screen hides the 9331 upgrade button from the start.
        SuperSetActivity noIp = Robolectric.buildActivity(SuperSetActivity.class).setup().get();
        assertEquals(View.INVISIBLE, noIp.findViewById(R.id.super_9331_upgrade).getVisibility());
    }
}
