package com.briteto.jyengine;

import android.app.Application;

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
