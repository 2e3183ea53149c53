/*
 * The phone's part, for a run of the app without a phone: Robolectric is the host. It starts the
 * DashCamera stand-in on a sample DCIM folder, puts the phone on a Wi-Fi network whose SSID holds
 * "cardv" with the camera's address, launches EntryActivity and prints the home screen once
 * discovery has found the camera. The helpers are the host's part for the tests too.
 *
 * mvn -B -q test -Dtest=PhoneLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dcardv.ip=127.0.0.1]
 */
package dashcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nordevik.conncardv.EntryActivity;
import com.nordevik.conncardv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives EntryActivity under Robolectric with a sample camera: it builds target/sample-dcim only
 * when its 100CARDV folder is missing, starts DashCamera on IP, and only then joins Wi-Fi and
 * builds the activity, so the phone's address and the camera's are the same IP. start takes the
 * options menu before waiting, polls the main looper with real sleeps until Preview is enabled or
 * 15 s pass, and idles one more second before printing. The activity is torn down, and the finally
 * block stops the camera even when a step throws.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
    /** The camera's and the phone's address: this machine unless -Dcardv.ip says otherwise. */
    public static final String IP = System.getProperty("cardv.ip", "127.0.0.1");

    /**
     * Wi-Fi on or off; when on and ssid is not null, connected to ssid with address IP. The
     * connectivity broadcast is sticky, as the system's is.
     */
    public static void joinWifi(boolean enabled, String ssid) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(enabled);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = Shadow.extract(info);
        boolean connected = enabled && ssid != null;
        if (connected) {
            shadowInfo.setSSID("\"" + ssid + "\"");
            shadowInfo.setInetAddress(InetAddress.getByName(IP));
        }
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds;
     * false when it did not within the time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The status text a user sees on the home screen. */
    public static String status(Activity home) {
        TextView text = home.findViewById(R.id.home_connected_text_status);
        TextView connecting = home.findViewById(R.id.home_connected_text);
        return (text.getVisibility() == View.VISIBLE ? text : connecting).getText().toString();
    }

    /** Builds the activity's options menu as the phone's window does, and returns it. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    public static String homeScreen(Activity home, Menu menu) {
        return "status: " + status(home)
                + "\nPreview: " + (home.findViewById(R.id.btn_preview).isEnabled() ? "enabled" : "disabled")
                + "\nGallery: " + (home.findViewById(R.id.btn_gallery).isEnabled() ? "enabled" : "disabled")
                + "\nSetting: " + (menu.findItem(R.id.setting).isEnabled() ? "enabled" : "disabled");
    }

    @Test
    public void start() throws Exception {
        File dcim = new File("target/sample-dcim");
        if (!new File(dcim, "100CARDV").isDirectory()) {
            DashCamera.makeSample(dcim);
        }
        DashCamera camera = new DashCamera(dcim);
        camera.start(IP);
        try {
            joinWifi(true, "CarDV_stand-in");
            ActivityController<EntryActivity> home = Robolectric.buildActivity(EntryActivity.class).setup();
            Menu menu = optionsMenu(home.get());
            boolean found = waitFor(() -> home.get().findViewById(R.id.btn_preview).isEnabled(), 15000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the status text's next tick
            System.out.println((found ? "camera found" : "camera not found within 15 s") + "\n" + homeScreen(home.get(), menu));
            home.pause().stop().destroy();
        } finally {
            camera.stop();
        }
    }
}
