/*
 * Packs controller input into packets and sends the bytes through RtRtcClient's data channel. It
 * sets ctrlType and frameBody, then calls the inherited generateDataPacket, which reads them back
 * through the overridden getters. It also keeps the mouse action rectangle, the static mouse
 * sensitivity settings shared by all instances, and a map from gamepad device IDs to player IDs
 * used when disconnecting pads. The on-screen pad's buttons and sticks and the mouse go as the
 * engine's InputBase packets. Because ctrlType and frameBody are instance fields overwritten for
 * each packet, building and sending one packet must not interleave with another on the same
 * instance.
 */
package com.briteto.roamtool.handler;

import android.graphics.Rect;
import android.view.KeyEvent;

import com.briteto.jyengine.JySurfaceView;
import com.briteto.jyengine.input.InputBase;
import com.briteto.jyengine.input.tController;
import com.briteto.roamtool.rt2.RtRtcClient;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 控制器数据包协议类（游戏手柄、鼠标、键盘）
 * 封装控制器输入数据的打包逻辑，支持游戏手柄、鼠标、键盘三种设备
 */
public class ControllerProtocol extends BaseDataPacket {
    private byte ctrlType;              // 控制类型（鼠标事件/键盘/游戏手柄）
    private ByteBuffer frameBody;       // 协议包体数据缓冲区
    private Rect rect;                  // 鼠标操作区域
    private short rectWidth, rectHeight; // 操作区域宽度/高度
    private HashMap<Integer, Integer> playerIdMap = new HashMap<>(); // 玩家ID映射表（键：手柄设备ID，值：玩家ID）
    private RtRtcClient rtRtcClient;    // 用于发送控制器数据的客户端实例
    private tController physicsplayer;
    private short lastX = 0, lastY = 0; // 上一次鼠标坐标

    // 灵敏度配置
    private static float delicacy = 1.0f;               // 鼠标灵敏度
    /**
     * Static, so every instance shares these values. They are scaled by the delicacy in effect
     * when setRelativePoint is called, so a later sensitivity change does not rescale them.
     */
    private static short relativeWidth = 0, relativeHeight = 0; // 相对移动模式下的宽/高

    /**
     * 构造函数
     * @param rt 客户端实例（用于发送控制器数据）
     */
    public ControllerProtocol(RtRtcClient rt) {
        this.rtRtcClient = rt;
    }

    /**
     * 设置鼠标操作区域
     * @param surfaceView 关联的SurfaceView（用于计算区域位置）
     * @param w 操作区域宽度
     * @param h 操作区域高度
     */
    public void setActionArea(JySurfaceView surfaceView, short w, short h) {
        this.rectWidth = w;
        this.rectHeight = h;
        // The rectangle is built in a posted runnable, after layout, so getLocationInWindow
        // returns the final position. Until the runnable runs, rect is null or holds an earlier
        // value.
        surfaceView.post(() -> {
            int[] location = new int[2];
            surfaceView.getLocationInWindow(location); // 获取View在窗口中的位置
            // Example: a view at window offset (0, 80) with w=1920 and h=1080 gives Rect(0, 80,
            // 1920, 1160).
            rect = new Rect(location[0], location[1],
                    location[0] + this.rectWidth,
                    location[1] + this.rectHeight); // 构造操作区域矩形
        });
    }

    /**
     * 获取鼠标操作区域
     * @return 操作区域矩形（若未设置则返回默认大小）
     */
    public Rect getActionArea() {
        if (rect == null) {
            // Fallback used before the posted runnable has run: origin (0,0) with the last given
            // size, or 0x0 if setActionArea was never called. The posted runnable later replaces
            // it.
            rect = new Rect(0, 0, rectWidth, rectHeight);
        }
        return rect;
    }

    /**
     * 设置鼠标相对移动的参考值（按灵敏度缩放）
     * @param w 参考宽度
     * @param h 参考高度
     */
    public static void setRelativePoint(short w, short h) {
        // The scaled value is cast to short: w=1920 at delicacy 1.5 gives 2880, while products
        // above 32767 wrap around.
        relativeWidth = (short) (w * delicacy);
        relativeHeight = (short) (h * delicacy);
    }

    /**
     * 设置鼠标灵敏度
     * @param factor 灵敏度因子（灵敏度 = factor / 100 + 0.5）
     */
    public static void setMouseDelicacy(int factor) {
        // Linear mapping from factor: 0 gives 0.5, 50 gives 1.0, and 100 gives 1.5.
        delicacy = 0.5f + (float) factor / 100;
    }

    /**
     * 获取当前鼠标灵敏度
     * @return 灵敏度
     */
    public static float getMouseDelicacy() {
        return delicacy;
    }

    /**
     * 发送插入游戏手柄命令：手柄得到最小的空闲玩家ID，记入映射表(已插入的不再发送)
     * @param deviceId 手柄设备ID
     */
    public void sendAddGamePadOrder(int deviceId) {
        if (playerIdMap.containsKey(deviceId)) {
            return;
        }
        int playerId = 0;
        while (playerIdMap.containsValue(playerId)) {
            playerId++;
        }
        playerIdMap.put(deviceId, playerId);
        this.ctrlType = InputType.CTRL_TYPE_ADD_DEL_GAME_PAD;
        frameBody = ByteBuffer.allocate(2);
        frameBody.put((byte) playerId); // 玩家ID
        frameBody.put((byte) 1);        // 连接
        send();
    }

    /**
     * 发送键盘状态：每个键 键码(2字节) + 1按下/0抬起
     * @param keyEvents 按键列表
     */
    public void sendKeyBoardOrder(List<KeyEvent> keyEvents) {
        this.ctrlType = InputType.CTRL_TYPE_KEYBOARD;
        frameBody = ByteBuffer.allocate(keyEvents.size() * 3);
        for (KeyEvent keyEvent : keyEvents) {
            frameBody.putShort((short) keyEvent.getKeyCode());
            frameBody.put((byte) (keyEvent.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0));
        }
        send();
    }

    /**
     * 发送屏幕手柄的按键(玩家0)：键码 + 1按下/0抬起
     */
    public void sendGamePadKeyOrder(int keyCode, boolean down) {
        send(InputBase.gamepadButtonPacket(0, keyCode, down));
    }

    /**
     * 发送屏幕手柄的摇杆(玩家0)：左、右摇杆的 x、y，各 -1 到 1
     */
    public void sendGamePadStickOrder(float leftX, float leftY, float rightX, float rightY) {
        send(InputBase.gamepadAxisPacket(0, leftX, leftY, rightX, rightY, 0, 0, 0, 0));
    }

    /**
     * 发送鼠标：位置按画面比例(0 到 1，发出时乘 32767；被控端回报光标位置也按比例)，
     * 按键状态 MotionEvent.BUTTON_*
     * @param type InputBase.INPUT_TYPE_BUTTON(按键变化) 或 INPUT_TYPE_MOVE(移动)
     */
    public void sendMouseOrder(byte type, float xScale, float yScale, int buttons) {
        send(InputBase.mousePacket(type, Math.round(xScale * 32767), Math.round(yScale * 32767), buttons, 0, 0, false));
    }

    private void send() {
        ByteBuffer buffer = super.generateDataPacket();
        if (rtRtcClient != null) {
            rtRtcClient.sendDataChannel(buffer.array());
        }
    }

    private void send(byte[] packet) {
        if (rtRtcClient != null) {
            rtRtcClient.sendDataChannel(packet);
        }
    }

    /**
     * 发送删除游戏手柄命令
     * @param deviceId 手柄设备ID（-1表示清空所有手柄）
     */
    public void sendDelGamePadOrder(int deviceId) {
        this.ctrlType = InputType.CTRL_TYPE_ADD_DEL_GAME_PAD;
        if (deviceId == -1) {
            // 清空所有手柄映射
            for (Map.Entry<Integer, Integer> entry : playerIdMap.entrySet()) {
                // Each player gets its own two-byte body (player ID, then 0) and its own packet.
                // Player IDs are truncated to one byte.
                frameBody = ByteBuffer.allocate(2);
                int playerId = entry.getValue();
                frameBody.put((byte) playerId); // 玩家ID
                frameBody.put((byte) 0);        // 断开
                ByteBuffer buffer = super.generateDataPacket();
                if (rtRtcClient != null) {
                    rtRtcClient.sendDataChannel(buffer.array());
                }
            }
            // The map is cleared after the loop so it is not modified while being iterated.
            playerIdMap.clear();
        } else {
            // 移除指定手柄映射
            for (Map.Entry<Integer, Integer> entry : playerIdMap.entrySet()) {
                if (deviceId == entry.getKey()) {
                    frameBody = ByteBuffer.allocate(2);
                    int playerId = entry.getValue();
                    frameBody.put((byte) playerId); // 玩家ID
                    frameBody.put((byte) 0);        // 断开
                    ByteBuffer buffer = super.generateDataPacket();
                    if (rtRtcClient != null) {
                        rtRtcClient.sendDataChannel(buffer.array());
                    }
                    // The break right after the removal means the iterator is never advanced past
                    // the change. An unknown deviceId sends nothing and leaves the map as it is.
                    playerIdMap.remove(deviceId);
                    break;
                }
            }
        }
    }

    /**
     * 获取设备类型（根据控制类型映射）
     * @return 设备类型（鼠标/键盘/游戏手柄）
     */
    @Override
    byte getDeviceType() {
        if (ctrlType == InputType.CTRL_TYPE_MOUSE_EVENT) {
            return InputType.DEVICE_TYPE_MOUSE;
        } else if (ctrlType == InputType.CTRL_TYPE_KEYBOARD) {
            return InputType.DEVICE_TYPE_KEYBOARD;
        } else {
            // Any other control type, including gamepad add/remove, is reported as a gamepad
            // device.
            return InputType.DEVICE_TYPE_GAME_PAD;
        }
    }

    /**
     * 获取控制类型（实现抽象方法）
     * @return 控制类型值
     */
    @Override
    byte getCtrlType() {
        return ctrlType;
    }

    /**
     * 获取协议包体数据（实现抽象方法）
     * @return 协议包体ByteBuffer
     */
    @Override
    ByteBuffer getFrameBody() {
        return frameBody;
    }
}
