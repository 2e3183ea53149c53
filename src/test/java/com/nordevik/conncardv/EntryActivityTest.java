/*
 * Launches EntryActivity after faking the phone's wifi state and checks the results. It covers how
 * discovery of the camera enables the preview, gallery and setting controls, and how card states
 * answered by the camera become toasts or a format dialog. It also checks which activity each
 * control opens and with which extras. launch sets the wifi state before setup and captures the
 * options menu. found waits for the preview button as the sign that discovery has finished, and
 * leave tears the activity down after each test.
 */
package com.nordevik.conncardv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.nordevik.CameraTestBase;

import dashcam.PhoneLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest extends CameraTestBase {
    /**
     * Stays null when a test never launches, so leave skips the teardown.
     */
    private ActivityController<EntryActivity> home;
    private Menu menu;

    private EntryActivity launch(boolean wifiOn, String ssid) throws Exception {
        // Set before setup so the activity sees this wifi state when it is created.
        PhoneLauncher.joinWifi(wifiOn, ssid);
        home = Robolectric.buildActivity(EntryActivity.class).setup();
        // Captured once; later checks read enabled states from these same items.
        menu = PhoneLauncher.optionsMenu(home.get());
        return home.get();
    }

    private EntryActivity found() throws Exception {
        EntryActivity activity = launch(true, "CarDV_1234");
        // Preview becoming enabled marks discovery on the CarDV SSID as done.
        await(() -> activity.findViewById(R.id.btn_preview).isEnabled());
        return activity;
    }

    @After
    public void leave() {
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    @Test
    public void wifiOffShowsSelectWithButtonsDisabled() throws Exception {
        EntryActivity activity = launch(false, null);
        assertFalse(activity.findViewById(R.id.btn_preview).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertEquals(activity.getString(R.string.select), PhoneLauncher.status(activity));
    }

    @Test
    public void cameraFoundOverDiscoveryEnablesPreviewGalleryAndSetting() throws Exception {
        EntryActivity activity = found();
        // Runs one more second of main-looper work before checking gallery and setting; the status
        // still reads wifi_connecting then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertTrue(menu.findItem(R.id.setting).isEnabled());
        assertEquals(activity.getString(R.string.wifi_connecting), PhoneLauncher.status(activity));
    }

    @Test
    public void busyCameraShowsBusyWithButtonsDisabled() throws Exception {
        // Set before launch so discovery meets a busy camera and leaves every control disabled.
        camera.busy = true;
        EntryActivity activity = launch(true, "CarDV_1234");
        await(() -> activity.getString(R.string.busy).equals(PhoneLauncher.status(activity)));
        assertFalse(activity.findViewById(R.id.btn_preview).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertFalse(menu.findItem(R.id.setting).isEnabled());
    }

    @Test
    public void otherNetworkShowsToastAndSelect() throws Exception {
        EntryActivity activity = launch(true, "HomeNetwork");
        // Checked without waiting, so the toast and status must be set during setup itself.
        assertEquals(activity.getString(R.string.dialog_msg_title_other_network), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.select), PhoneLauncher.status(activity));
        assertFalse(activity.findViewById(R.id.btn_preview).isEnabled());
    }

    @Test
    public void wifiButtonOpensSystemWifiPicker() throws Exception {
        EntryActivity activity = launch(false, null);
        // Even with wifi off the product icon opens the system picker at once.
        activity.findViewById(R.id.home_connected_product_icon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", started.getAction());
    }

    @Test
    public void previewChecksTheCardAndOpensLivePreview() throws Exception {
        EntryActivity activity = found();
        activity.findViewById(R.id.btn_preview).performClick();
        // started waits because the card check answers before the launch.
        Intent intent = started(activity);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
    }

    @Test
    public void cardErrorsShowTheirMessageAndFormatMakesTheCardUsable() throws Exception {
        EntryActivity activity = found();
        // Paired by index: each card state must produce its own toast when preview is pressed.
        String[] states = {"no card", "brokenca", "less2g"};
        int[] messages = {R.string.a2s_msg_tf_not_found, R.string.a2s_msg_tf_broken, R.string.a2s_msg_tf_not_less_than_2g};
        for (int i = 0; i < states.length; i++) {
            camera.card = states[i];
            activity.findViewById(R.id.btn_preview).performClick();
            String message = activity.getString(messages[i]);
            await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        }
        // unformat gets a failing format and unsupport a succeeding one; confirming the dialog
        // sends the format request, and the toast follows camera.formatOk.
        for (String state : new String[] {"unformat", "unsupport"}) {
            camera.card = state;
            camera.formatOk = state.equals("unsupport");
            activity.findViewById(R.id.btn_preview).performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String message = activity.getString(camera.formatOk ? R.string.a2s_msg_tf_format_done : R.string.a2s_msg_tf_format_fail);
            await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
            // Cleared so the next round waits for a new dialog, not the one just confirmed.
            ShadowAlertDialog.reset();
        }
        // The successful format leaves no card error, the format request went out, and no card
        // state ever started preview.
        assertEquals(null, camera.card);
        assertTrue(camera.requests.contains("GET /format.txt"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryInVideoModeSwitchesToGalleryModeAndOpensTheOnlyFolder() throws Exception {
        // Starting in video mode checks that opening the gallery switches the camera to MSC first.
        camera.mode = "DV";
        EntryActivity activity = found();
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent intent = started(activity);
        assertEquals("MSC", camera.mode);
        assertEquals(CarDvFileListActivity.class.getName(), intent.getComponent().getClassName());
        // With one folder the gallery skips the folder list and opens the file list for that
        // folder.
        assertEquals(FOLDER, intent.getStringExtra("folder"));
    }

    @Test
    public void galleryWithSeveralFoldersOpensTheFolderList() throws Exception {
        // A second folder makes the gallery open the folder list instead.
        new File(dcim, "101CARDV").mkdir();
        EntryActivity activity = found();
        activity.findViewById(R.id.btn_gallery).performClick();
        Intent intent = started(activity);
        assertEquals(CarDvFolderListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
    }

    @Test
    public void settingMenuItemOpensSettings() throws Exception {
        EntryActivity activity = found();
        // Selected through onMenuItemSelected because the options menu is never shown on screen.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.setting));
        Intent intent = started(activity);
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
    }

    @Test
    public void holdingGalleryFourSecondsOpensSuperSettings() throws Exception {
        EntryActivity activity = found();
        View gallery = activity.findViewById(R.id.btn_gallery);
        // Press, long click, then four seconds of main-looper time; the intent is read straight
        // away, so it must be started within those four seconds.
        gallery.setPressed(true);
        gallery.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuperSetActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(IP, intent.getStringExtra("ip"));
    }
}
