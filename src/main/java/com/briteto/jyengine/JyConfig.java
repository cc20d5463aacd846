package com.briteto.jyengine;

import android.app.Application;
import android.os.Build;

import com.briteto.jyengine.bs.httpEntity.TurnEntity;

import org.webrtc.EglBase;
import org.webrtc.VideoSink;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine-wide settings shared by the app and the engine: the application, the decode and render
 * strategy the servers hand out, and the session id of the running game.
 */
public class JyConfig {
    private static volatile JyConfig instance;

    public Application mApplication;

    //解码类型(服务端下发)
    public int sdk_decode_type = 2;
    public int bs_decode_type = 2;
    //渲染类型(服务端下发)
    public int bs_render_type = 1;

    //当前云游戏会话ID
    public int sc_id;

    //RTC: WebRTC log output, input protocol version (the game server names it), device
    public boolean RtcDebug;
    public String control_version = "1.0";
    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;
    public EglBase mEglBase;
    //the view the session's video track feeds; null with the legacy view
    public VideoSink mRemoteRenderer;
    //TURN servers of the running session, handed out by the game server
    public List<TurnEntity> turns = new ArrayList<>();
    //local camera and microphone sent to the game (0 = off)
    public LocalStream localStream = new LocalStream();

    public static class LocalStream {
        public int audio;
        public int video;

        public int getAudio() {
            return audio;
        }

        public int getVideo() {
            return video;
        }
    }

    /**
     * Decode type 1 is software decoding; any other type decodes on the hardware codec.
     */
    public boolean isDecoderHwAcc() {
        return sdk_decode_type != 1;
    }

    /**
     * Render type 2 draws on the legacy SurfaceView; any other type on JySurfaceView.
     */
    public boolean isRenderLegacy() {
        return bs_render_type == 2;
    }

    /**
     * 启动游戏方式：正常开始、重连、接管
     */
    public enum START_GAME_MODE {
        GAME_MODE_NORMAL,
        GAME_MODE_RECONNECT,
        GAME_MODE_TAKEOVER
    }

    private JyConfig() {
    }

    public static JyConfig getInstance() {
        if (instance == null) {
            synchronized (JyConfig.class) {
                if (instance == null) {
                    instance = new JyConfig();
                }
            }
        }
        return instance;
    }
}
