package com.example.MediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the DRM/GStreamer player engine behind MediaPlayer's native methods, which are not
 * rebuilt here: it skips loading the native libraries. Opening a missing file answers
 * file-not-found; opening a file acquires its licence through MediaPlayer's own
 * nativeLicReqCallback, as the engine does, and returns that call's code. The other native
 * methods keep Robolectric's plain defaults.
 */
@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ShadowMediaPlayer {

    @RealObject
    private MediaPlayer realPlayer;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int nativeOpen(String filename, String licenseUrl, String nonce, String locsvcUrl, String datastoreName) {
        if (!new File(filename).exists()) {
            return MediaPlayer.PRDY_MEDIA_ERROR_FILE_NOT_FOUND;
        }
        String challenge = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><AcquireLicense><challenge>" + nonce + "</challenge></AcquireLicense></soap:Body></soap:Envelope>";
        return (Integer) ReflectionHelpers.callInstanceMethod(realPlayer, "nativeLicReqCallback",
                ClassParameter.from(String.class, licenseUrl), ClassParameter.from(String.class, challenge),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.allocate(64 * 1024)));
    }
}
