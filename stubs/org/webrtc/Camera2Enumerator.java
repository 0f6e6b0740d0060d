// Stand-in for WebRTC's Camera2Enumerator (org.webrtc): not supported here, so the app takes Camera1Enumerator.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
