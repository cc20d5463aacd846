/*
 * Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (libwebrtc's native engine can't run
 * here). initialize takes the engine's two-argument form (options and the app's status listener);
 * a factory can only be built after it, as with the real library.
 */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            videoEncoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            videoDecoderFactory = factory;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;
    private final AudioDeviceModule audioDeviceModule;
    private boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        videoEncoderFactory = builder.videoEncoderFactory;
        videoDecoderFactory = builder.videoDecoderFactory;
        audioDeviceModule = builder.audioDeviceModule;
    }

    /**
     * Only sets the flag that createPeerConnectionFactory checks, ignoring the options and
     * listener, whereas the real initialize loads and starts the native library.
     */
    public static void initialize(InitializationOptions options, Object listener) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Empty here, while the real method stops the native tracer's capture.
     */
    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored, so the track is tied to nothing, while the real track is built on the
     * given source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public void dispose() {
        disposed = true;
    }
}
