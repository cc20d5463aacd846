/*
 * Stand-in for WebRTC's org.webrtc.EglBase (libwebrtc's Android API is not served here). No EGL
 * context is made: the stand-in renders nothing, so a base only tracks whether it was released.
 */
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private boolean released;
            private final Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                if (released) {
                    throw new IllegalStateException("EglBase released");
                }
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
