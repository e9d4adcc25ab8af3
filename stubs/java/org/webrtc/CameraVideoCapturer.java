// Stand-in for org.webrtc.CameraVideoCapturer (old API, not served): a capturer of one of the device's cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events; the code passes none. */
    interface CameraEventsHandler {
    }

    /** Result of a camera switch; the code passes none. */
    interface CameraSwitchHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
