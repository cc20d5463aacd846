/*
 * Helpers for Android views that work on a view, its container or its window: they collect child
 * views (optionally filtered by a substring of the resource name), turn input on or off, show and
 * hide the soft keyboard, hit-test touches and resize views. Every resize helper posts a Runnable
 * to the view, so it runs later on the UI thread and reads measured or laid-out sizes at that
 * point rather than at call time. showKeyBoard and hideKeyBoard toggle the view's focusability in
 * opposite directions, so a view hidden with hideKeyBoard stays unfocusable until showKeyBoard
 * runs. Sizes and key events reach callers through the nested callback interfaces.
 */
package com.miretix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

/**
 * 视图容器工具类
 */
public class HolderUtil {

    /**
     * 保存所有直接子视图，key不为空时只保存资源名包含key的视图
     */
    private static ArrayList collectChildViews(ViewGroup viewGroup, ArrayList viewList, String key) {
        // Matches are gathered in a local list and appended to viewList only after the loop, so
        // entries the caller already put in viewList stay first and the new views follow them.
        ArrayList<View> childViewAll = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (key != null) {
                int id = v.getId();
                // -1 is View.NO_ID. When key is set, views without an id are skipped because they
                // have no resource name to test. With a null key every direct child is kept,
                // containers included.
                if (id != -1) {
                    // getResourceName returns the full "package:type/entry" form, so key is
                    // matched anywhere in that string, e.g. key "btn" matches an id named
                    // "btn_ok".
                    String childViewName = viewGroup.getContext().getResources().getResourceName(v.getId());
                    if (childViewName.contains(key)) {
                        childViewAll.add(v);
                    }
                }
            } else {
                childViewAll.add(v);
            }
        }
        viewList.addAll(childViewAll);
        childViewAll.clear();
        return viewList;
    }

    /**
     * 递归保存所有非容器子视图，key不为空时只保存资源名包含key的视图
     */
    private static ArrayList collectSubViews(ViewGroup viewGroup, ArrayList viewList, String key) {
        // Only leaf views are collected here; containers are searched but never added themselves.
        ArrayList<View> childViewAll = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                // Recursion goes through the public getSubView overload, which calls back into
                // this method with the same viewList and key. Nested leaves are appended straight
                // to viewList, while this level's leaves wait in childViewAll. As a result a
                // nested container's leaves land before its own siblings: for children [A, G(B)]
                // the list ends as [B, A].
                getSubView((ViewGroup) v, viewList, key);
            } else {
                if (key != null) {
                    int id = v.getId();
                    if (id != -1) {
                        String childViewName = viewGroup.getContext().getResources().getResourceName(v.getId());
                        if (childViewName.contains(key)) {
                            childViewAll.add(v);
                        }
                    }
                } else {
                    childViewAll.add(v);
                }
            }
        }
        viewList.addAll(childViewAll);
        childViewAll.clear();
        return viewList;
    }

    /**
     * 取消监听点击事件、输入按键事件
     */
    public static void cancelViewInputListener(View mView) {
        // Undoes setViewInputListener by removing both listeners, so a click no longer opens the
        // keyboard.
        mView.setOnClickListener(null);
        mView.setOnKeyListener(null);
    }

    /**
     * 禁用子控件控制事件
     */
    public static void disableSubControls(ViewGroup viewGroup) {
        // Recurses through nested containers and disables only leaf views; the containers
        // themselves keep their enabled and clickable state.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) disableSubControls((ViewGroup) v);
            else {
                v.setEnabled(false);
                v.setClickable(false);
            }
        }
    }

    /**
     * The global-layout listener registered on the decor view is never removed here. listener is
     * therefore called on every layout pass of the window for as long as the view tree lives, not
     * just once.
     */
    public static void getKeyBoardHeight(final Activity activity, final OnKeyBoardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The reported value is the root height minus the bottom of the visible frame,
                // e.g. a 1920-pixel root whose visible frame ends at 1200 reports 720. It is sent
                // on every pass, even when unchanged and when no keyboard is showing.
                Rect rect = new Rect();
                //获取root在窗体的可视区域
                decorView.getWindowVisibleDisplayFrame(rect);
                //获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
                int rootInvisibleHeight = decorView.getRootView().getHeight() - rect.bottom;
                listener.onKeyBoardHeight(rootInvisibleHeight);
            }
        });
    }

    public static ViewGroup getRootLayout(Activity activity){
       // android.R.id.content is the frame that holds the layout passed to setContentView. Its
       // first child is that layout, and the cast requires it to be a ViewGroup.
       return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * 获得根布局所有子视图
     */
    public static ArrayList<View> getRootLayoutView(ViewGroup rootLayout, ArrayList<View> viewList) {
        // Collects only direct children, unfiltered; descendants inside nested containers are not
        // included.
        return collectChildViews(rootLayout, viewList, null);
    }

    /**
     * 获得容器的所有子视图
     */
    public static ArrayList<View> getSubView(ViewGroup viewGroup, ArrayList<View> viewList) {
        return collectSubViews(viewGroup, viewList, null);
    }

    /**
     * 获取View的宽和高，通过回调返回:
     * 1.测量宽度
     * 2.测量高度
     */
    public static void getWidthAndHeight(final View mView, final HolderCallback callback) {
        // Posting defers the read to a later message on the UI thread, so a layout pass already
        // queued for a newly added view can run first. A view that has not been measured reports 0
        // for both sizes.
        mView.post(new Runnable() {
            @Override
            public void run() {
                int width = mView.getMeasuredWidth();
                int height = mView.getMeasuredHeight();
                callback.onHolderCallback(width, height);
            }
        });
    }

    /**
     * 隐藏输入框键盘
     *
     * @param context 应用上下文
     * @param mView   视图
     */
    public static void hideKeyBoard(Context context, View mView) {
        // Focusability is switched off before focus is cleared, so the view cannot take focus
        // straight back in touch mode. HIDE_NOT_ALWAYS leaves a keyboard the user opened
        // explicitly on screen. The window token comes from the view, so the view must be attached
        // to a window.
        mView.setFocusableInTouchMode(false);
        mView.setFocusable(false);
        mView.clearFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(mView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 判断点击是否在视图区域之外(右侧额外扩展500像素)
     */
    public static boolean isClickOutsideArea(View mView, MotionEvent event) {
        if (mView != null) {
            int[] location = {0, 0};
            //获取视图的位置坐标值，location[0]、location[1]分别对应x、y
            mView.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            // The hit box is widened by 500 pixels on the right only, e.g. a view at left 100 with
            // measured width 200 gets right 800. Top, bottom and left stay at the view's own
            // edges.
            int right = left + mView.getMeasuredWidth() + 500;
            // The comparisons below are strict, so a point lying exactly on any edge counts as
            // outside.
            int bottom = top + mView.getMeasuredHeight();
            //判断是否不在视图区域内
            return !(event.getX() > left) || !(event.getX() < right)
                    || !(event.getY() > top) || !(event.getY() < bottom);
        } else {
            // A null view is reported as not outside, so callers that act on outside clicks do
            // nothing.
            return false;
        }
    }

    /**
     * 判断触控坐标是否在指定View内
     */
    public static boolean isTouchInView(View mView, MotionEvent ev, int pointerIndex) {
        // pointerIndex picks one finger of a multi-touch event and must be a valid index for ev.
        // Coordinates are truncated to int, and the bounds test is inclusive, so points on an edge
        // count as inside.
        int x = (int) ev.getX(pointerIndex);
        int y = (int) ev.getY(pointerIndex);
        if (mView == null) return false;
        int[] location = new int[2];
        mView.getLocationInWindow(location);//获取在窗口中的坐标
        int viewX = location[0];
        int viewY = location[1];
        int rightX = viewX + mView.getMeasuredWidth();
        int bottomY = viewY + mView.getMeasuredHeight();
        return x >= viewX && x <= rightX && y >= viewY && y <= bottomY;
    }

    /**
     * 按照屏幕尺寸的比例适应宽或高
     *
     * @param context     应用上下文
     * @param mView       视图
     * @param percent     屏幕尺寸的除数
     * @param sizeByWidth true按宽度适应，false按高度适应
     */
    public static void percent(Context context, View mView, float percent, boolean sizeByWidth) {
        // A null container makes applyPercent size the view against the screen's DisplayMetrics
        // instead of a parent.
        applyPercent(context, null, mView, percent, sizeByWidth);
    }

    public static void setHolderScale(final View view, final String wh) {
        final int numerator;
        final int denominator;
        // wh is parsed at once on the calling thread, so a string without "/" or with non-numeric
        // parts throws here, before anything is posted. Height is width × numerator ÷ denominator
        // in integer arithmetic, e.g. "9/16" on a 1080-wide view gives 9720 / 16 = 607.
        String[] sizes = wh.split("/");
        numerator = Integer.parseInt(sizes[0]);
        denominator = Integer.parseInt(sizes[1]);
        view.post(new Runnable() {
            @Override
            public void run() {
                int width = view.getMeasuredWidth();
                int height = width * numerator / denominator;
                // The cast requires the view's layout params to be a MarginLayoutParams type,
                // which depends on the parent. The measured width is written back as a fixed
                // width.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            }
        });
    }

    public static void setHolderSize(final View view, final int width, final int height) {
        view.post(new Runnable() {
            @Override
            public void run() {
                // Only width and height change; the existing params object keeps its margins and
                // any parent-specific fields.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            }
        });
    }

    public static void setHolderZoom(final View view, final float scale) {
        view.post(new Runnable() {
            @Override
            public void run() {
                int width = view.getMeasuredWidth();
                int height = view.getMeasuredHeight();
                // 201 × 1.5 = 301.5 gives 302 here, and 100 × 1.5 = 150.0 stays 150.
                width = (int) (width * scale + 0.5f);//0.5f:四舍五入取整
                height = (int) (height * scale + 0.5f);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                view.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * 按父容器类型设置布局参数
     *
     * @param view      视图
     * @param width     宽度
     * @param height    高度
     * @param setWeight 权重，0表示不设置
     * @param gravity   对齐方式，0表示不设置
     */
    public static void setLayoutParams(final View view, final int width, final int height, final int setWeight, final int gravity) {
        // The params class is chosen from the parent's class when the runnable runs. Each branch
        // builds a fresh params object, so margins, RelativeLayout rules and ConstraintLayout
        // constraints already on the view are dropped. Subclasses such as ScrollView match the
        // FrameLayout branch, and a view with no parent is left unchanged.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() instanceof LinearLayout) {
                    LinearLayout.LayoutParams layoutParams;
                    // setWeight is an int that LinearLayout takes as a float weight. 0 means no
                    // weight, and gravity 0 keeps the default gravity.
                    if (setWeight != 0) {
                        layoutParams = new LinearLayout.LayoutParams(width, height, setWeight);
                    } else {
                        layoutParams = new LinearLayout.LayoutParams(width, height);
                    }
                    if (gravity != 0) {
                        layoutParams.gravity = gravity;
                    }
                    view.setLayoutParams(layoutParams);
                } else if (view.getParent() instanceof FrameLayout) {
                    FrameLayout.LayoutParams layoutParams;
                    if (gravity != 0) {
                        layoutParams = new FrameLayout.LayoutParams(width, height, gravity);
                    } else {
                        layoutParams = new FrameLayout.LayoutParams(width, height);
                    }
                    view.setLayoutParams(layoutParams);
                } else if (view.getParent() instanceof RelativeLayout) {
                    // The RelativeLayout, ConstraintLayout and plain ViewGroup branches ignore
                    // setWeight and gravity.
                    RelativeLayout.LayoutParams layoutParams
                            = new RelativeLayout.LayoutParams(width, height);
                    view.setLayoutParams(layoutParams);
                } else if (view.getParent() instanceof ConstraintLayout) {
                    ConstraintLayout.LayoutParams layoutParams
                            = new ConstraintLayout.LayoutParams(width, height);
                    view.setLayoutParams(layoutParams);
                } else if (view.getParent() instanceof ViewGroup) {
                    ViewGroup.LayoutParams layoutParams
                            = new ViewGroup.LayoutParams(width, height);
                    view.setLayoutParams(layoutParams);
                }
            }
        });

    }

    public static void setMargin(final View view, final int left, final int top, final int right, final int bottom) {
        view.post(new Runnable() {
            @Override
            public void run() {
                // Only the four margins change; width and height stay as they were.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = left;
                layoutParams.topMargin = top;
                layoutParams.rightMargin = right;
                layoutParams.bottomMargin = bottom;
                view.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * 监听控件点击和键盘事件
     */
    public static void setViewInputListener(final Context context, View mView, final ViewInputCallback callback) {
        // Replaces any click and key listeners already on the view. A click makes the view
        // focusable, requests focus and asks for the soft keyboard.
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //软键盘
                showKeyBoard(context, view);
            }
        });

        mView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // The callback's return value decides whether the key event is consumed.
                return callback.onKey(view, i, keyEvent);
            }
        });
    }

    /**
     * 显示软键盘
     *
     * @param context 应用上下文
     * @param mView   视图
     */
    public static void showKeyBoard(Context context, View mView) {
        // Making the view focusable in touch mode first lets requestFocus succeed after
        // hideKeyBoard has switched focusability off. A flags value of 0 is a plain show request.
        mView.setFocusableInTouchMode(true);
        mView.setFocusable(true);
        mView.requestFocus();//获取焦点
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
                showSoftInput(mView, 0);
    }

    /**
     * 获得根布局所有子视图
     *
     * @param rootLayout 根布局
     * @param key        key一般包含在该视图的id中
     * @param viewList   视图队列
     * @return 视图队列
     */
    public static ArrayList<View> getRootLayoutView(ViewGroup rootLayout, ArrayList<View> viewList, String key) {
        // Keeps only direct children whose resource name contains key; a null key keeps all of
        // them.
        return collectChildViews(rootLayout, viewList, key);
    }

    /**
     * 获得容器的所有子视图(包括容器中的子容器)
     *
     * @param viewGroup  容器
     * @param viewList   视图队列
     * @param key        key一般包含在该视图的id中
     * @return 视图队列
     */
    public static ArrayList<View> getSubView(ViewGroup viewGroup, ArrayList<View> viewList, String key) {
        // Uses the same recursion as the unfiltered overload. key filters only leaf views, and
        // every nested container is searched whatever its own id.
        return collectSubViews(viewGroup, viewList, key);
    }

    /**
     * 按照父容器尺寸的比例适应宽或高
     *
     * @param pWidth      父容器
     * @param mView       视图
     * @param percent     父容器尺寸的除数
     * @param sizeByWidth true按宽度适应，false按高度适应
     */
    public static void percent(ViewGroup pWidth, View mView, float percent, boolean sizeByWidth) {
        // The container parameter is named pWidth, but both its width and height are read when the
        // runnable runs.
        applyPercent(null, pWidth, mView, percent, sizeByWidth);
    }

    /**
     * The view is scaled so that the chosen side equals the reference size divided by percent,
     * with the aspect ratio kept. The factor is viewSide / target, and both sides are divided by
     * it. E.g. screen width 1080, percent 2, view 270 × 135 with sizeByWidth: target 540, factor
     * 0.5, result 540 × 270.
     */
    private static void applyPercent(final Context context, final ViewGroup pWidth, final View mView, final float percent, final boolean sizeByWidth) {
        mView.post(new Runnable() {
            @Override
            public void run() {
                float mParentWidth = 0;
                float mParentHeight = 0;
                // With no container, the screen's DisplayMetrics give the reference size, which
                // needs a non-null context. With a container, its current laid-out size is used.
                if (pWidth == null) {
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    mParentWidth = displayMetrics.widthPixels;
                    mParentWidth = mParentWidth / percent;
                    mParentHeight = displayMetrics.heightPixels;
                    mParentHeight = mParentHeight / percent;
                } else {
                    mParentWidth = pWidth.getWidth();
                    mParentWidth = mParentWidth / percent;
                    mParentHeight = pWidth.getHeight();
                    mParentHeight = mParentHeight / percent;
                }
                // These are laid-out sizes read after posting. The scaled side must be nonzero for
                // the factor to yield a real size.
                float viewWidth = mView.getWidth();
                float viewHeight = mView.getHeight();
                ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
                if (sizeByWidth) {
                    float multiplePercent = viewWidth / mParentWidth;
                    layoutParams.width = (int) (viewWidth / multiplePercent + 0.5f);
                    layoutParams.height = (int) (viewHeight / multiplePercent + 0.5f);
                } else {
                    float multiplePercent = viewHeight / mParentHeight;
                    layoutParams.width = (int) (viewWidth / multiplePercent + 0.5f);
                    layoutParams.height = (int) (viewHeight / multiplePercent + 0.5f);
                }
                mView.setLayoutParams(layoutParams);
            }
        });
    }

    public interface HolderCallback {
        void onHolderCallback(int width, int height);
    }

    public interface OnKeyBoardListener {
        void onKeyBoardHeight(int keyBoardHeight);
    }

    public interface ViewInputCallback {
        boolean onKey(View v, int keyCode, KeyEvent event);
    }
}
