/*
 * Replaces CamPlayer's native prepare, start and stop with stubs that always return 0 and record
 * the url and a playing flag in static fields, which tests poll and reset.
 */
package com.jalvedex.camplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what CamPlayer hands its native decoder. */
@Implements(CamPlayer.class)
public class ShadowCamPlayer {
    /**
     * Volatile because the player is driven off the main thread while tests read these on it.
     */
    public static volatile String preparedUrl;
    public static volatile boolean playing;

    @Implementation
    protected int nativePrepare(String path) {
        preparedUrl = path;
        return 0;
    }

    @Implementation
    protected int nativeStart() {
        playing = true;
        return 0;
    }

    @Implementation
    protected int nativeStop() {
        playing = false;
        return 0;
    }
}
