/*
 * Draws a Wi-Fi strength fan: a dot or wedge plus three concentric arcs around a centre near the
 * bottom, lit green up to the current level and gray beyond. While the view is attached, a
 * NetWorkUtil.WirelessInfo receiver feeds readings to setWifiSignalLevel, which maps them to 0–4
 * bars and redraws. onMeasure derives the radius and centre that onDraw reads.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.View;

import com.miretix.util.NetWorkUtil;

/**
 * WiFi信号强度显示
 */

public class WifiSignalView extends View {

    private int centerX;        //画布横向中心点坐标
    private int centerY;        //画布纵向中心点坐标
    private Paint paint;        //画笔
    private Style style;        //画笔风格：外圆、扇圆
    /**
     * Number of lit rings out of 4; at 0 every ring is gray.
     */
    private int signalLevel = 3;           //信号格数  0-4
    private int radius = 0;     //扇形半径

    enum Style {
        RECT, ROUND
    }
    /**
     * 信号强度变化通知
     */
    private NetWorkUtil.WirelessInfo wirelessInfo;

    public WifiSignalView(Context context) {
        this(context, null);
    }

    public WifiSignalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WifiSignalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        style = Style.ROUND;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered on attach and released on detach, so updates arrive only while the view is in
        // a window.
        wirelessInfo = new NetWorkUtil.WirelessInfo(new NetWorkUtil.WirelessInfo.OnWirelessInfoListener() {

            @Override
            public void onWifiInfo(int wifiStatus, int signalLevel, int linkSpeed, String wifiSSID, String ipAddress) {
                setWifiSignalLevel(signalLevel);
            }
        });
        wirelessInfo.registerReceiver(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        wirelessInfo.unregisterReceiver(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The radius is split into four ring steps, and the stroke is radius/8. Example: radius 64
        // gives rings at 16, 32, 48 and 64 with an 8 px stroke.
        int ringWidth = radius / 4;                 //圆环宽度
        int kerbHypotenuse = radius / 4;            //卡边的斜边长度  (上口长度)
        int kerbHeight = kerbHypotenuse / 2;
        paint.setStrokeWidth(kerbHeight);

        int beginArc;
        int sweepArc;

        // Angles run clockwise from 3 o'clock, so a start of -135 with a sweep of 90 covers the
        // upward quarter; ROUND uses a slightly narrower 80 degrees.
        if (style == Style.RECT) {          //矩形样式
            paint.setStrokeCap(Paint.Cap.BUTT);
            beginArc = -135;
            sweepArc = 90;
        } else {                            //圆环样式
            paint.setStrokeCap(Paint.Cap.ROUND);
            beginArc = -130;
            sweepArc = 80;
        }

        for (int i = 1; i <= 4; i++) {

            int currentRadius = ringWidth * i;      //每段圆环的半径

            // 赋值
            if (i <= signalLevel) {         //亮
                paint.setColor(Color.parseColor("#5AC878"));
            } else {                        //灭
                paint.setColor(Color.parseColor("#c9c9c9"));
            }

            // 纹理样式
            if (i == 1) {   //最内层画实心圆
                paint.setStyle(Paint.Style.FILL);

                if (style == Style.RECT) {
                    canvas.drawArc(new RectF(
                                    centerX - currentRadius,
                                    centerY - currentRadius,
                                    centerX + currentRadius,
                                    centerY + currentRadius),
                            beginArc, sweepArc, true, paint);
                } else {
                    // ROUND draws the innermost level as a dot of radius kerbHeight sitting just
                    // above the centre, instead of a wedge.
                    canvas.drawCircle(centerX, centerY - kerbHeight, kerbHeight, paint);
                }


            } else {        //空心圆环
                paint.setStyle(Paint.Style.STROKE);

                // Inset by half the stroke, so the outer edge of ring i lands on radius
                // ringWidth*i.
                canvas.drawArc(new RectF(
                                centerX - currentRadius + paint.getStrokeWidth() / 2,
                                centerY - currentRadius + paint.getStrokeWidth() / 2,
                                centerX + currentRadius - paint.getStrokeWidth() / 2,
                                centerY + currentRadius - paint.getStrokeWidth() / 2),
                        beginArc, sweepArc, false, paint);

            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);    //高度值
        int height = resolveSize(heightSize, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = resolveSize(widthSize, widthMeasureSpec);

        // The upward 90-degree fan is r·√2 wide, so the radius is capped at width/√2 and at
        // height. Example: 100×100 gives radius 70, a top margin of 15 and a centre at (50, 85).
        int minRadius = (int)(width / Math.sqrt(2));
        radius = Math.min(minRadius, height);

        int topMargin = (height - radius) / 2;
        centerX = width / 2;
        centerY = height - topMargin;
        setMeasuredDimension(width, height);
    }

    /**
     * 设置信号强度显示风格 （扇形、圆环）
     * @param style
     */
    public void setStyle(Style style) {
        this.style = style;
        postInvalidate();
    }

    public void setWifiSignalLevel(int rssi) {
        // 根据信号强度计算信号格数
        signalLevel = WifiManager.calculateSignalLevel(rssi, 5);
        postInvalidate();
    }

}
