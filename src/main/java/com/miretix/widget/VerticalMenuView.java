/*
 * Floating menu anchored at the bottom end. A main button fans the added item buttons upward with
 * translate, scale, spin and fade animations, and folds them back on the next click. Items live in
 * a full-size inner container added first, so the main button that setMainMenu adds later is drawn
 * above them. One click listener serves every button: a main-button click toggles the state, and
 * an item click is reported with the item's index. animationIdle blocks main-button clicks until
 * an item animation ends.
 */
package com.miretix.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VerticalMenuView extends FrameLayout {

    private ImageView mainMenuView;
    private FrameLayout menuContainer;

    private Context context;
    private int collapsedIcon,expandedIcon;
    private OnMenuClickListener menuClickListener;
    /**
     * When true, the next main-button click expands. It is flipped after each accepted click, so
     * the first click expands.
     */
    private boolean expanded = true;
    private long animatorDuration = 500;
    private float mainMenuRotation = 360f;
    private boolean animationIdle = true;   //true 表示空闲  false 表示正在动画执行

    public interface OnMenuClickListener{
        void onClick(View view, int position);
    }

    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The main button is not inside menuContainer, so the loop below reports only item
            // clicks.
            if (view == mainMenuView){      //主菜单

                if (!animationIdle) return;
                // Cleared here when there are items, and set back when any item's animation ends,
                // so main-button clicks during a fold or unfold are ignored.
                animationIdle = menuContainer.getChildCount() == 0;

                if (expanded){  //expend

                    for (int i = 0; i < menuContainer.getChildCount(); i++) {
                        expandItem(i);
                    }
                    if (expandedIcon != 0)  mainMenuView.setImageResource(expandedIcon);

                } else {

                    for (int i = 0; i < menuContainer.getChildCount(); i++) {
                        collapseItem(i);
                    }
                    if (collapsedIcon != 0)  mainMenuView.setImageResource(collapsedIcon);
                }


                expanded = !expanded;
            }

            // The reported index is the item's position in addMenu call order.
            if (menuClickListener != null) {
                for (int i = 0; i < menuContainer.getChildCount(); i++) {
                    if (view == menuContainer.getChildAt(i))
                        menuClickListener.onClick(view, i);
                }
            }
        }
    };

    public VerticalMenuView(Context context) {
        super(context);
        init(context);
    }

    public VerticalMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public final VerticalMenuView setAnimatorTime(long duration) {

        this.animatorDuration = duration;
        return this;
    }

    /**
     * @param collapsed 关闭状态Icon
     * @param expended 展开状态Icon
     * @param width 主菜单宽度
     * @param height 主菜单高度
     * @return
     */
    public VerticalMenuView setMainMenu(int collapsed, int expended, int width, int height) {

        // The main button must exist before the first click, because item offsets are based on its
        // height.
        this.collapsedIcon = collapsed;
        this.expandedIcon = expended;

        mainMenuView = new ImageView(context);
        LayoutParams params = new LayoutParams(width, height);
        // Items use the same bottom-end gravity, so collapsed items sit under the main button.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        mainMenuView.setImageResource(collapsed);

        addView(mainMenuView, params);
        mainMenuView.setOnClickListener(menuClick);
        return this;
    }

    public final VerticalMenuView setMainMenuRotation(float angle) {

        this.mainMenuRotation = angle;
        return this;
    }



    /**
     * Items start GONE and become visible only when expanded.
     */
    public VerticalMenuView addMenu(int icon, int width, int menuHeight) {

        ImageView menuView = new ImageView(context);
        LayoutParams params = new LayoutParams(width, menuHeight);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        menuView.setImageResource(icon);

        menuContainer.addView(menuView, params);
        menuView.setVisibility(GONE);
        menuView.setOnClickListener(menuClick);

        return this;
    }

    /**
     * index follows addMenu order; an index out of range returns null.
     */
    public ImageView getMenu(int index){

        return (ImageView) menuContainer.getChildAt(index);
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    private final void init(Context context) {

        this.context = context;
        // Added first so it lies beneath the main button in drawing order.
        menuContainer = new FrameLayout(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(menuContainer, params);
    }

    /**
     * 伸展item
     *
     * @param index
     */
    private void expandItem(int index) {

        // Each item rises one main-button height plus 40 px above the previous one. Example: a
        // main height of 120 puts item 0 at -160 and item 1 at -320.
        final View menuItem = menuContainer.getChildAt(index);
        if (menuItem.getVisibility() != View.VISIBLE) menuItem.setVisibility(View.VISIBLE);

        //移动距离
        int toYDelta = -(mainMenuView.getHeight() + 40) * (index + 1);

        AnimatorSet animatorSet = new AnimatorSet();

        //属性动画集合
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(menuItem, "translationY", menuItem.getPivotY(), toYDelta), //平移
                ObjectAnimator.ofFloat(menuItem, "scaleX", 0, 1), //X轴缩放
                ObjectAnimator.ofFloat(menuItem, "scaleY", 0, 1), //Y轴缩放
                ObjectAnimator.ofFloat(menuItem, "rotation", 0, 720), //2圈旋转
                ObjectAnimator.ofFloat(menuItem, "alpha", 0, 1)); //透明度

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                animationIdle = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        // Every item's call also starts the same main-button rotation, from 0 to mainMenuRotation.
        animatorSet.setDuration(animatorDuration).start();

        //主菜单旋转
        ObjectAnimator
                .ofFloat(mainMenuView, "rotation", 0, mainMenuRotation)
                .setDuration(animatorDuration)
                .start();
    }

    /**
     * 折叠item
     *
     * @param index
     */
    private void collapseItem(int index) {

        // Runs the expand animation in reverse from the same offset, then hides the item.
        final View menuItem = menuContainer.getChildAt(index);
        if (menuItem.getVisibility() != View.VISIBLE) menuItem.setVisibility(View.VISIBLE);

        //移动距离
        int fromYDeta = -(mainMenuView.getHeight() + 40) * (index + 1);

        AnimatorSet animatorSet = new AnimatorSet();

        //属性动画集合
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(menuItem, "translationY", fromYDeta, menuItem.getPivotY()), //平移
                ObjectAnimator.ofFloat(menuItem, "scaleX", 1, 0), //X轴缩放
                ObjectAnimator.ofFloat(menuItem, "scaleY", 1, 0), //Y轴缩放
                ObjectAnimator.ofFloat(menuItem, "rotation", 720, 0), //2圈旋转
                ObjectAnimator.ofFloat(menuItem, "alpha", 1, 0)); //透明度

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // GONE after the fold, so hidden items take no clicks and no layout space.
                menuItem.setVisibility(View.GONE);
                animationIdle = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        animatorSet.setDuration(animatorDuration).start();
        ObjectAnimator
                .ofFloat(mainMenuView, "rotation", mainMenuRotation, 0)
                .setDuration(animatorDuration)
                .start();
    }

}
