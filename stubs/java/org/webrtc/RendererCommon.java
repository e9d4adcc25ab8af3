// Stand-in for org.webrtc.RendererCommon (old API, not served): only the renderer events type is used.
package org.webrtc;

public class RendererCommon {

    /** Renderer callbacks; the code passes none. */
    public interface RendererEvents {
    }
}
