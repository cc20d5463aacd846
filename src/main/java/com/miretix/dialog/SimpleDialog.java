/*
 * Builds a confirmation dialog entirely in code on top of ViewDialog. It shows a rounded white
 * panel with an optional title area, a centered message and two alternative button rows: a
 * full-width pair and a compact pair aligned to the end. The constructor builds the views first
 * and then hands the root to initContentView, and fluent setters later change text, colors, and
 * which row the style value shows. Every button click goes through onClick, which calls the plain
 * listener and the id-carrying listener and then cancels the dialog. The targetId stored by
 * show(int, String) is the value given back to the id-carrying listener.
 */
package com.miretix.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.miretix.util.HolderUtil;

/**
 * <ul>
 * <li>general dialog</li>
 * <li>simple to use</li>
 * <li>[set|dialogListener or targetListener][STYLE_SIMPLE|STYLE_RIGHT|STYLE_SINGLE]</li>
 * </ul>
 *
 */
public class SimpleDialog extends ViewDialog
        implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * 默认模式，布尔逻辑：确定、取消
     */
    public static final int STYLE_SIMPLE = 256;
    /**
     * 两个按钮靠右显示
     */
    public static final int STYLE_RIGHT = 257;
    /**
     * 只显示右侧按钮
     */
    public static final int STYLE_SINGLE = 258;

    /**
     * Each label exists in both rows, so the setters write the normal and sub versions together
     * and switching style keeps text and colors.
     */
    private TextView titleView;
    private TextView contentView;
    private TextView rightButton;
    private TextView leftButton;
    private TextView rightSubButton;
    private TextView leftSubButton;
    /**
     * Both listeners may be set at the same time; onClick calls each one that is non-null.
     */
    private OnDialogButtonListener dialogListener;
    private OnTargetDialogButtonListener targetListener;
    private LinearLayout buttonRow;
    private LinearLayout subButtonRow;
    private LinearLayout titleLayout;

    private Context context;
    /**
     * Holds the last value given to setStyle; getTvLeft and getTvRight read it to pick which row's
     * button to return.
     */
    private int style;
    /**
     * Written by show(int, String) and read on every click; it keeps its last value between shows
     * and starts at 0.
     */
    private int targetId;

    protected SimpleDialog(Context context) {
        super(context);
        this.context = context;
        // Starts in STYLE_SIMPLE, which matches the visibility buildLayout sets up: the normal row
        // shown and the sub row gone.
        style = STYLE_SIMPLE;
        // buildLayout must run before initContentView because it assigns every view field the
        // setters use later.
        initContentView(buildLayout());
    }

    private LinearLayout buildLayout() {
        // Both sizes go through dip2px, so at density 2.0 margin is 20 px and padding is 26 px.
        final int margin = dip2px(context, 10);
        final int padding = dip2px(context, 13);

        GradientDrawable gd = new GradientDrawable();
        // Corner radius and stroke width are passed as raw pixel numbers, not converted from dp.
        gd.setCornerRadius(10);
        gd.setColor(Color.WHITE);
        gd.setStroke(1, Color.parseColor("#dddddd"));

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackground(gd);
        HolderUtil.setLayoutParams(
                mainLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
        HolderUtil.setMargin(mainLayout, margin, margin, margin, margin);

        // title layout
        titleLayout = new LinearLayout(context);
        // Hidden until setTitle receives a non-empty string.
        titleLayout.setVisibility(View.GONE);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        HolderUtil.setLayoutParams(
                titleLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

        // title
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextColor(Color.parseColor("#0094FE"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleLayout.addView(titleView);

        // content
        contentView = new TextView(context);
        contentView.setGravity(Gravity.CENTER);
        contentView.setPadding(padding, padding, padding, padding);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        /*<=== button_normal */
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.VERTICAL);
        HolderUtil.setLayoutParams(
                buttonRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        HolderUtil.setLayoutParams(
                linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

        // left
        leftButton = new TextView(context);
        leftButton.setFocusable(true);
        leftButton.setClickable(true);
        leftButton.setPadding(0, margin, 0, margin);
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setTextColor(Color.parseColor("#0094FE"));
        HolderUtil.setLayoutParams(
                leftButton, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0);

        // right
        rightButton = new TextView(context);
        rightButton.setFocusable(true);
        rightButton.setClickable(true);
        rightButton.setPadding(0, margin, 0, margin);
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setTextColor(Color.parseColor("#0094FE"));
        HolderUtil.setLayoutParams(
                rightButton, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0);

        linearLayout.addView(leftButton);
        linearLayout.addView(rightButton);
        buttonRow.addView(linearLayout);
        /*===> button_normal end */

        /*<=== sub_button */
        subButtonRow = new LinearLayout(context);
        subButtonRow.setOrientation(LinearLayout.HORIZONTAL);
        // Hidden by default; setStyle with STYLE_RIGHT or STYLE_SINGLE shows it and hides
        // buttonRow in its place.
        subButtonRow.setVisibility(View.GONE);
        HolderUtil.setLayoutParams(
                subButtonRow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, Gravity.END);
        // These margins are passed as 10 directly, not through dip2px like margin above.
        HolderUtil.setMargin(subButtonRow, 10, 10, 10, 10);

        // left
        leftSubButton = new TextView(context);
        leftSubButton.setFocusable(true);
        leftSubButton.setClickable(true);
        leftSubButton.setPadding(margin, margin, margin, margin);
        leftSubButton.setTextColor(Color.parseColor("#0094FE"));
        HolderUtil.setLayoutParams(leftSubButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

        // right
        rightSubButton = new TextView(context);
        rightSubButton.setFocusable(true);
        rightSubButton.setClickable(true);
        rightSubButton.setPadding(margin, margin, margin, margin);
        rightSubButton.setTextColor(Color.parseColor("#0094FE"));
        HolderUtil.setLayoutParams(rightSubButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);

        subButtonRow.addView(leftSubButton);
        subButtonRow.addView(rightSubButton);
        /*===> sub_button end */

        mainLayout.addView(titleLayout);
        mainLayout.addView(contentView);
        mainLayout.addView(buttonRow);
        mainLayout.addView(subButtonRow);

        // All four buttons share this dialog as their click listener, and onClick tells them apart
        // by reference.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        leftSubButton.setOnClickListener(this);
        rightSubButton.setOnClickListener(this);

        // Focus changes enlarge and bold the focused button; see onFocusChange.
        leftButton.setOnFocusChangeListener(this);
        rightButton.setOnFocusChangeListener(this);
        leftSubButton.setOnFocusChangeListener(this);
        rightSubButton.setOnFocusChangeListener(this);
        return mainLayout;
    }

    /**
     * 创建Dialog的默认布局与放置的内容
     *
     * @param context
     * @return
     */
    public static SimpleDialog build(Context context) {
        // Public factory, since the constructor is protected; the new dialog starts in
        // STYLE_SIMPLE with its view already attached.
        return new SimpleDialog(context);
    }

    /**
     * 自动关闭Dialog
     *
     * @param second delay in milliseconds
     * @return
     */
    public SimpleDialog autoCancel(long second) {
        // The delay is in milliseconds and is posted on contentView. Each call posts another timer
        // and none is removed. ViewDialog.cancel does nothing if the dialog is already closed when
        // a timer fires.
        if (null != contentView) {
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            }, second);
        }
        return this;
    }

    /**
     * 如果想要改变左边按钮当前状态可以使用此方法
     *
     * @return
     */
    public TextView getTvLeft() {
        // STYLE_SIMPLE gives the normal row's button and both compact styles give the sub row's
        // button, even in STYLE_SINGLE, where setStyle hides it. Any other stored value, such as
        // 0, falls through to the final return.
        switch (style) {
            case STYLE_SIMPLE:
                return leftButton;
            case STYLE_RIGHT:
            case STYLE_SINGLE:
                return leftSubButton;
        }
        return leftButton;
    }

    /**
     * 如果想要改变右边按钮当前状态可以使用此方法
     *
     * @return
     */
    public TextView getTvRight() {
        // Mirrors getTvLeft for the right side; a style outside the three constants reaches the
        // final return.
        switch (style) {
            case STYLE_SIMPLE:
                return rightButton;
            case STYLE_RIGHT:
            case STYLE_SINGLE:
                return rightSubButton;
        }
        return rightButton;
    }

    @Override
    public void onClick(View v) {
        // Either left button gives the same callbacks, so callers never need to know which row was
        // visible.
        if (v == leftButton || v == leftSubButton) {
            if (null != dialogListener) dialogListener.onLeftBtn();
            if (null != targetListener) targetListener.onLeftBtn(targetId);
        } else if (v == rightButton || v == rightSubButton) {
            if (null != dialogListener) dialogListener.onRightBtn();
            if (null != targetListener) targetListener.onRightBtn(targetId);
        }
        // Every click closes the dialog after the listeners run, whether or not any listener is
        // set.
        this.cancel();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The cast holds because only the four TextView buttons register this listener.
        // getTextSize is in pixels, so the new size is set in COMPLEX_UNIT_PX: a 42 px label grows
        // to 52 px on focus and returns to 42 px on loss, as long as gain and loss alternate.
        TextView tv = (TextView) v;
        float textSize = tv.getTextSize();
        if (hasFocus) {
            tv.getPaint().setFakeBoldText(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 10);
        } else {
            tv.getPaint().setFakeBoldText(false);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 10);
        }
    }

    /**
     * Set the default color style for the whole Dialog.
     *
     * @param color
     * @return
     */
    public SimpleDialog setColorStyle(@ColorInt int color) {
        // contentView keeps its own color; only the title and all four buttons change.
        titleView.setTextColor(color);
        leftButton.setTextColor(color);
        rightButton.setTextColor(color);
        leftSubButton.setTextColor(color);
        rightSubButton.setTextColor(color);
        return this;
    }

    /**
     * Set the prompt text.
     *
     * @param content
     * @return
     */
    public SimpleDialog setContent(CharSequence content) {
        contentView.setText(content);
        return this;
    }

    /**
     * Set the position of the content text.
     *
     * @param gravity
     * @return
     */
    public SimpleDialog setContentGravity(int gravity) {
        contentView.setGravity(gravity);
        return this;
    }

    /**
     * Set the background of the left button.
     *
     * @param background
     * @return
     */
    public SimpleDialog setLeftBackground(Drawable background) {
        // The same Drawable instance is set on both left buttons.
        leftButton.setBackground(background);
        leftSubButton.setBackground(background);
        return this;
    }

    /**
     * Set the text color of the left button.
     *
     * @param color
     * @return
     */
    public SimpleDialog setLeftColor(@ColorInt int color) {
        leftButton.setTextColor(color);
        leftSubButton.setTextColor(color);
        return this;
    }

    /**
     * 设置左侧文字颜色
     */
    public SimpleDialog setLeftColor(ColorStateList colors) {
        leftButton.setTextColor(colors);
        leftSubButton.setTextColor(colors);
        return this;
    }

    /**
     * Set the button Click listener.
     *
     * @param listener
     */
    public void setOnDialogButtonListener(OnDialogButtonListener listener) {
        // Replaces any earlier listener; with null, clicks still close the dialog but make no
        // plain callback.
        dialogListener = listener;
    }

    /**
     * Set the button Click listener with ids.
     * The id is set by {@link #show(int, String)}.
     *
     * @param listener
     */
    public void setOnTargetDialogButtonListener(OnTargetDialogButtonListener listener) {
        targetListener = listener;
    }

    /**
     * Set the background of the right button.
     *
     * @param background
     * @return
     */
    public SimpleDialog setRightBackground(Drawable background) {
        rightButton.setBackground(background);
        rightSubButton.setBackground(background);
        return this;
    }

    /**
     * Set the text color of the right button.
     *
     * @param color
     * @return
     */
    public SimpleDialog setRightColor(@ColorInt int color) {
        rightButton.setTextColor(color);
        rightSubButton.setTextColor(color);
        return this;
    }

    /**
     * 设置右侧文字颜色
     */
    public SimpleDialog setRightColor(ColorStateList colors) {
        rightButton.setTextColor(colors);
        rightSubButton.setTextColor(colors);
        return this;
    }

    /**
     * Set the Dialog style. just for show button
     *
     * @param style
     * @return
     */
    public SimpleDialog setStyle(int style) {
        // The value is stored before the switch so getTvLeft and getTvRight follow it. A value of
        // 0 shows the normal row like STYLE_SIMPLE but is stored as 0. Any unknown value changes
        // nothing on screen.
        this.style = style;
        switch (style) {
            case 0:
            case STYLE_SIMPLE:
                buttonRow.setVisibility(View.VISIBLE);
                subButtonRow.setVisibility(View.GONE);
                break;
            case STYLE_RIGHT:
                buttonRow.setVisibility(View.GONE);
                // STYLE_RIGHT must show leftSubButton again because an earlier STYLE_SINGLE may
                // have hidden it.
                leftSubButton.setVisibility(View.VISIBLE);
                subButtonRow.setVisibility(View.VISIBLE);
                break;
            case STYLE_SINGLE:
                buttonRow.setVisibility(View.GONE);
                leftSubButton.setVisibility(View.GONE);
                subButtonRow.setVisibility(View.VISIBLE);
                break;
        }
        return this;
    }

    /**
     * Set the button text.
     *
     * @param left
     * @param right
     * @return
     */
    public SimpleDialog setText(CharSequence left, CharSequence right) {
        // Both rows get the same labels so they hold through a later setStyle switch.
        leftButton.setText(left);
        rightButton.setText(right);
        leftSubButton.setText(left);
        rightSubButton.setText(right);
        return this;
    }

    /**
     * Set the title of Dialog.
     *
     * @param title
     * @return
     */
    public SimpleDialog setTitle(String title) {
        // Null and empty strings both hide the title area and leave the previous title text in
        // place.
        if (TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            // This sets titleView's text while the visibility change applies to titleLayout.
            titleView.setText(title);
        }
        return this;
    }

    /**
     * Set the text color of the title.
     *
     * @param color
     * @return
     */
    public SimpleDialog setTitleColor(@ColorInt int color) {
        titleView.setTextColor(color);
        return this;
    }

    /**
     * Set the position of the title text.
     *
     * @param gravity
     * @return
     */
    public SimpleDialog setTitleGravity(int gravity) {
        titleView.setGravity(gravity);
        return this;
    }

    /**
     * Show Dialog with ids.
     * The id is passed to {@link OnTargetDialogButtonListener} when a button is clicked.
     *
     * @param targetId any number
     * @param content
     */
    public void show(int targetId, String content) {
        // targetId is updated even when the dialog is already showing. In that case the message
        // update and the show call are skipped, so the visible text stays the old one.
        this.targetId = targetId;
        if (!isShowing()) {
            contentView.setText(content);
            // ViewDialog.show applies its height clamp before displaying.
            super.show();
        }
    }

    /**
     * 监听左右按钮点击事件，当然也可使用 {@link #getTvLeft()} 方法获取左按钮添加监听事件
     */
    public interface OnDialogButtonListener {
        /**
         * Called from onClick after a click on either left button, just before the dialog is
         * cancelled.
         */
        void onLeftBtn();

        void onRightBtn();
    }

    /**
     * 设置左右按钮监听事件并可为点击的按钮设置id
     *
     */
    public interface OnTargetDialogButtonListener {
        /**
         * Receives the targetId last passed to show(int, String), or 0 if that was never called.
         */
        void onLeftBtn(int targetId);

        void onRightBtn(int targetId);
    }
}
