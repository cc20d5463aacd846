/*
 * Persists two kinds of data: single settings as prefixed keys in SharePreUtil, and layout lists
 * or programs as Gson JSON in an ACache. Every method reads the static sp or layoutCache, which
 * stay null until init, so earlier calls fail with a NullPointerException. Layout reads turn
 * missing, empty or malformed JSON into null, or into an empty bean for getAllLayouts, rather than
 * throwing. updateRecentLayout reads, edits and rewrites the whole recent list.
 */
package com.briteto.roamtool;

import android.content.Context;

import com.briteto.jyengine.utils.SharePreUtil;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miretix.util.ACache;
import com.miretix.util.BaseUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The user's game settings (in SharePreUtil) and button layouts (in the ACache "Layout"). init
 * must run first; App calls it at start-up.
 */
public class CacheManager {
    private static final String KEY_ALL_LAYOUTS = "allLayouts";
    private static final String KEY_RECENT_LAYOUTS = "recentLayouts";
    private static final String KEY_GAME_LAST_LAYOUT = "gameLastLayout_";
    private static final String KEY_FACE_LEVEL = "faceLevel";
    private static final String KEY_FACE_SCALE = "faceScale";
    private static final String KEY_BTN_ALPHA = "btnAlpha";
    private static final String KEY_MOUSE_DELICACY = "mouseDelicacy";
    /**
     * The prefixes keep config and game-set keys apart in the shared file: getConfig("fps") reads
     * "config_fps", while getGameSet("fps") reads "gameSet_fps".
     */
    private static final String PREFIX_CONFIG = "config_";
    private static final String PREFIX_GAME_SET = "gameSet_";

    /**
     * Values a setting has until the user changes it. right_joystick_delicacy is parsed as an int.
     */
    private static final Map<String, String> DEF_CONFIG = new HashMap<>();

    static {
        DEF_CONFIG.put("viberate", "on");
        DEF_CONFIG.put("rumble", "on");
        DEF_CONFIG.put("right_joystick", "joystick");
        DEF_CONFIG.put("right_joystick_delicacy", "1");
        DEF_CONFIG.put("opmode", "gamepad");
        DEF_CONFIG.put("fps", "60");
        DEF_CONFIG.put("pixel", "1080P");
        DEF_CONFIG.put("decode_type", RtConstants.VIDEO_CODEC_H264);
        DEF_CONFIG.put("qosNetwork", "off");
        DEF_CONFIG.put("qosGraphic", "off");
    }

    private static SharePreUtil sp;
    private static ACache layoutCache;
    private static final Gson gson = new Gson();

    public static void init(Context context) {
        sp = SharePreUtil.getInstance(context);
        layoutCache = ACache.get(context, "Layout");
    }

    public static String getConfig(String key) {
        // A stored value wins; otherwise the DEF_CONFIG entry applies, e.g. "60" for "fps" until
        // putConfig("fps", "30"). A key with neither gives null.
        return sp.getString(PREFIX_CONFIG + key, DEF_CONFIG.get(key));
    }

    public static void putConfig(String key, String value) {
        sp.putString(PREFIX_CONFIG + key, value);
    }

    public static boolean getGameSet(String key) {
        return getGameSet(key, false);
    }

    public static boolean getGameSet(String key, boolean def) {
        return sp.getBoolean(PREFIX_GAME_SET + key, def);
    }

    public static void putGameSet(String key, boolean value) {
        sp.putBoolean(PREFIX_GAME_SET + key, value);
    }

    /**
     * 画面等级
     */
    public static String getFaceLevel() {
        return sp.getString(KEY_FACE_LEVEL, "1");
    }

    public static void putFaceLevel(String level) {
        sp.putString(KEY_FACE_LEVEL, level);
    }

    /**
     * 界面比例: "full" or "fit"
     */
    public static String getFaceScale() {
        return sp.getString(KEY_FACE_SCALE, "fit");
    }

    public static void putFaceScale(String scale) {
        sp.putString(KEY_FACE_SCALE, scale);
    }

    /**
     * 虚拟按键透明度 (percent)
     */
    public static int getBtnAlpha() {
        return sp.getInt(KEY_BTN_ALPHA, 0);
    }

    public static void putBtnAlpha(int alpha) {
        sp.putInt(KEY_BTN_ALPHA, alpha);
    }

    /**
     * 鼠标灵敏度: 50 is ControllerProtocol's factor 1.0
     */
    public static int getMouseDelicacy() {
        return sp.getInt(KEY_MOUSE_DELICACY, 50);
    }

    public static void putMouseDelicacy(int delicacy) {
        sp.putInt(KEY_MOUSE_DELICACY, delicacy);
    }

    /**
     * All layouts, as the server list gave them; empty before the first list.
     */
    public static CustomLayoutBean getAllLayouts() {
        CustomLayoutBean bean = readLayouts(KEY_ALL_LAYOUTS);
        // Never null: a missing or unreadable list becomes a new, empty bean, which is not saved.
        return bean == null ? new CustomLayoutBean() : bean;
    }

    public static void putAllLayouts(CustomLayoutBean bean) {
        layoutCache.put(KEY_ALL_LAYOUTS, gson.toJson(bean));
    }

    /**
     * Layouts last used, the latest first; null before any.
     */
    public static CustomLayoutBean getRecentLayouts() {
        // Also null when the stored JSON does not parse.
        return readLayouts(KEY_RECENT_LAYOUTS);
    }

    /**
     * Puts the program first among the recent layouts, dropping its earlier entry (same id and
     * name).
     */
    public static void updateRecentLayout(CustomLayoutBean.Program program) {
        if (program == null) return;
        CustomLayoutBean recent = getRecentLayouts();
        if (recent == null) {
            recent = new CustomLayoutBean();
        }
        // An iterator is used so matching entries can be removed during the walk; every match
        // goes, not only the first.
        Iterator<CustomLayoutBean.Program> it = recent.getProgramList().iterator();
        while (it.hasNext()) {
            CustomLayoutBean.Program p = it.next();
            // Both the id and the name must match. For example, recent [A(1), B(2)] updated with
            // B(2) becomes [B(2), A(1)], while a program with id 2 but another name is added
            // beside B.
            if (p.getId() == program.getId() && BaseUtil.equals(p.getProgramName(), program.getProgramName())) {
                it.remove();
            }
        }
        recent.getProgramList().add(0, program);
        // The whole list is written back as one JSON string under KEY_RECENT_LAYOUTS; its length
        // is not limited here.
        layoutCache.put(KEY_RECENT_LAYOUTS, gson.toJson(recent));
    }

    /**
     * The layout last used with this game, or null.
     */
    public static CustomLayoutBean.Program loadGameLastLayout(String gameKey) {
        // Each game has its own entry, e.g. gameLastLayout_abc for game key abc.
        String json = layoutCache.getAsString(KEY_GAME_LAST_LAYOUT + gameKey);
        if (BaseUtil.isEmptyStr(json)) return null;
        try {
            return gson.fromJson(json, CustomLayoutBean.Program.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static void saveGameLastLayout(String gameKey, CustomLayoutBean.Program program) {
        if (program == null) return;
        // Saved through Program.toJson, the Gson output that loadGameLastLayout reads back with
        // Gson; a null program leaves the old entry in place.
        layoutCache.put(KEY_GAME_LAST_LAYOUT + gameKey, program.toJson());
    }

    private static CustomLayoutBean readLayouts(String key) {
        String json = layoutCache.getAsString(key);
        if (BaseUtil.isEmptyStr(json)) return null;
        try {
            return gson.fromJson(json, CustomLayoutBean.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
