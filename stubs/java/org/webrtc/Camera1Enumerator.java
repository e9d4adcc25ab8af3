// Stand-in for org.webrtc.Camera1Enumerator (old API, not served): lists cameras through android.hardware.Camera.
package org.webrtc;

import android.hardware.Camera;

/**
 * Device names are bare indices, unlike WebRTC's descriptive names; createCapturer ignores the
 * events handler and the texture flag.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean mCaptureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        mCaptureToTexture = captureToTexture;
    }

    /** Device names are the camera indices. */
    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = Integer.toString(i);
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(deviceName), info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(this, deviceName);
    }
}
