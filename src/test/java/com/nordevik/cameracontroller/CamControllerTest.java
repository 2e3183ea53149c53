/*
 * Drives CamController's asynchronous commands and CommandUtils' POST helpers against the camera
 * in one sequence. The sequence starts, polls and stops a recording, then captures a photo,
 * switches to photo mode, posts a setting and the clock, and finally repeats calls with the camera
 * down to check the error codes. Each asynchronous call goes through call, which records the
 * callback's status and data and waits on the main looper for the answer.
 */
package com.nordevik.cameracontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordevik.CameraTestBase;
import com.nordevik.cameracontroller.CommandUtils.RecordingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CamControllerTest extends CameraTestBase {
    /**
     * One-element arrays let the callback lambda store results the test reads back.
     */
    private final int[] status = new int[1];
    private final Object[] result = new Object[1];

    /** Runs one asynchronous call and waits for its answer on the main thread. */
    private RecordingInfo call(java.util.function.Consumer<CamController.OnCgiFinishListener> request) throws InterruptedException {
        // Cleared first so the wait below sees this call's answer; this relies on a real answer
        // never carrying status 0.
        status[0] = 0;
        request.accept((code, data) -> {
            result[0] = data;
            status[0] = code;
        });
        await(() -> status[0] != 0);
        // Assumes the data is a RecordingInfo or null; calls whose answer is not needed return it
        // unread.
        return (RecordingInfo) result[0];
    }

    @Test
    public void recordingCapturePhotoModeAndPostFormsReachTheCamera() throws Exception {
        CamController controller = new CamController(IP);
        RecordingInfo started = call(controller::startRecordingAsync);
        assertEquals(200, status[0]);
        assertTrue(started.mRecording);
        assertTrue(started.mFileName.startsWith("MOVI_") && started.mFileName.endsWith(".MP4"));

        // Over a second of real time so the camera reports a duration of at least 1.
        Thread.sleep(1100);
        RecordingInfo running = call(controller::getRecordingStatusAsync);
        assertEquals(200, status[0]);
        assertTrue(running.mRecording);
        assertEquals(started.mFileName, running.mFileName);
        assertTrue(running.mDuration >= 1);

        RecordingInfo stopped = call(controller::stopRecordingAsync);
        assertEquals(200, status[0]);
        assertEquals(started.mFileName, stopped.mFileName);
        assertTrue(new File(dcim, FOLDER + "/" + started.mFileName).isFile());

        RecordingInfo idle = call(controller::getRecordingStatusAsync);
        assertEquals(200, status[0]);
        assertFalse(idle.mRecording);
        call(controller::stopRecordingAsync);
        // Stopping while idle must come back as STATUS_SERVER_ERROR.
        assertEquals(CommandUtils.STATUS_SERVER_ERROR, status[0]);

        RecordingInfo photo = call(controller::captureAsync);
        assertEquals(200, status[0]);
        assertTrue(photo.mFileName.endsWith(".JPG"));
        assertTrue(new File(dcim, FOLDER + "/" + photo.mFileName).isFile());

        call(controller::switchToPhotoModeAsync);
        assertEquals(200, status[0]);
        assertEquals("DSC", camera.mode);

        assertTrue(CommandUtils.setConfigsPost("http://" + IP + "/settings.txt", "Audio=Off"));
        assertEquals("Off", camera.current("Audio"));
        assertEquals(200, CommandUtils.setTimePost(IP, 5000, "date=20250102&time=03:04:05"));
        // Compared only to the minute because the camera clock keeps running after being set.
        assertEquals("2025-01-02T03:04", camera.clock().toString().substring(0, 16));

        // With the camera stopped, the controller must report STATUS_IO_ERROR and the POST must
        // return false; the camera is started again before the test ends.
        camera.stop();
        call(controller::startRecordingAsync);
        assertEquals(CommandUtils.STATUS_IO_ERROR, status[0]);
        assertFalse(CommandUtils.setConfigsPost("http://" + IP + "/settings.txt", "Audio=On"));
        camera.start(IP);
    }
}
