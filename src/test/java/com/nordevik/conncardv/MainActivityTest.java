/*
 * Tests the live preview activity with ShadowCamPlayer in place of native decoding. open starts
 * MainActivity with ip and port extras, and live waits until the shadow reports playing and
 * settings is enabled. The tests check the switch to video mode, the decoder url, and the battery
 * and clock overlays. They also cover pause and resume races with a pending connect or quit, error
 * dialogs for a busy camera, a stopped camera and a wifi loss, and leaving by back, which must
 * switch to MSC before quit.
 */
package com.nordevik.conncardv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.camplayer.ShadowCamPlayer;
import com.nordevik.CameraTestBase;
import com.nordevik.cameracontroller.CommandUtils;
import com.nordevik.widget.BatteryImage;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCamPlayer.class)
public class MainActivityTest extends CameraTestBase {
    private ActivityController<MainActivity> preview;

    /**
     * The shadow's fields are static, so they are cleared before each test.
     */
    @Before
    public void resetPlayer() {
        ShadowCamPlayer.preparedUrl = null;
        ShadowCamPlayer.playing = false;
    }

    private MainActivity open() {
        preview = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ip", IP).putExtra("port", 80)).setup();
        return preview.get();
    }

    private MainActivity live() throws Exception {
        MainActivity activity = open();
        await(() -> ShadowCamPlayer.playing && activity.findViewById(R.id.btn_setting).isEnabled());
        return activity;
    }

    private static String errorShown() throws InterruptedException {
        // Waits for a non-progress dialog and returns its message.
        await(CameraTestBase::dialogShowing);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void connectsSwitchesToVideoAndStartsLiveViewWithClockAndBattery() throws Exception {
        camera.mode = "DSC";
        camera.battery = 2;
        // Set two seconds before midnight so the clock can be seen rolling from 23:59:5x to
        // 00:00:0x, showing it runs from the camera's time.
        assertEquals(200, CommandUtils.setTimeGet(IP, 5000, "date=20250101&time=23:59:58"));
        MainActivity activity = live();
        assertEquals("DV", camera.mode);
        // The decoder gets the camera address under the ccf_h264 scheme.
        assertEquals("ccf_h264://" + IP, ShadowCamPlayer.preparedUrl);
        View battery = activity.findViewById(R.id.battery_img);
        await(() -> battery.getVisibility() == View.VISIBLE);
        // The drawable level must match camera.battery.
        assertEquals(2, ((android.widget.ImageView) battery).getDrawable().getLevel());
        TextView clock = activity.findViewById(R.id.clock_textview);
        await(() -> clock.getText().toString().startsWith("23:59:5"));
        await(() -> clock.getText().toString().startsWith("00:00:0"));
    }

    @Test
    public void lowBatteryBlinksAndShowsSteadyOnceCharged() throws Exception {
        camera.battery = 0;
        BatteryImage battery = live().findViewById(R.id.battery_img);
        // Level 0 makes the image blink, caught here while invisible; setting level 3 directly
        // must show it steadily at once.
        await(() -> battery.getVisibility() == View.INVISIBLE);
        battery.setBatteryLevel(3);
        assertEquals(View.VISIBLE, battery.getVisibility());
    }

    @Test
    public void pausedBeforeLiveViewLeavesNoTimeoutBehind() throws Exception {
        // Busy keeps the first visit from going live; after the pause sends quit and the resume
        // goes live, the first visit's 10 s connect timeout must not raise a dialog.
        camera.busy = true;
        open();
        preview.pause(); // before live view has started
        await(() -> camera.requests.contains("GET /quit.txt"));
        camera.busy = false;
        preview.resume();
        await(() -> ShadowCamPlayer.playing);
        runFor(11000); // past the first visit's 10 s connect timeout
        assertFalse(dialogShowing());
    }

    @Test
    public void quickPauseAndResumeKeepsTheNewSession() throws Exception {
        MainActivity activity = live();
        // The quit from the first visit is answered after the resume; settings must still open, so
        // the new session survives it.
        preview.pause().resume(); // before the camera answers the first visit's quit
        await(() -> camera.requests.contains("GET /quit.txt"));
        runFor(500);
        activity.findViewById(R.id.btn_setting).performClick();
        assertEquals(SettingActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void errorsShowTheirDialog() throws Exception {
        // Three failures in turn: a busy camera, a stopped camera, and wifi loss while live;
        // dialogs are reset so each wait sees a fresh one.
        camera.busy = true;
        MainActivity activity = open();
        assertEquals(activity.getString(R.string.busy), errorShown());
        preview.pause().stop().destroy();
        ShadowAlertDialog.reset();

        camera.busy = false;
        camera.stop();
        activity = open();
        assertEquals(activity.getString(R.string.alert_msg_error_server), errorShown());
        preview.pause().stop().destroy();
        ShadowAlertDialog.reset();
        camera.start(IP);

        activity = live();
        // A DISCONNECTED wifi NetworkInfo sent as a network state change; confirming the resulting
        // dialog must finish the activity.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        assertEquals(activity.getString(R.string.alert_msg_error_network_disconnect), errorShown());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void settingButtonStopsLiveViewAndOpensSettings() throws Exception {
        MainActivity activity = live();
        activity.findViewById(R.id.btn_setting).performClick();
        Intent intent = started(activity);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
        // Opening settings must stop the player.
        assertFalse(ShadowCamPlayer.playing);
    }

    @Test
    public void backAsksToQuitThenStopsLiveViewAndLeavesTheCameraInGalleryMode() throws Exception {
        MainActivity activity = live();
        // Waits for the activity's event stream to open so its closing can be checked at the end.
        await(() -> camera.eventStreams.get() == 1);
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.quit_video_mode_q), shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertFalse(ShadowCamPlayer.playing);
        preview.pause().stop().destroy();
        await(() -> camera.requests.contains("GET /quit.txt"));
        assertEquals("MSC", camera.mode);
        // MSC must be requested before quit, and the event stream count must then drop back to
        // zero.
        assertTrue(camera.requests.indexOf("GET /toMSC.txt") < camera.requests.indexOf("GET /quit.txt"));
        await(() -> camera.eventStreams.get() == 0);
    }
}
