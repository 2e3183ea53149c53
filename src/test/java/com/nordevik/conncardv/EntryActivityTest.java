package com.nordevik.conncardv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.nordevik.CameraTestBase;

import dashcam.PhoneLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest extends CameraTestBase {
    private ActivityController<EntryActivity> home;
    private Menu menu;

    private EntryActivity launch(boolean wifiOn, String ssid) throws Exception {
        PhoneLauncher.joinWifi(wifiOn, ssid);
        home = Robolectric.buildActivity(EntryActivity.class).setup();
        menu = PhoneLauncher.optionsMenu(home.get());
        return home.get();
    }

    private EntryActivity found() throws Exception {
        EntryActivity activity = launch(true, "CarDV_1234");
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertTrue(menu.findItem(R.id.setting).isEnabled());
        assertEquals(activity.getString(R.string.wifi_connecting), PhoneLauncher.status(activity));
    }

    @Test
    public void busyCameraShowsBusyWithButtonsDisabled() throws Exception {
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
        assertEquals(activity.getString(R.string.dialog_msg_title_other_network), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.select), PhoneLauncher.status(activity));
        assertFalse(activity.findViewById(R.id.btn_preview).isEnabled());
    }

    @Test
    public void wifiButtonOpensSystemWifiPicker() throws Exception {
        EntryActivity activity = launch(false, null);
        activity.findViewById(R.id.home_connected_product_icon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", started.getAction());
    }
}
