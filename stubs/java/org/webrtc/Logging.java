// Stand-in for org.webrtc.Logging (not served): forwards to the Android log.
package org.webrtc;

public class Logging {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
