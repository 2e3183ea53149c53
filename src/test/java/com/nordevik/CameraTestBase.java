/*
 * Gives each test a running DashCamera at PhoneLauncher.IP. Before every test it builds a sample
 * DCIM tree in a temporary folder and serves it, and afterwards it stops the camera, so subclasses
 * can change camera fields and files between steps. The static helpers spin the main looper
 * through PhoneLauncher.waitFor, so answers posted to the main thread are delivered while a test
 * waits, and they read started activities and dialogs from Robolectric shadows.
 */
package com.nordevik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import dashcam.DashCamera;
import dashcam.PhoneLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Starts the camera stand-in on a fresh sample DCIM folder for each test. */
public abstract class CameraTestBase {
    public static final String IP = PhoneLauncher.IP;
    /**
     * The sample folder the tests expect; paths under dcim and the "folder" extras are built from
     * it.
     */
    public static final String FOLDER = "100CARDV";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected DashCamera camera;
    protected File dcim;

    @Before
    public void startCamera() throws Exception {
        dcim = tmp.newFolder("DCIM");
        DashCamera.makeSample(dcim);
        camera = new DashCamera(dcim);
        camera.start(IP);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", PhoneLauncher.waitFor(condition, 10000));
    }

    /** The activity the given one starts next, once it has started one. */
    protected static Intent started(Activity activity) throws InterruptedException {
        // Peeks first so the wait does not consume the intent, then takes it once it is there.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Whether a dialog other than a progress dialog is on screen. */
    protected static boolean dialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded to keep a busy spinner from
        // counting as an error dialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
    }

    /** Runs the main looper for the given real time, its clock keeping pace, callbacks and all. */
    protected static void runFor(long millis) throws InterruptedException {
        // A condition that never holds makes waitFor run the full time; its false result is
        // ignored.
        PhoneLauncher.waitFor(() -> false, millis);
    }

    protected static void idle() {
        // Runs only main-looper tasks already due, without advancing the clock or waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
