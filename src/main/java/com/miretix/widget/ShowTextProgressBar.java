/*
 * Progress bar that paints a white percentage label centred over itself. setProgress builds the
 * label text before delegating to ProgressBar, and onDraw sizes the text to two thirds of the view
 * height and centres it using the measured glyph bounds.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * desc   : 在进度条中绘制文字字符数据的进度条
 */
public class ShowTextProgressBar extends ProgressBar {
  String text;
  Paint paint;

  public ShowTextProgressBar(Context context) {
    super(context);
    initText();
  }

  public ShowTextProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initText();
  }

  public ShowTextProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initText();
  }

  private void initText() { paint = new Paint();  paint.setColor(Color.WHITE);  }

  // 设置文字内容
  private void setText(int progress) {
    // Integer percent of max, truncated: 45 of 60 gives 4500 / 60 = 75.
    int i = (progress * 100) / this.getMax();
    this.text = String.valueOf(i) + "%";
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Rect rect = new Rect();
    // getHeight() / 3 is integer division done first: a height of 50 gives 16 * 2 = 32.
    this.paint.setTextSize(this.getHeight() / 3 * 2);
    this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
    // Subtracting the bounds' centre rather than half the text size corrects for how far the glyph
    // bounds sit from the drawing origin, so the text appears centred on both axes.
    int x = (this.getWidth() / 2) - rect.centerX();
    int y = (this.getHeight() / 2) - rect.centerY();
    canvas.drawText(this.text, x, y, this.paint);
  }

  @Override
  public synchronized void setProgress(int progress) {
    setText(progress);
    super.setProgress(progress);
  }
}
