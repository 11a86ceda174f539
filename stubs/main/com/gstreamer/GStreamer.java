package com.gstreamer;

import android.content.Context;

/**
 * Stand-in for the GStreamer SDK's own GStreamer class, which ships with its native libraries and
 * is served by no registry. The player's engine is not rebuilt here: init only checks its context,
 * as the real one needs one to load its plugins.
 */
public final class GStreamer {

    private GStreamer() {
    }

    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer needs a context");
        }
    }
}
