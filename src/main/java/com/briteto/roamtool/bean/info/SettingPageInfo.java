/*
 * Collects the in-game settings through setters only, with no getters, so the values leave the
 * object only when its fields are serialized. No field has a rename annotation, so a field-based
 * serializer writes the names as they stand, underscores included. Unset fields keep Java
 * defaults: strings null, ints 0, booleans false.
 */
package com.briteto.roamtool.bean.info;

/**
 * The in-game settings handed to the settings page as JSON.
 */
public class SettingPageInfo {
    /**
     * Most options are held as text even when they read like switches or numbers, such as fps,
     * rumble and viberate; a null passed to a setter stays null.
     */
    private String opmode;
    private String virtualButtonShow;
    private String show_face_scale;
    private String right_joystick;
    private String viberate;
    /**
     * Three settings are plain ints rather than text: btn_alpha, mouse_delicacy and
     * right_joystick_delicacy. An unset one reads as 0, not as absent.
     */
    private int btn_alpha;
    private int mouse_delicacy;
    private String show_face_level;
    private String fps;
    private String qosNetwork;
    private String qosGraphic;
    /**
     * The two booleans, is_cloud and enable_restart, are false unless set.
     */
    private boolean is_cloud;
    private boolean enable_restart;
    private String rumble;
    private int right_joystick_delicacy;

    public void setOpmode(String opmode) {
        this.opmode = opmode;
    }

    public void setVirtualButtonShow(String virtualButtonShow) {
        this.virtualButtonShow = virtualButtonShow;
    }

    public void setShow_face_scale(String show_face_scale) {
        this.show_face_scale = show_face_scale;
    }

    public void setRight_joystick(String right_joystick) {
        this.right_joystick = right_joystick;
    }

    public void setViberate(String viberate) {
        this.viberate = viberate;
    }

    public void setBtn_alpha(int btn_alpha) {
        this.btn_alpha = btn_alpha;
    }

    public void setMouse_delicacy(int mouse_delicacy) {
        this.mouse_delicacy = mouse_delicacy;
    }

    public void setShow_face_level(String show_face_level) {
        this.show_face_level = show_face_level;
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public void setQosNetwork(String qosNetwork) {
        this.qosNetwork = qosNetwork;
    }

    public void setQosGraphic(String qosGraphic) {
        this.qosGraphic = qosGraphic;
    }

    public void setIs_cloud(boolean is_cloud) {
        this.is_cloud = is_cloud;
    }

    public void setEnable_restart(boolean enable_restart) {
        this.enable_restart = enable_restart;
    }

    public void setRumble(String rumble) {
        this.rumble = rumble;
    }

    public void setRight_joystick_delicacy(int right_joystick_delicacy) {
        this.right_joystick_delicacy = right_joystick_delicacy;
    }
}
