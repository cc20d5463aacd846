/*
 * Renders a circular progress indicator: a ring outline, an optional filled background, a centred
 * percentage label and a progress arc or pie slice. Colours, sizes, max, style and start angle are
 * read from styleable attributes in the constructor, each with a fallback, and setters change them
 * afterwards. setProgress clamps the value and posts a redraw, while onDraw derives every position
 * from the view width and reports the computed percent to the listener on every draw.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.miretix.library.R;

/**
 * desc   : 环形进度条
 */
public class RoundProgressBar extends View {
  private Paint paint = new Paint();//画笔
  private int circleColor, circleProgressColor, textColor, progress, backColor;//圆圈颜色，圆弧颜色，文字颜色，当前进度，背景色
  private float roundWidth, textSize;//圆圈宽度，文字大小
  private int max;//最大进度
  private boolean textDisplayable;//文字是否显示
  private String textUnit;//进度单位
  private int style;//样式
  /**
   * Called from onDraw, so it fires on every redraw with the current percent, not only when the
   * progress value changes.
   */
  private OnProgressChangeListener progressListener;

  /**
   * Values for style: STROKE draws an open arc plus the text, FILL draws a filled pie slice and no
   * text.
   */
  public static final int STROKE = 0, FILL = 1;
  /**
   * Degrees where the arc begins; the default -90 starts at the top, since 0 degrees points right
   * and angles grow clockwise.
   */
  private int startAngle;//圆弧起始角度

  public int getCircleColor() {
    return circleColor;
  }

  public int getCircleProgressColor() {
    return circleProgressColor;
  }

  public synchronized int getMax() {
    return max;
  }

  public synchronized int getProgress() {
    return progress;
  }

  public float getRoundWidth() {
    return roundWidth;
  }

  public int getTextColor() {
    return textColor;
  }

  public float getTextSize() {
    return textSize;
  }

  public interface OnProgressChangeListener {
    void onProgressChange(int percent);
  }

  public RoundProgressBar(Context context) {
    this(context, null);
  }

  public RoundProgressBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
    //获取自定义属性和默认值
    circleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
    circleProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
    textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_txtColor, Color.GREEN);
    textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_txtSize, 15);
    textUnit = mTypedArray.getString( R.styleable.RoundProgressBar_txtUnit);
    // An absent attribute gives null here, so the unit falls back to a percent sign.
    textUnit = textUnit == null ? "%" : textUnit;
    roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
    max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
    textDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_txtIsDisplayable, true);
    style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);
    startAngle = mTypedArray.getInt(R.styleable.RoundProgressBar_startAngle, -90);
    // 0 means no background fill, both as the default and as the check in onDraw, so a fully
    // transparent colour value cannot be chosen as a fill.
    backColor = mTypedArray.getColor(R.styleable.RoundProgressBar_backColor, 0);
    mTypedArray.recycle();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Both centre coordinates use half the width, so the height is ignored and the drawing is
    // centred only when the view is square.
    int centre = getWidth() / 2; //获取圆心的x坐标
    // Half the stroke width is subtracted so the stroke stays inside the view; width 200 and
    // roundWidth 10 give centre 100, radius 95 and an outer edge at exactly 100.
    int radius = (int) (centre - roundWidth / 2); //圆环的半径
    paint.setColor(circleColor); //设置画笔颜色
    paint.setStyle(Paint.Style.STROKE);//画笔样式：空心
    paint.setStrokeWidth(roundWidth); //圆环的宽度
    paint.setAntiAlias(true);  //消除锯齿
    /*画出圆环*/
    canvas.drawCircle(centre, centre, radius, paint);
    /*画背景颜色*/
    if(backColor!=0){
      paint.setAntiAlias(true);
      paint.setColor(backColor); //设置填充色
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(centre, centre, radius, paint);
    }
    /*画进度文字*/
    paint.setStrokeWidth(0);
    paint.setColor(textColor);
    paint.setTextSize(textSize);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    // Example: progress 37 with max 50 gives 0.74, shown as 74.
    int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
    float textWidth = paint.measureText(percent + textUnit);   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间
    if (progressListener != null)  progressListener.onProgressChange(percent);
    // The label is skipped at 0 percent and in FILL style.
    if (textDisplayable && percent != 0 && style == STROKE) {
      // x centres the label by its measured width; a baseline at the centre plus half the text
      // size places the glyphs roughly in the vertical middle.
      canvas.drawText(percent + textUnit, centre - textWidth / 2, centre + textSize / 2, paint); //画出进度百分比
    }
    /*设置进度圆弧*/
    paint.setStrokeWidth(roundWidth); //设置圆环的宽度
    paint.setColor(circleProgressColor);  //设置进度的颜色
    RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限
    switch (style) {
      case STROKE: {
        paint.setStyle(Paint.Style.STROKE);
        // The sweep is computed in integer degrees and truncated: progress 37 of 50 gives 360 * 37
        // / 50 = 266.
        canvas.drawArc(oval, startAngle, max == 0 ? 0 : 360 * progress / max, false, paint);  //根据进度画圆弧
        break;
      }
      case FILL: {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // At zero progress no slice is drawn, leaving only the ring and the background.
        if (progress != 0)
          canvas.drawArc(oval, startAngle, max == 0 ? 0 : 360 * progress / max, true, paint);  //根据进度画圆弧
        break;
      }
    }
  }

  /**
   * The colour and size setters do not invalidate, so their change appears at the next redraw, for
   * example after setProgress.
   */
  public void setCircleColor(int circleColor) {
    this.circleColor = circleColor;
  }

  public void setCircleProgressColor(int circleProgressColor) {
    this.circleProgressColor = circleProgressColor;
  }

  /**
   * Rejects negative values but does not redraw; the new max is used at the next draw.
   */
  public synchronized void setMax(int max) {
    if (max < 0) {
      throw new IllegalArgumentException("max not less than 0");
    }
    this.max = max;
  }

  public void setOnProgressChangeListener(OnProgressChangeListener listener) {
    this.progressListener = listener;
  }

  public synchronized void setProgress(int progress) {
    if (progress < 0) throw new IllegalArgumentException("progress not less than 0");

    // Values above max are clamped, so setProgress(150) with max 100 shows 100 percent.
    if (progress > max) progress = max;

    if (progress <= max) {
      this.progress = progress;
      postInvalidate();
    }
  }

  public void setRoundWidth(float roundWidth) {
    this.roundWidth = roundWidth;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public void setTextSize(float textSize) {
    this.textSize = textSize;
  }
}
