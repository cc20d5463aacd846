/*
 * loadCustomLayout is the entry point. It records the program and the editable flag, then
 * createView turns each ViewData into a rocker, d-pad or key view, sized in pixels from its
 * percentages and tagged with its bean. Those tags let showGamepadRightJoystick find the right
 * stick, and let collectViewData, called by saveCustomLayout, write places back into the same
 * beans. Until the first load, the program field is null, so saving or setting the panel works
 * without one. While playing, sendKey and moveStick keep the held keys and both stick places
 * between touch events.
 */
package com.briteto.roamtool.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miretix.util.LogUtil;
import com.miretix.util.ScreenUtil;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.rt2.RtWhaleCloud;
import com.briteto.roamtool.ui.widget.BaseRemovableImageView;
import com.briteto.roamtool.ui.widget.BaseRemovableRockerView;
import com.briteto.roamtool.ui.widget.VirtualDirectionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the on-screen controls of a layout (program) in a container, either to play with or,
 * when editable, to move, zoom, fade and delete; and saves the edited controls back as a program.
 * Places and sizes are kept in percent of the screen, so a layout fits any screen. The input
 * hooks (sendKey, sendSticks, sendMouseButton, getMousePanelListener) send the played controls'
 * touches through the rt2 engine (RtWhaleCloud); the cloud game's cgCustomLayoutUtil overrides them
 * for WhaleCloud. The editors only lay out (editable), so their controls send nothing.
 */
public class CustomLayoutUtil {
    /**
     * These are the ViewData type values that createView branches on; a bean with any other type
     * gets no view.
     */
    public static final String TYPE_ROCKER_LEFT = "rocker_left";
    public static final String TYPE_ROCKER_RIGHT = "rocker_right";
    public static final String TYPE_DIRECTION = "direction";
    public static final String TYPE_KEY = "key";

    /**
     * A key with one of these resource names acts as a mouse button rather than a key, so its
     * keyCode is never read.
     */
    public static final String RES_MOUSE_LEFT = "iv_mouse_left";
    public static final String RES_MOUSE_RIGHT = "iv_mouse_right";

    protected final Activity activity;
    /**
     * The touch panel and mouse icon are null when the two-argument constructor is used;
     * setMousePanelListener then returns at once and showGamepadRightJoystick leaves the panel
     * alone.
     */
    protected final FrameLayout flyLayoutContainer;
    protected final FrameLayout flyTouchPanel;
    protected final ImageView ivMouseIcon;

    /**
     * Set by loadCustomLayout and replaced by saveCustomLayout; it is null before the first load.
     */
    private CustomLayoutBean.Program program;
    /**
     * Read by createView while the views are built, so loadCustomLayout sets it before it creates
     * any view.
     */
    private boolean editable;
    private OnCustomLayoutCallback onCustomLayoutCallback;
    /**
     * Keys held on screen, newest first, as RtWhaleCloud's keyboard order takes them; and the
     * sticks' last places, since a stick order carries both.
     */
    private final ArrayList<KeyEvent> heldKeys = new ArrayList<>();
    /**
     * All four start at 0, so the first move of one stick sends the other one centred.
     */
    private float leftX, leftY, rightX, rightY;

    /**
     * With no touch panel, only the controls themselves react to touch.
     */
    public CustomLayoutUtil(Activity activity, FrameLayout flyLayoutContainer) {
        this(activity, flyLayoutContainer, null, null);
    }

    public CustomLayoutUtil(Activity activity, FrameLayout flyLayoutContainer, FrameLayout flyTouchPanel, ImageView ivMouseIcon) {
        this.activity = activity;
        this.flyLayoutContainer = flyLayoutContainer;
        this.flyTouchPanel = flyTouchPanel;
        this.ivMouseIcon = ivMouseIcon;
    }

    public void setOnCustomLayoutCallback(OnCustomLayoutCallback onCustomLayoutCallback) {
        this.onCustomLayoutCallback = onCustomLayoutCallback;
    }

    /**
     * Builds the built-in gamepad or keyboard-mouse layout, shows it and returns it. It is a
     * system layout, so an editor saves it as a new copy.
     */
    public CustomLayoutBean.Program generateDefLayout(boolean editable, boolean gamePad) {
        CustomLayoutBean.Program def = new CustomLayoutBean.Program();
        def.setGamePad(gamePad);
        // Marked as a system layout; saveCustomLayout clears this flag on whatever program it
        // stores.
        def.setIsSystem(true);
        def.setProgramName(activity.getString(gamePad ? R.string.game_program_pad : R.string.game_program_key_mouse));
        List<CustomLayoutBean.ViewData> list = new ArrayList<>();
        if (gamePad) {
            // The arguments are the left and top edges in percent of the screen and a square size
            // in dp. This left stick sits 4% from the left and 45% from the top, and is 130 dp
            // wide.
            list.add(widget(TYPE_ROCKER_LEFT, null, null, 0, 4, 45, 130));
            list.add(widget(TYPE_ROCKER_RIGHT, null, null, 0, 66, 50, 130));
            list.add(widget(TYPE_DIRECTION, null, null, 0, 4, 10, 120));
            // A, B, X and Y form a diamond around column 88%: A below at row 58, X and B to each
            // side at row 44, and Y above at row 30.
            list.add(widget(TYPE_KEY, "iv_pad_a", "A", KeyEvent.KEYCODE_BUTTON_A, 88, 58, 50));
            list.add(widget(TYPE_KEY, "iv_pad_b", "B", KeyEvent.KEYCODE_BUTTON_B, 94, 44, 50));
            list.add(widget(TYPE_KEY, "iv_pad_x", "X", KeyEvent.KEYCODE_BUTTON_X, 82, 44, 50));
            list.add(widget(TYPE_KEY, "iv_pad_y", "Y", KeyEvent.KEYCODE_BUTTON_Y, 88, 30, 50));
            list.add(widget(TYPE_KEY, "iv_pad_l1", "LB", KeyEvent.KEYCODE_BUTTON_L1, 26, 6, 50));
            list.add(widget(TYPE_KEY, "iv_pad_l2", "LT", KeyEvent.KEYCODE_BUTTON_L2, 33, 6, 50));
            list.add(widget(TYPE_KEY, "iv_pad_r2", "RT", KeyEvent.KEYCODE_BUTTON_R2, 60, 6, 50));
            list.add(widget(TYPE_KEY, "iv_pad_r1", "RB", KeyEvent.KEYCODE_BUTTON_R1, 67, 6, 50));
            list.add(widget(TYPE_KEY, "iv_pad_select", "Select", KeyEvent.KEYCODE_BUTTON_SELECT, 40, 84, 50));
            list.add(widget(TYPE_KEY, "iv_pad_start", "Start", KeyEvent.KEYCODE_BUTTON_START, 53, 84, 50));
        } else {
            list.add(widget(TYPE_KEY, "iv_key_w", "W", KeyEvent.KEYCODE_W, 12, 50, 50));
            list.add(widget(TYPE_KEY, "iv_key_a", "A", KeyEvent.KEYCODE_A, 6, 64, 50));
            list.add(widget(TYPE_KEY, "iv_key_s", "S", KeyEvent.KEYCODE_S, 12, 64, 50));
            list.add(widget(TYPE_KEY, "iv_key_d", "D", KeyEvent.KEYCODE_D, 18, 64, 50));
            list.add(widget(TYPE_KEY, "iv_key_shift", "Shift", KeyEvent.KEYCODE_SHIFT_LEFT, 4, 80, 50));
            list.add(widget(TYPE_KEY, "iv_key_esc", "Esc", KeyEvent.KEYCODE_ESCAPE, 4, 12, 50));
            list.add(widget(TYPE_KEY, "iv_key_space", "Space", KeyEvent.KEYCODE_SPACE, 78, 78, 50));
            // The mouse buttons carry keyCode 0, because createView sends them by resource name
            // instead.
            list.add(widget(TYPE_KEY, RES_MOUSE_LEFT, "L", 0, 88, 60, 50));
            list.add(widget(TYPE_KEY, RES_MOUSE_RIGHT, "R", 0, 92, 44, 50));
        }
        def.setViewDataList(list);
        // Loading the layout here also makes def the current program.
        loadCustomLayout(editable, def);
        return def;
    }

    /**
     * Replaces the container's controls with the program's. Editable controls can be moved,
     * zoomed, faded and deleted; the others send input.
     */
    public void loadCustomLayout(boolean editable, CustomLayoutBean.Program program) {
        this.program = program;
        this.editable = editable;
        // The old controls and their tags are removed, so collectViewData later sees only this
        // program's controls.
        flyLayoutContainer.removeAllViews();
        // A program with no list gives an empty container, but the right-stick and panel setup
        // below still runs.
        if (program.getViewDataList() != null) {
            for (CustomLayoutBean.ViewData vd : program.getViewDataList()) {
                View view = createView(vd);
                if (view == null) continue;
                // Width and left use the horizontal percent conversion, height and top the
                // vertical one. This matches widget and collectViewData, which divide by
                // widthPixels and heightPixels respectively.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        (int) ScreenUtil.getHorizontalSizeByPercent(activity, vd.getWidth()),
                        (int) ScreenUtil.getVerticalSizeByPercent(activity, vd.getHeight()));
                lp.leftMargin = (int) ScreenUtil.getHorizontalSizeByPercent(activity, vd.getLeft());
                lp.topMargin = (int) ScreenUtil.getVerticalSizeByPercent(activity, vd.getTop());
                view.setAlpha(vd.getAlpha());
                // The view's tag is the program's own bean, so collectViewData later updates that
                // same bean in place.
                view.setTag(vd);
                flyLayoutContainer.addView(view, lp);
            }
        }
        // The right stick shows only when the config value is exactly "joystick"; a missing value
        // hides it. setMousePanelListener runs afterwards, so the panel listener it sets is the
        // one that stays.
        showGamepadRightJoystick("joystick".equals(CacheManager.getConfig("right_joystick")));
        setMousePanelListener(editable);
    }

    /**
     * Saves the container's controls under the name: into the given program, or into a new one
     * when it is null (then the program's id is a new local one until the server gives its own).
     * The program becomes the most recent layout; with sync it is also sent to the server.
     */
    public void saveCustomLayout(CustomLayoutBean.Program editProgram, String name, boolean sync) {
        CustomLayoutBean.Program saved = editProgram;
        CustomLayoutBean allLayouts = CacheManager.getAllLayouts();
        if (saved == null) {
            saved = new CustomLayoutBean.Program();
            // The id starts at 0 and takes the minimum over all stored ids, so a new local id is
            // always negative and below every other id. With stored ids 5, -1 and -3, the minimum
            // is -3 and the new id is -4; with only positive ids it is -1.
            int id = 0;
            for (CustomLayoutBean.Program p : allLayouts.getProgramList()) {
                id = Math.min(id, p.getId());
            }
            saved.setId(id - 1);
            // With no program loaded, the new program's gamePad and gameName keep the bean's
            // defaults.
            if (program != null) {
                saved.setGamePad(program.isGamePad());
                saved.setGameName(program.getGameName());
            }
        }
        // The flag is cleared on every save, so a program passed in as editProgram stops being a
        // system layout.
        saved.setIsSystem(false);
        saved.setProgramName(name);
        // The controls are read from the container as they stand now, not from the program's
        // stored list.
        saved.setViewDataList(collectViewData());

        List<CustomLayoutBean.Program> list = allLayouts.getProgramList();
        boolean replaced = false;
        // Only the first program with the same id is replaced, and it keeps its place. If none
        // matches, the saved program goes to the front of the list.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == saved.getId()) {
                list.set(i, saved);
                replaced = true;
                break;
            }
        }
        if (!replaced) list.add(0, saved);
        // The whole list is written back before the program is marked recent, so the recent entry
        // always exists in the stored list.
        CacheManager.putAllLayouts(allLayouts);
        CacheManager.updateRecentLayout(saved);
        // Later saves with a null editProgram copy gamePad and gameName from this program.
        program = saved;
        LogUtil.d("saveCustomLayout:" + saved.toJson());

        if (sync) {
            final CustomLayoutBean.Program synced = saved;
            // A positive id is one the server gave, so the program is updated. Ids of 0 or below
            // take the add path.
            if (synced.getId() > 0) {
                ApiRequest.getInstance().updateGamePadLayout(synced, s -> LogUtil.d("updateGamePadLayout:" + s));
            } else {
                // The local id is captured first, because the callback overwrites synced's id
                // before the stored list is searched again. If the entry was replaced or removed
                // meanwhile, no stored program is renumbered.
                final int localId = synced.getId();
                ApiRequest.getInstance().addGamePadLayout(name, synced.toJson(), id -> {
                    synced.setId(id);
                    CacheManager.updateRecentLayout(synced);
                    CustomLayoutBean stored = CacheManager.getAllLayouts();
                    for (CustomLayoutBean.Program p : stored.getProgramList()) {
                        if (p.getId() == localId) {
                            p.setId(id);
                            break;
                        }
                    }
                    CacheManager.putAllLayouts(stored);
                });
            }
        }
        // The callback runs straight after the local save and does not wait for the server, so the
        // program's id may still be a local negative one.
        if (onCustomLayoutCallback != null) {
            onCustomLayoutCallback.onCustomLayout(saved);
        }
    }

    /**
     * Editing leaves the touch panel alone; playing a keyboard-mouse layout gives it the mouse,
     * and a gamepad layout without the right stick turns swipes on it into the right stick.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setMousePanelListener(boolean editable) {
        if (flyTouchPanel == null) return;
        // While editing, or with nothing loaded, the panel gets no listener, so touches on it move
        // neither the mouse nor a stick.
        if (editable || program == null) {
            flyTouchPanel.setOnTouchListener(null);
        } else if (!program.isGamePad()) {
            flyTouchPanel.setOnTouchListener(getMousePanelListener());
        } else if (!"joystick".equals(CacheManager.getConfig("right_joystick"))) {
            flyTouchPanel.setOnTouchListener(new SwipeStickListener());
        } else {
            flyTouchPanel.setOnTouchListener(null);
        }
    }

    /**
     * Shows or hides every right-stick control in the container.
     */
    public void showGamepadRightJoystick(boolean show) {
        for (int i = 0; i < flyLayoutContainer.getChildCount(); i++) {
            View child = flyLayoutContainer.getChildAt(i);
            if (child.getTag() instanceof CustomLayoutBean.ViewData
                    && TYPE_ROCKER_RIGHT.equals(((CustomLayoutBean.ViewData) child.getTag()).getType())) {
                // GONE hides the stick and stops it from taking touches. collectViewData does not
                // check visibility, so a hidden stick is still saved.
                child.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
        if (!editable && program != null && program.isGamePad() && flyTouchPanel != null) {
            // Each call makes a new SwipeStickListener, so a swipe in progress loses its starting
            // point.
            flyTouchPanel.setOnTouchListener(show ? null : new SwipeStickListener());
        }
    }

    /**
     * A key or gamepad button went down or up: a gamepad button goes as the pad's, any other key
     * in the keyboard order with every key still held (the released one first, then dropped).
     */
    protected void sendKey(int keyCode, boolean down) {
        // When there is no protocol, gamepad buttons are dropped, but keyboard keys still go out
        // through sendKeyBoardOrderNew.
        ControllerProtocol protocol = RtWhaleCloud.getInstance().getControllerProtocol();
        if (KeyEvent.isGamepadButton(keyCode)) {
            if (protocol != null) protocol.sendGamePadKeyOrder(keyCode, down);
            return;
        }
        // Any earlier event for the same key is removed, so each key appears only once in the
        // order.
        heldKeys.removeIf(k -> k.getKeyCode() == keyCode);
        heldKeys.add(0, new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode));
        RtWhaleCloud.getInstance().sendKeyBoardOrderNew(heldKeys);
        // Up events are dropped after they are sent, so a released key is not repeated in later
        // orders.
        if (!down) heldKeys.remove(0);
    }

    /**
     * A stick moved to x, y (each -1 to 1); the other stick keeps its last place.
     */
    private void moveStick(boolean right, float x, float y) {
        if (right) {
            rightX = x;
            rightY = y;
        } else {
            leftX = x;
            leftY = y;
        }
        sendSticks(leftX, leftY, rightX, rightY);
    }

    /**
     * Both sticks' places (each -1 to 1), sent together.
     */
    protected void sendSticks(float leftX, float leftY, float rightX, float rightY) {
        ControllerProtocol protocol = RtWhaleCloud.getInstance().getControllerProtocol();
        if (protocol != null) protocol.sendGamePadStickOrder(leftX, leftY, rightX, rightY);
    }

    /**
     * An on-screen mouse button (MotionEvent.BUTTON_*) went down or up.
     */
    protected void sendMouseButton(int button, boolean down) {
        // This is the same singleton that getMousePanelListener returns for the touch panel.
        KeyMouseTouchListener.getInstance().sendMouseButton(button, down);
    }

    /**
     * The touch panel's listener while a keyboard-mouse layout is played.
     */
    protected View.OnTouchListener getMousePanelListener() {
        // A singleton, so every CustomLayoutUtil shares one panel listener.
        return KeyMouseTouchListener.getInstance();
    }

    private CustomLayoutBean.ViewData widget(String type, String resName, String label, int keyCode, float left, float top, int sizeDp) {
        // The size in dp is turned into pixels and then into a percent of width and height
        // separately. A 50 dp key at density 3 is 150 px; on a 2400 × 1080 screen that is 6.25%
        // wide and about 13.9% tall.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int size = ScreenUtil.dip2px(activity, sizeDp);
        CustomLayoutBean.ViewData vd = new CustomLayoutBean.ViewData();
        vd.setType(type);
        vd.setResName(resName);
        vd.setLabel(label);
        vd.setKeyCode(keyCode);
        vd.setBounds(left, top, size * 100f / dm.widthPixels, size * 100f / dm.heightPixels);
        return vd;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createView(CustomLayoutBean.ViewData vd) {
        if (TYPE_ROCKER_LEFT.equals(vd.getType()) || TYPE_ROCKER_RIGHT.equals(vd.getType())) {
            BaseRemovableRockerView rocker = new BaseRemovableRockerView(activity);
            rocker.setCustomViewData(vd);
            rocker.enableRemovable(editable);
            rocker.setEnableDelete(editable);
            if (!editable) {
                // Which stick to move is fixed once per view, from its type when the view is
                // built.
                boolean right = TYPE_ROCKER_RIGHT.equals(vd.getType());
                rocker.setOnRockerListener((view, x, y) -> moveStick(right, x, y));
            }
            return rocker;
        } else if (TYPE_DIRECTION.equals(vd.getType())) {
            VirtualDirectionView direction = new VirtualDirectionView(activity);
            // The d-pad's own bean gets only the zoom step; its place and size come from the
            // layout params that loadCustomLayout sets.
            direction.getViewData().setZoomMultiple(vd.getZoomMultiple());
            direction.enableRemovable(editable);
            direction.setEnableDelete(editable);
            if (!editable) {
                // Each arrow holds its key while pressed. Each diagonal holds two keys, and both
                // stay in heldKeys until the finger lifts.
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_UP, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_UP));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_DOWN, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_DOWN));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_LEFT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_LEFT));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_RIGHT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_RIGHT));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_UP_LEFT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_UP_RIGHT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_DOWN_LEFT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                direction.setOnTouch(VirtualDirectionView.ID_IV_DPAD_DOWN_RIGHT, new KeyTouchListener(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            }
            return direction;
        } else if (TYPE_KEY.equals(vd.getType())) {
            BaseRemovableImageView key = new BaseRemovableImageView(activity);
            key.setBackgroundResource(R.drawable.game_bg_key);
            key.setLabel(vd.getLabel());
            // String.valueOf turns a null resource name into the text "null".
            key.setTag(R.id.tag_key_board_res_name, String.valueOf(vd.getResName()));
            key.getViewData().setZoomMultiple(vd.getZoomMultiple());
            key.enableRemovable(editable);
            key.setEnableDelete(editable);
            if (!editable) {
                if (RES_MOUSE_LEFT.equals(vd.getResName()) || RES_MOUSE_RIGHT.equals(vd.getResName())) {
                    int button = RES_MOUSE_LEFT.equals(vd.getResName()) ? MotionEvent.BUTTON_PRIMARY : MotionEvent.BUTTON_SECONDARY;
                    key.setOnTouchListener((v, event) -> {
                        // The key looks pressed during down and move events, and not after up or
                        // cancel.
                        v.setPressed(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE);
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) sendMouseButton(button, true);
                        else if (event.getActionMasked() == MotionEvent.ACTION_UP
                                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) sendMouseButton(button, false);
                        // Returning true consumes the event, so the move and up events that follow
                        // still reach this listener.
                        return true;
                    });
                } else {
                    key.setOnTouchListener(new KeyTouchListener(vd.getKeyCode()));
                }
            }
            return key;
        }
        // The loader skips a null view, so the unknown control never enters the container and
        // collectViewData leaves it out of the next save.
        return null;
    }

    /**
     * The program's controls as they stand now: each keeps its bean, updated with its place,
     * size, alpha and zoom step. Deleted controls are no longer in the container.
     */
    private List<CustomLayoutBean.ViewData> collectViewData() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        List<CustomLayoutBean.ViewData> list = new ArrayList<>();
        for (int i = 0; i < flyLayoutContainer.getChildCount(); i++) {
            View child = flyLayoutContainer.getChildAt(i);
            if (!(child.getTag() instanceof CustomLayoutBean.ViewData)) continue;
            CustomLayoutBean.ViewData vd = (CustomLayoutBean.ViewData) child.getTag();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Pixels go back to percent: a left margin of 240 px on a 2400 px wide screen gives
            // 10.
            vd.setBounds(lp.leftMargin * 100f / dm.widthPixels, lp.topMargin * 100f / dm.heightPixels,
                    lp.width * 100f / dm.widthPixels, lp.height * 100f / dm.heightPixels);
            vd.setAlpha(child.getAlpha());
            // The zoom step is read from the view's own bean, because editing changes that bean
            // rather than the tagged one.
            if (child instanceof BaseRemovableRockerView) {
                vd.setZoomMultiple(((BaseRemovableRockerView) child).getViewData().getZoomMultiple());
            } else if (child instanceof VirtualDirectionView) {
                vd.setZoomMultiple(((VirtualDirectionView) child).getViewData().getZoomMultiple());
            } else if (child instanceof BaseRemovableImageView) {
                vd.setZoomMultiple(((BaseRemovableImageView) child).getViewData().getZoomMultiple());
            }
            list.add(vd);
        }
        return list;
    }

    /**
     * Holds one key, or two for a d-pad diagonal, while the finger is down.
     */
    private class KeyTouchListener implements View.OnTouchListener {
        private final int[] keyCodes;

        KeyTouchListener(int... keyCodes) {
            this.keyCodes = keyCodes;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
                // Keys go down in the order given and come up in the same order; for a diagonal,
                // both are sent one after the other.
                for (int keyCode : keyCodes) sendKey(keyCode, true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                for (int keyCode : keyCodes) sendKey(keyCode, false);
            }
            // Consuming the down event keeps the finger's later events on this view, so the up
            // event releases the keys.
            return true;
        }
    }

    /**
     * The right stick by swiping: the offset from where the finger went down, over a quarter of
     * the panel's height, is the stick's position; lifting the finger centres it.
     */
    private class SwipeStickListener implements View.OnTouchListener {
        private float downX, downY;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The radius is at least 1, so a view of height 0 causes no division by zero. With
            // height 800 the radius is 200: a move of 100 right and 300 up gives x 0.5 and y -1.5,
            // which is clamped to -1.
            float radius = Math.max(1, v.getHeight() / 4f);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A touch down only records the start point; the stick moves only on the first
                    // move event.
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveStick(true, clamp((event.getX() - downX) / radius), clamp((event.getY() - downY) / radius));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling centres the right stick, and moveStick sends the left
                    // stick at its last place.
                    moveStick(true, 0, 0);
                    break;
            }
            return true;
        }

        private float clamp(float value) {
            return Math.max(-1f, Math.min(1f, value));
        }
    }

    /**
     * Called after each save, with the program just stored.
     */
    public interface OnCustomLayoutCallback {
        void onCustomLayout(CustomLayoutBean.Program program);
    }
}
