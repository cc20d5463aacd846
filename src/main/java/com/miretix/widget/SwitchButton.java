/*
 * A text view styled as a toggle, with a rounded track drawable as its background and a white
 * circular thumb drawn as a compound drawable on one side, the on or off label on the other. A
 * click listener registered at construction flips checked, notifies the listener and calls
 * refreshState, which swaps thumb side, padding, label, gravity and track colour. Drawable sizes
 * depend on the height, so they are set in onLayout, while onMeasure derives the size from the
 * current label's text bounds.
 */
package com.miretix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.miretix.library.R;

/**
 * desc   : 一个开关按钮，可以用于替代Switch或ToggleButton
 */
public class SwitchButton extends AppCompatTextView {
  public interface OnSwitchBtnChangeListener {
    void onSwitchBtnChange(View v, boolean isChecked);
  }

  private final Context context;
  private OnSwitchBtnChangeListener listener;
  private GradientDrawable trackDrawable, thumbDrawable;

  private String textOn = "开启", textOff = "关闭";
  /**
   * Set from the checked attribute, then changed only by the click listener; setChecked also goes
   * through it.
   */
  private boolean checked;
  //auxiliary color and size
  private int padding = 5, trackDefaultColor, trackSelectedColor;

  public SwitchButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initAttributes(attrs);
  }

  public boolean isChecked() {
    return checked;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // set track drawable
    trackDrawable.setShape(GradientDrawable.RECTANGLE);
    // A corner radius of half the height gives fully round ends; at height 40 the radius is 20 and
    // the thumb is 30 by 30 with padding 5.
    trackDrawable.setCornerRadius(getHeight() / 2.0f);
    // set thumb drawable
    thumbDrawable.setShape(GradientDrawable.OVAL);
    thumbDrawable.setCornerRadius(getHeight() / 2.0f);
    thumbDrawable.setSize((getHeight() - (padding * 2)), (getHeight() - (padding * 2)));
    thumbDrawable.setColor(Color.WHITE);
    // Compound drawables are drawn within their own bounds, so without these bounds the thumb
    // would not show.
    thumbDrawable.setBounds(0, 0, (getHeight() - (padding * 2)), (getHeight() - (padding * 2)));
    refreshState();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Rect bounds = new Rect();
    String str = checked ? textOn : textOff;
    getPaint().getTextBounds(str, 0, str.length(), bounds);
    // Height is 1.7 times the text height, rounded: text height 20 gives 34, then w = 51 and the
    // total width is 51 + text width + 5; the incoming measure specs are not used.
    int h = (int) (bounds.height() * 1.7 + 0.5f);
    int w = (int) (h * 1.5 + 0.5f);
    setMeasuredDimension(w + bounds.width() + padding, h);
  }

  public void setChecked(boolean checked) {
    // Stores the opposite value so that the click handler's toggle lands on the requested one and
    // the listener and refreshState still run; calling setChecked(true) while checked goes false
    // then back to true and still notifies.
    this.checked = !checked;
    performClick();
  }

  public void setOnSwitchBtnChangeListener(OnSwitchBtnChangeListener onSwitchBtnChangeListener) {
    this.listener = onSwitchBtnChangeListener;
  }

  /**
   * Does not refresh; the new labels appear at the next refreshState.
   */
  public void setText(String on, String off) {
    textOn = on;
    textOff = off;
  }

  private void initAttributes(AttributeSet attrs) {
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
    checked = typedArray.getBoolean(R.styleable.SwitchButton_checked, false);
    //未设置文字属性时保留默认文字
    String on = typedArray.getString(R.styleable.SwitchButton_textOn);
    if (on != null) textOn = on;
    String off = typedArray.getString(R.styleable.SwitchButton_textOff);
    if (off != null) textOff = off;
    trackDefaultColor = typedArray.getColor(R.styleable.SwitchButton_trackDefColor, ContextCompat.getColor(context, R.color.textGrayColor));
    trackSelectedColor = typedArray.getColor(R.styleable.SwitchButton_trackSelColor, ContextCompat.getColor(context, R.color.sky_blue));
    typedArray.recycle();
    //set text'color and listener
    setTextColor(Color.WHITE);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        checked = !checked;
        if (listener != null) listener.onSwitchBtnChange(v, checked);
        refreshState();
      }
    });
    trackDrawable = new GradientDrawable();
    thumbDrawable = new GradientDrawable();
  }

  private void refreshState() {
    //set attributes
    if (checked) {//yes
      setCompoundDrawables(null, null, thumbDrawable, null);
      // When checked the thumb sits at the end and the text at the start; the padding on the side
      // away from the thumb is (height - padding) / 2, so 17 for height 40, and the unchecked
      // branch mirrors it.
      setPadding((getHeight() - padding) / 2, 0, padding, 0);
      setText(textOn);
      setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      trackDrawable.setColor(trackSelectedColor);
    } else {//no
      setCompoundDrawables(thumbDrawable, null, null, null);
      setPadding(padding, 0, (getHeight() - padding) / 2, 0);
      setText(textOff);
      setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      trackDrawable.setColor(trackDefaultColor);
    }
    setCompoundDrawablePadding(padding);
    // The track drawable is set as background again on every refresh, after its colour has been
    // updated.
    setBackground(trackDrawable);
  }
}
