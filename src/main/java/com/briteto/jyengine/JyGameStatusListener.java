package com.briteto.jyengine;

import java.util.Map;

/**
 * Callbacks of a cloud-game session started by WhaleCloud. They arrive on the engine's threads,
 * not on the main thread.
 */
public interface JyGameStatusListener {

    void onGameFeedBack(JyFeedBackEvent event);

    void onForwardMsgFromGs(String msg);

    void onGameStarting();

    void onGameBegin();

    void onGameStop();

    void onGameQos(Map<String, String> qos_map);

    void onError(int errcode, String errmsg);

    void onEvent(int eventid, String evetmsg);
}
