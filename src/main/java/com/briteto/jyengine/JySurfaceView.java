/*
 * A SurfaceView that is also a WebRTC VideoSink, so it can be registered as the shared remote
 * renderer and receive the session's video frames.
 */
package com.briteto.jyengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.webrtc.VideoSink;

/**
 * The game's video view. WhaleCloud.initVideoView makes it the remote renderer, so the session's
 * video track feeds it.
 */
public class JySurfaceView extends SurfaceView implements VideoSink {

    public enum ScaleType {
        ASPECT_FIT,
        ASPECT_FILL,
        ASPECT_FULL_SCREEN
    }

    private ScaleType scaleType = ScaleType.ASPECT_FIT;

    public JySurfaceView(Context context) {
        super(context);
    }

    public JySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void jySetScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    /**
     * Clears the shared renderer only while it still points at this view, so releasing an old view
     * leaves a newer registered one in place.
     */
    public void release() {
        if (JyConfig.getInstance().mRemoteRenderer == this) {
            JyConfig.getInstance().mRemoteRenderer = null;
        }
    }
}
