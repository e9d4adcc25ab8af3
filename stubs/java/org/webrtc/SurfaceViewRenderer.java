// Stand-in for org.webrtc.SurfaceViewRenderer (old API, not served): a real SurfaceView the call screen
// lays out; no frames are drawn into it, there being no video engine here.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private EglBase.Context mSharedContext;
    private RendererCommon.RendererEvents mEvents;
    private boolean mHardwareScaler;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /** Binds the renderer to the shared context; a second init without release is an error, as in WebRTC. */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (mSharedContext != null) throw new IllegalStateException("SurfaceViewRenderer already initialized");
        mSharedContext = sharedContext;
        mEvents = events;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        mHardwareScaler = enabled;
    }

    public void release() {
        mSharedContext = null;
        mEvents = null;
    }
}
