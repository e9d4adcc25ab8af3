// Stand-in camera capturer for the org.webrtc enumerators: the camera is a device not rebuilt here, so it
// keeps the capture state (which camera, format, started) and delivers no frames.
package org.webrtc;

class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator mEnumerator;
    private String mDeviceName;
    private boolean mCapturing;
    private boolean mDisposed;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        mEnumerator = enumerator;
        mDeviceName = deviceName;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (mDisposed) throw new IllegalStateException("capturer disposed");
        mCapturing = true;
        Logging.d("CameraCapturer", "startCapture " + mDeviceName + " " + width + "x" + height + "@" + framerate);
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        mCapturing = false;
    }

    @Override
    public synchronized void dispose() {
        mCapturing = false;
        mDisposed = true;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next camera the enumerator lists; with one camera or none there is nothing to switch to. */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = mEnumerator.getDeviceNames();
        // The switch handler is never called here, unlike WebRTC, which reports a failed or
        // completed switch to it.
        if (names.length < 2) {
            Logging.d("CameraCapturer", "switchCamera: no other camera");
            return;
        }
        int index = 0;
        for (int i = 0; i < names.length; i++)
            if (names[i].equals(mDeviceName)) index = i;
        mDeviceName = names[(index + 1) % names.length];
        Logging.d("CameraCapturer", "switchCamera to " + mDeviceName);
    }
}
