// Stand-in for org.webrtc.VideoCapturer (old API with nested CapturerObserver, not served).
package org.webrtc;

public interface VideoCapturer {

    /** Receives captured frames; the engine would hand one to the capturer. */
    interface CapturerObserver {
    }

    /** Observer feeding a native video track source, named by its native handle. */
    class AndroidVideoTrackSourceObserver implements CapturerObserver {
        private final long mNativeSource;

        public AndroidVideoTrackSourceObserver(long nativeSource) {
            mNativeSource = nativeSource;
        }
    }

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
