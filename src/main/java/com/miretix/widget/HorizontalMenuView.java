/*
 * A floating menu anchored to the bottom end corner: clicking a main icon fans a row of sub-menu
 * icons out to its left with a combined move, scale, spin and fade animation, and the next click
 * folds them back. initView creates a full-size container for sub-menus, and addMenu and
 * setMainMenu add icons and record them in one map keyed by the caller's resid. One click listener
 * serves the main icon and every sub-menu, flipping the expanded flag and reporting sub-menu
 * clicks. setMainMenu has to be called before any click, since the animations read the main icon's
 * width.
 */
package com.miretix.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

public class HorizontalMenuView extends FrameLayout {

	private Context context;
	private FrameLayout menuContainer;
	private HashMap menuMap;
	private OnMenuClickListener onMenuClickListener;
	/**
	 * True means the next click opens the menu; it flips after each click.
	 */
	private boolean expanded = true;
	private long animatorDuration = 500;
	private float mainMenuRotation = 360;
	private ImageView mainMenu;
	private int mainMenuIconRes, mainMenuOpenIconRes;
	/**
	 * Blocks further clicks while a toggle runs; the end listener of each sub-menu animation sets
	 * it back to true.
	 */
	private boolean clickEnabled = true;
	/**
	 * Shared by the main icon and all sub-menus, so tapping a sub-menu also collapses the menu.
	 */
	private OnClickListener mainClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!clickEnabled) {
				return;
			}
			clickEnabled = menuContainer.getChildCount() == 0;
			if (expanded) {

				for (int i = 0; i < menuContainer.getChildCount(); i++) {
					expandChild(i);
				}
				if (mainMenuOpenIconRes != 0) {
					mainMenu.setImageResource(mainMenuOpenIconRes);
				}
			} else {

				for (int i = 0; i < menuContainer.getChildCount(); i++) {
					collapseChild(i);
				}
				if (mainMenuIconRes != 0) {
					mainMenu.setImageResource(mainMenuIconRes);
				}
			}
			expanded = !expanded;

			// Only sub-menus are children of menuContainer, so main-icon clicks are never
			// reported; the index passed on is the resid stored as the tag by addMenu, not the
			// child position.
			if (onMenuClickListener != null) {

				for (int i = 0; i < menuContainer.getChildCount(); i++) {
					if (v == menuContainer.getChildAt(i)) {
						int position = Integer.parseInt(String.valueOf(v.getTag()));
						onMenuClickListener.onClick(v, position);
					}
				}
			}
		}
	};

	public HorizontalMenuView(Context context) {
		super(context);
		initView(context);
	}

	public HorizontalMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Adds a hidden sub-menu icon at the bottom end of the container; the order of adding decides
	 * how far left it travels on expand. Returns this for chaining.
	 */
	public HorizontalMenuView addMenu(int resid, int icon, int width, int height) {

		ImageView iv = new ImageView(context);
		iv.setAdjustViewBounds(true);
		FrameLayout.LayoutParams layoutParams = new LayoutParams(width, height);
		layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
		iv.setImageResource(icon);
		menuContainer.addView(iv, layoutParams);
		// The tag carries the resid back to the click listener, which parses it as an int.
		iv.setTag(String.valueOf(resid));
		// A resid already used by another menu or by the main icon replaces that map entry.
		menuMap.put(resid, iv);
		iv.setVisibility(View.GONE);
		iv.setOnClickListener(mainClickListener);
		return this;
	}

	public ImageView getMenu(int resid) {
		return (ImageView) menuMap.get(resid);
	}

	/**
	 * Counts the sub-menus plus one for the main icon.
	 */
	public int getViewCount() {
		return menuContainer.getChildCount() + 1;
	}

	public final HorizontalMenuView setAnimatorTime(long animatorTime) {
		this.animatorDuration = animatorTime;
		return this;
	}

	public HorizontalMenuView setMainMenu(int resid, int icon, int openIcon, int width,
			int height) {

		mainMenuIconRes = icon;
		mainMenuOpenIconRes = openIcon;
		mainMenu = new ImageView(context);
		mainMenu.setAdjustViewBounds(true);
		FrameLayout.LayoutParams layoutParams = new LayoutParams(width, height);
		layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
		mainMenu.setImageResource(icon);
		// Added to this view after the container from initView, so the main icon draws above the
		// sub-menus.
		addView(mainMenu, layoutParams);
		mainMenu.setOnClickListener(mainClickListener);
		// Posted so it runs after layout, when getWidth is known; it shifts the main icon half its
		// width toward the end edge, the resting offset that expand animates back to 0.
		post(new Runnable() {

			@Override
			public void run() {
				ObjectAnimator.ofFloat(mainMenu, "translationX", mainMenu.getWidth() / 2.0F)
						.start();
			}
		});
		menuMap.put(resid, mainMenu);
		return this;
	}

	public final HorizontalMenuView setMainMenuRotation(float mainMenuRotation) {
		this.mainMenuRotation = mainMenuRotation;
		return this;
	}

	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
		this.onMenuClickListener = onMenuClickListener;
	}

	/**
	 * The container fills this view, so sub-menus with end and bottom gravity line up with the
	 * main icon.
	 */
	private final void initView(Context context) {
		this.context = context;
		menuMap = new HashMap();
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		menuContainer = new FrameLayout(context);
		addView(menuContainer, param);
	}

	private void expandChild(int position) {
		final View child = menuContainer.getChildAt(position);
		int visibility = child.getVisibility();
		if (visibility != VISIBLE) {
			child.setVisibility(View.VISIBLE);
		}

		// Each sub-menu slides left by a multiple of the main icon width plus 20 px; with a 100 px
		// main icon, child 0 ends at -120 and child 1 at -240.
		int gap = mainMenu.getWidth() + 20;
		int pos = gap * (position + 1);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(child, "translationX", child.getPivotX(), -pos),
				ObjectAnimator.ofFloat(child, "scaleX", 0f, 1f),
				ObjectAnimator.ofFloat(child, "scaleY", 0f, 1f),
				ObjectAnimator.ofFloat(child, "rotation", 0f, 720f),
				ObjectAnimator.ofFloat(child, "alpha", 0f, 1f));
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				clickEnabled = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		set.setDuration(animatorDuration).start();

		// Started once per sub-menu, so with several sub-menus identical main-icon animations run
		// together, rotating it and pulling it in from its half-width offset.
		AnimatorSet set1 = new AnimatorSet();
		set1.playTogether(ObjectAnimator.ofFloat(mainMenu, "rotation", 0f, mainMenuRotation),
				ObjectAnimator.ofFloat(mainMenu, "translationX", mainMenu.getWidth() / 2.0F, 0f));
		set1.setDuration(animatorDuration).start();
	}

	/**
	 * Reverse of expandChild: moves the sub-menu from its fanned-out spot back to its pivot while
	 * shrinking, unspinning and fading it.
	 */
	private void collapseChild(int position) {
		final View child = menuContainer.getChildAt(position);
		int visibility = child.getVisibility();
		// Made visible for the animation even if gone; the end listener hides it again.
		if (visibility != VISIBLE) {
			child.setVisibility(View.VISIBLE);
		}

		int gap = mainMenu.getWidth() + 20;
		int pos = gap * (position + 1);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(child, "translationX", -pos, child.getPivotX()),
				ObjectAnimator.ofFloat(child, "scaleX", 1f, 0f),
				ObjectAnimator.ofFloat(child, "scaleY", 1f, 0f),
				ObjectAnimator.ofFloat(child, "rotation", 720f, 0f),
				ObjectAnimator.ofFloat(child, "alpha", 1f, 0f));
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Hiding the shrunken icon keeps it out of touch handling until the next expand.
				child.setVisibility(View.GONE);
				clickEnabled = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		set.setDuration(animatorDuration).start();

		AnimatorSet set1 = new AnimatorSet();
		// Turns the main icon back and pushes it to its half-width offset again.
		set1.playTogether(ObjectAnimator.ofFloat(mainMenu, "rotation", mainMenuRotation, 0f),
				ObjectAnimator.ofFloat(mainMenu, "translationX", 0f, mainMenu.getWidth() / 2.0F));
		set1.setDuration(animatorDuration).start();
	}

	public interface OnMenuClickListener {

		void onClick(View view, int index);
	}
}
