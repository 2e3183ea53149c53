package com.nordevik.conncardv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void wifiOffShowsSelectWithButtonsDisabled() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        EntryActivity activity = Robolectric.setupActivity(EntryActivity.class);
        assertFalse(activity.findViewById(R.id.btn_preview).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_gallery).isEnabled());
        assertEquals(activity.getString(R.string.select),
                ((TextView) activity.findViewById(R.id.home_connected_text_status)).getText().toString());
    }
}
