/*
 * Builds a tab strip of radio-button titles above a view pager, with one fragment per title and an
 * optional sliding bar under the selected title. Callers chain addPager for each page, which
 * creates the title and the fragment, then the styling setters, then complete, which attaches the
 * adapter and selects the first page. Selection flows both ways: checking a title moves the pager,
 * and a page change checks the matching title. Both paths slide the indicator to
 * slotWidth*position + margin/2. The fragments list and the title group's children must stay in
 * step by position.
 */
package com.miretix.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miretix.library.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 整合标题导航，ViewPager
 * Title navigation、ViewPager Integration
 */
public class TitleViewPager extends LinearLayout {

    /**
     * Set by every addPager call, so the last caller decides which manager the adapter uses.
     */
    private FragmentActivity hostActivity;
    private FragmentManager fragmentManager;
    private Context context;

    private PagerAdapter2 pagerAdapter;
    private ViewPager viewPager;
    private View indicator;
    private RadioGroup navigationGroup;

    /**
     * Fragment created by the most recent addPager; setParam and setParams write its arguments.
     */
    private Fragment currentFragment;
    /**
     * The fragment at index i belongs to the title at child index i of navigationGroup.
     */
    private ArrayList fragments = new ArrayList();

    /**
     * One title's slot width in px, computed by setIndicator once the indicator is laid out. It
     * stays 0 until then, so earlier indicator moves only go to margin/2.
     */
    private int indicatorWidth = 0;
    private int indicatorMargin;


    /**
     * 将需要的参数传进Fragment
     * Pass the required parameters to the Fragment
     * @param param
     * @param object
     */
    public void setParam(String param, Object object) {

        // The value's class is matched by simple name. Byte, Character and Short values are
        // widened and stored with putLong, and any other type is left out of the bundle. Each call
        // builds a new bundle, so only the last call's key remains on the fragment.
        Bundle bundle = new Bundle();
        String objClass = object.getClass().getSimpleName();

        if ("String".equals(objClass)) {
            bundle.putString(param, (String) object);
        } else if ("Integer".equals(objClass)) {
            bundle.putInt(param, (Integer) object);
        } else if ("Boolean".equals(objClass)) {
            bundle.putBoolean(param, (Boolean) object);
        } else if ("Float".equals(objClass)) {
            bundle.putFloat(param, (Float) object);
        } else if ("Long".equals(objClass)) {
            bundle.putLong(param, (Long) object);
        } else if ("Byte".equals(objClass)) {
            bundle.putLong(param, (Byte) object);
        } else if ("Character".equals(objClass)) {
            bundle.putLong(param, (Character) object);
        } else if ("Short".equals(objClass)) {
            bundle.putLong(param, (Short) object);
        }
        currentFragment.setArguments(bundle);
    }

    /**
     * Uses the same type mapping as setParam for every entry; a null value throws on getClass.
     */
    public void setParams(Map<String, Object> params) {

        Bundle bundle = new Bundle();
        for (String key : params.keySet()) {

            Object object = params.get(key);
            String objClass = object.getClass().getSimpleName();

            if ("String".equals(objClass)) {
                bundle.putString(key, (String) object);
            } else if ("Integer".equals(objClass)) {
                bundle.putInt(key, (Integer) object);
            } else if ("Boolean".equals(objClass)) {
                bundle.putBoolean(key, (Boolean) object);
            } else if ("Float".equals(objClass)) {
                bundle.putFloat(key, (Float) object);
            } else if ("Long".equals(objClass)) {
                bundle.putLong(key, (Long) object);
            } else if ("Byte".equals(objClass)) {
                bundle.putLong(key, (Byte) object);
            } else if ("Character".equals(objClass)) {
                bundle.putLong(key, (Character) object);
            } else if ("Short".equals(objClass)) {
                bundle.putLong(key, (Short) object);
            }
        }
        // Replaces the arguments of the latest fragment only, so call this right after the
        // matching addPager.
        currentFragment.setArguments(bundle);
    }

    /**
     * 设置添加
     *
     * @param object
     * @param title
     * @param clazz
     * @return
     */
    public TitleViewPager addPager(Object object, String title, Class<?> clazz) {

        // object must be a FragmentActivity or a Fragment, and anything else fails the cast. For a
        // Fragment host, its child manager is used, so the pages nest inside that fragment.
        if ((object instanceof FragmentActivity)) {
            hostActivity = (FragmentActivity) object;   //宿主
            fragmentManager = hostActivity.getSupportFragmentManager(); //fragmentManager
        }
        else {
            hostActivity = ((Fragment) object).getActivity();
            fragmentManager = ((Fragment) object).getChildFragmentManager();
        }

        RadioButton radioButton = new RadioButton(hostActivity);
        // Removing the button drawable leaves only the text and background; the fixed vertical
        // padding is 20 px.
        radioButton.setButtonDrawable(null);
        radioButton.setPadding(0, 20, 0, 20);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setText(title);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

        navigationGroup.addView(radioButton, layoutParams);

        // clazz needs an accessible no-argument constructor. On failure the title is removed again
        // and an IllegalArgumentException is thrown.
        try {
            currentFragment = ((Fragment) clazz.newInstance());
            fragments.add(currentFragment);
        } catch (InstantiationException | IllegalAccessException e) {
            navigationGroup.removeView(radioButton);
            throw new IllegalArgumentException(e);
        }

        return this;
    }

    /**
     * 完成添加
     */
    public void complete() {

        // Call once, after every addPager. At least one page must exist, because the first title
        // is clicked below, which runs the group listener and moves to page 0.
        pagerAdapter = new PagerAdapter2(fragmentManager);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(new PageChangeListener());    //页面切换监听

        //通过导航标题，默认为0
        navigationGroup.getChildAt(0).performClick();

        //将所有标题的布局参数设置为弹性
        for (int i = 0; i < navigationGroup.getChildCount(); i++) {

            // Gives every title equal weight, so the strip splits the width evenly and matches the
            // width/count slots used by setIndicator.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            ((RadioButton) navigationGroup.getChildAt(i)).setLayoutParams(layoutParams);
        }
    }


    public TitleViewPager(Context context) {
        super(context);
        init(context);
    }

    public TitleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    /**
     * 获取导航标题
     *
     * @param pagerNum
     * @return
     */
    public RadioButton getNavTitleView(int pagerNum) {
        // pagerNum is the title's index in addPager order; an index out of range returns null.
        return (RadioButton) navigationGroup.getChildAt(pagerNum);
    }

    /**
     * 设置标题下的指示器
     * @param color
     * @return
     */
    public TitleViewPager setIndicator(int color, final int margin){

        // The margin is kept so later position changes can offset the bar by margin/2, which
        // centres it in its slot.
        this.indicatorMargin = margin;
        indicator.setVisibility(View.VISIBLE);
        indicator.setBackgroundColor(color);

        // The count is read now, so add every page before calling; with zero titles the posted
        // task would divide by zero.
        final int count = navigationGroup.getChildCount();
        // Posted so the indicator has been laid out and getWidth returns the full strip width.
        // Example: width 900, 3 titles and margin 60 give 300 px slots and a 240 px bar, 8 px
        // high, starting at 30. Page 2 then moves it to 300*2+30 = 630.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicator.getLayoutParams();
                indicatorWidth = indicator.getWidth()/count;
                params.width = indicatorWidth - margin;
                params.height = 8;
                indicator.setLayoutParams(params);
                indicator.setTranslationX(margin/2);
            }
        });

        return this;
    }

    /**
     * RadioButton选中背景设置
     *
     * @param radioButtonNormalBg
     * @param radioButtonPressedBg
     * @param radioButtonNormalBgOfFirst
     * @param radioButtonPressedBgOfFirst
     * @param radioButtonNormalBgOfLast
     * @param radioButtonPressedBgOfLast
     * @return
     */
    public TitleViewPager setNavBg(
            int radioButtonNormalBg, int radioButtonPressedBg,
            int radioButtonNormalBgOfFirst, int radioButtonPressedBgOfFirst,
            int radioButtonNormalBgOfLast, int radioButtonPressedBgOfLast) {

        // -1 means no resource was given; it falls back to the transparent colour resource.
        if (radioButtonNormalBg == -1) {
            radioButtonNormalBg = android.R.color.transparent;
        }

        if (radioButtonPressedBg == -1) {
            radioButtonPressedBg = android.R.color.transparent;
        }
        // Resolved ids for the end titles, used only when at least one value of their pair was
        // given.
        int normalBgOfFirst = radioButtonNormalBgOfFirst != -1 ? radioButtonNormalBgOfFirst : android.R.color.transparent;
        int pressedBgOfFirst = radioButtonPressedBgOfFirst != -1 ? radioButtonPressedBgOfFirst : android.R.color.transparent;
        int normalBgOfLast = radioButtonNormalBgOfLast != -1 ? radioButtonNormalBgOfLast : android.R.color.transparent;
        int pressedBgOfLast = radioButtonPressedBgOfLast != -1 ? radioButtonPressedBgOfLast : android.R.color.transparent;


        // Styles only titles that already exist, so call this after the pages are added.
        for (int i = 0; i < navigationGroup.getChildCount(); i++) {

            if (i == 0) { //头标题背景设置

                // If neither first-title value was given, the branch falls through and the first
                // title gets the general pair below. The last title behaves the same way.
                if (radioButtonNormalBgOfFirst != -1 || radioButtonPressedBgOfFirst != -1) {
                    RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
                    StateListDrawable drawable = new StateListDrawable();
                    // The checked state is added before the empty state set because a
                    // StateListDrawable uses the first matching entry, and the empty set matches
                    // every state.
                    drawable.addState(new int[]{android.R.attr.state_checked}, ContextCompat.getDrawable(context, pressedBgOfFirst));
                    drawable.addState(new int[]{}, ContextCompat.getDrawable(context, normalBgOfFirst));
                    radioButton.setBackground(drawable);
                    continue;
                }


            } else if (i == navigationGroup.getChildCount() - 1) { //尾标题背景设置
                if (radioButtonNormalBgOfLast != -1 || radioButtonPressedBgOfLast != -1) {
                    RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
                    StateListDrawable drawable = new StateListDrawable();
                    drawable.addState(new int[]{android.R.attr.state_checked}, ContextCompat.getDrawable(context, pressedBgOfLast));
                    drawable.addState(new int[]{}, ContextCompat.getDrawable(context, normalBgOfLast));
                    radioButton.setBackground(drawable);
                    continue;
                }
            }


            //其余标题背景设置
            RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_checked}, ContextCompat.getDrawable(context, radioButtonPressedBg));
            drawable.addState(new int[]{}, ContextCompat.getDrawable(context, radioButtonNormalBg));
            radioButton.setBackground(drawable);

        }
        return this;
    }

    /**
     * RadioButton选中标题设置
     *
     * @param radioButtonNormalTextColor
     * @param radioButtonPressedTextColor
     */
    public TitleViewPager setNavTitle(int radioButtonNormalTextColor, int radioButtonPressedTextColor, boolean isDefualttype) {

        // -1 picks the library's default gray for unselected titles and sky blue for the selected
        // one.
        if (radioButtonNormalTextColor == -1) {
            radioButtonNormalTextColor = R.color.text_def_gray;
        }

        if (radioButtonPressedTextColor == -1) {
            radioButtonPressedTextColor = R.color.sky_blue;
        }

        for (int i = 0; i < navigationGroup.getChildCount(); i++) {

            RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
            // Order matches states below: checked first, then the catch-all empty state.
            int[] colors = {
                    ContextCompat.getColor(context, radioButtonPressedTextColor),
                    ContextCompat.getColor(context, radioButtonNormalTextColor)
            }; //需要设置的颜色
            int[][] states = new int[2][];
            states[0] = new int[]{android.R.attr.state_checked};
            states[1] = new int[]{};
            ColorStateList colorList = new ColorStateList(states, colors);
            radioButton.setTextColor(colorList);
            // isDefualttype only adds bold; false leaves the current typeface as it is.
            if (isDefualttype) {
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }

        return this;
    }

    /**
     * RadioButton标题分布
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public TitleViewPager setNavTitlePadding(int left, int top, int right, int bottom) {

        for (int i = 0; i < navigationGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
            // Replaces the 20 px vertical padding set in addPager.
            radioButton.setPadding(left, top, right, bottom);
        }

        return this;
    }

    /**
     * RadioButton标题大小
     *
     * @param size
     * @return
     */
    public TitleViewPager setNavTitleSize(int size) {

        for (int i = 0; i < navigationGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) navigationGroup.getChildAt(i);
            // setTextSize takes this value in scaled pixels.
            radioButton.setTextSize(size);
        }
        return this;
    }

    /**
     * 整个标题导航背景
     *
     * @param resId
     * @return
     */
    public TitleViewPager setNavigateBg(int resId) {

        navigationGroup.setBackgroundResource(resId);
        return this;
    }

    /**
     * 标题分割线
     *
     * @param divideDrable
     * @return
     */
    public TitleViewPager setNavigateDivide(int divideDrable) {

        navigationGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Reads hostActivity, so at least one addPager must come first. The divider is drawn only
        // between titles.
        navigationGroup.setDividerDrawable(ContextCompat.getDrawable(hostActivity.getBaseContext(), divideDrable));
        return this;
    }

    /**
     * 整个标题导航边距设置
     *
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public TitleViewPager setNavigateMargin(int left, int top, int right, int bottom) {

        // Assumes the group's layout params support margins, as given by the inflated layout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) navigationGroup.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.rightMargin = right;
        layoutParams.bottomMargin = bottom;

        navigationGroup.setLayoutParams(layoutParams);
        return this;
    }

    private void init(Context context) {

        this.context = context;
        // Inflates the title group, pager and indicator into this layout; every other method
        // depends on these three views.
        inflate(context, R.layout.title_view_pager, this);
        navigationGroup = findViewById(R.id.rg_navigation_title);
        viewPager = findViewById(R.id.view_pager);
        indicator = findViewById(R.id.v_indicator);

        /*
         * 监听标题点击
         *
         * scroll title
         */
        navigationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Maps the checked id back to its child index; if no child carries that id, the
                // position stays 0.
                int checkPosition = 0;
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    if (radioGroup.getChildAt(j).getId() == i) {
                        checkPosition = j;
                        break;
                    }
                }
                // true makes the page change animate.
                viewPager.setCurrentItem(checkPosition,true);

                //									    title宽度   Margin	          位移（px）
                ObjectAnimator.ofFloat(indicator, "translationX", indicatorWidth*checkPosition+indicatorMargin/2).start();
            }
        });
    }

    /**
     * 页面切换监听，同时影响标题的切换
     *
     * Listen for page switching, and title switching
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }

        @Override
        public void onPageScrollStateChanged(int arg0) { }

        /**
         * A page change checks the matching title so the strip follows the pager, and moves the
         * indicator with the same formula as a title click.
         */
        @Override
        public void onPageSelected(int pageNo) {

            ((RadioButton) navigationGroup.getChildAt(pageNo)).setChecked(true);
            //									    title宽度   Margin	          位移（px）
            ObjectAnimator.ofFloat(indicator, "translationX", indicatorWidth*pageNo+indicatorMargin/2).start();
        }

    }

    /**
     * Hands out the prebuilt fragments by position rather than creating them in getItem.
     */
    private class PagerAdapter2 extends FragmentStatePagerAdapter {

        public PagerAdapter2(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // position indexes the fragments list, which follows title order.
            return (Fragment) fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
