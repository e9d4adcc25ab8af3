// Stand-in for org.webrtc.EglBase (old API, not served): no EGL here; it only holds a context handle
// that renderers and the engine are given, shared with the base it was created from.
package org.webrtc;

public class EglBase {

    /** A rendering context handle; shared contexts point at the one they share. */
    public static class Context {
        final Context mShared;

        Context(Context shared) {
            mShared = shared;
        }
    }

    private Context mContext;

    private EglBase(Context shared) {
        mContext = new Context(shared);
    }

    public static EglBase create() {
        return new EglBase(null);
    }

    public static EglBase create(Context sharedContext) {
        return new EglBase(sharedContext);
    }

    /** Throws once released, as a destroyed EGL context can no longer be shared. */
    public Context getEglBaseContext() {
        if (mContext == null) throw new IllegalStateException("EglBase released");
        return mContext;
    }

    public void release() {
        mContext = null;
    }
}
