/*
 * Vertical layout with a fragment container on top, a divider and a horizontal tab bar below,
 * switching fragments through the host activity's support FragmentManager. Each addTab appends a
 * tab view with icon above label plus matching entries in fragments, normalIcons and
 * selectedIcons, so index i in all of them and in tabBar's children refers to the same tab.
 * Fragments are added hidden and the first added one is then shown. Clicking a tab shows its
 * fragment, hides the rest and swaps icons and label colours unless the outer listener consumes
 * the click.
 */
package com.miretix.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miretix.library.R;
import com.miretix.util.ClickUtil;
import com.miretix.util.HolderUtil;
import com.miretix.util.ScreenUtil;

import java.util.ArrayList;

/**
 * desc   : 底部按钮栏布局管理类，可操作Fragment切换
 */
public class TabHostView extends LinearLayout {
  private Context context;
  private LinearLayout tabBar;
  private FrameLayout contentContainer;
  /**
   * Generated once per instance so the container has an id that fragment transactions can target.
   */
  private final int contentId = View.generateViewId();
  /**
   * The colours hold resource ids that are resolved with ContextCompat when used; selectedIndex -1
   * means no tab has been clicked yet, even though the first fragment is already visible.
   */
  private int normalTextColor = 0, selectedTextColor = 0, selectedIndex = -1;
  private ArrayList normalIcons, selectedIcons;
  private ArrayList fragments = new ArrayList();
  private FragmentManager fragmentManager;
  private TabClickListener clickListener;
  private OnTabClickListener tabClickListener;

  public TabHostView(Context context) {
    super(context);
    this.context = context;
    initViews();
  }

  public TabHostView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews();
  }

  /**
   * 添加一个导航按钮
   *
   * @param resId 默认图标资源id
   * @param selectedResIds 选中时的图标资源id
   * @param label 文字描述
   * @param fragmentCls 对应的Fragment类，可为null
   */
  public void addTab(int resId, int selectedResIds, String label, Class<? extends Fragment> fragmentCls) {
    addTabItem(resId, selectedResIds, label);
    if (fragmentCls != null) {
      try {
        Fragment fragment = fragmentCls.newInstance();
        // One restored under this tag when the activity was recreated belongs to the old view, so it
        // goes and the new one takes its place.
        Fragment restored = fragmentManager.findFragmentByTag(fragment.getClass().getSimpleName());
        if (restored != null && !fragments.contains(restored)) fragmentManager.beginTransaction().remove(restored).commit();
        // Each fragment is added with its class simple name as tag and hidden in the same
        // transaction.
        fragmentManager.beginTransaction().add(contentId, fragment, fragment.getClass().getSimpleName()).hide(fragment).commit();
        fragments.add(fragment);
      } catch (InstantiationException | IllegalAccessException e) {
        e.printStackTrace();
        // A null placeholder keeps fragments aligned with the tab indices.
        fragments.add(null);
      }
      // Only the first fragment added is made visible.
      if (fragments.size() == 1 && fragments.get(0) != null) fragmentManager.beginTransaction().show((Fragment) fragments.get(0)).commit();
    } else {
      // A null placeholder keeps fragments aligned with the tab indices.
      fragments.add(null);
    }
  }

  /**
   * Replaces the fragment at position with a new instance of fCls at the same index; positions out
   * of range are ignored, and the new fragment is shown only if that tab is the selected one.
   */
  public void reloadFragView(int position, Class<?> fCls) {
    if (position >= 0 && position < fragments.size()) {
      Object old = fragments.remove(position);
      if (old != null) fragmentManager.beginTransaction().remove((Fragment) old).commit();
      try {
        Fragment fragment = (Fragment) fCls.newInstance();
        fragments.add(position, fragment);
        fragmentManager.beginTransaction().add(contentId, fragment).hide(fragment).commit();
        if (position == selectedIndex || (selectedIndex == -1 && position == 0)) fragmentManager.beginTransaction().show(fragment).commit();
      } catch (InstantiationException | IllegalAccessException e) {
        e.printStackTrace();
        fragments.add(position, null);
      }
    }
  }

  /**
   * 设置未选中和选中状态的颜色
   *
   * @param normalColor 未选中时的颜色资源id
   * @param selectedColor 选中时的颜色资源id
   */
  public void setColor(int normalColor, int selectedColor) {
    this.normalTextColor = normalColor;
    this.selectedTextColor = selectedColor;
    for (int i = 0; i < tabBar.getChildCount(); i++) {
      LinearLayout itemLayout = (LinearLayout) tabBar.getChildAt(i);
      TextView tvLabel = (TextView) itemLayout.getChildAt(1);
      // The selected tab, or tab 0 while none has been clicked, gets the selected colour, matching
      // the fragment being shown; both arguments are colour resource ids, not colour values.
      if (i == (selectedIndex == -1 ? 0 : selectedIndex)) {
        tvLabel.setTextColor(ContextCompat.getColor(context, selectedColor));
      } else {
        tvLabel.setTextColor(ContextCompat.getColor(context, normalColor));
      }
    }
  }

  /**
   * 设置导航栏背景
   *
   * @param resid 背景资源id
   */
  public void setNavigaBarBg(int resid) {
    tabBar.setBackgroundResource(resid);
  }

  public void setOnTabClickListener(OnTabClickListener listener) {
    this.tabClickListener = listener;
  }

  /**
   * 设置选中第几项
   *
   * @param position 选中项索引
   */
  public void setTab(int position) {
    // Goes through the click listener, so the same-tab, fast-click and interception checks all
    // apply; position must be a valid child index.
    tabBar.getChildAt(position).performClick();
  }

  private void initViews() {
    normalTextColor = android.R.color.darker_gray;
    selectedTextColor = android.R.color.holo_blue_light;
    normalIcons = new ArrayList();
    selectedIcons = new ArrayList();
    // This cast requires the view to be created with a FragmentActivity context.
    fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
    clickListener = new TabClickListener();
    setOrientation(LinearLayout.VERTICAL);
    setBackgroundColor(0xFFFFFFFF);
    //初始化内容区域,作为添加Fragment的容器
    contentContainer = new FrameLayout(context);
    contentContainer.setId(contentId);
    this.addView(contentContainer);
    HolderUtil.setLayoutParams(contentContainer, -1, 0, 1, 0);
    //初始化导航分割线
    View cutView = new View(context);
    cutView.setBackgroundResource(R.color.divide);
    this.addView(cutView);
    HolderUtil.setLayoutParams(cutView, -1, 1, 0, 0);
    //初始化导航栏区域
    tabBar = new LinearLayout(context);
    tabBar.setOrientation(LinearLayout.HORIZONTAL);
    tabBar.setBackgroundColor(0xFFFFFFFF);
    this.addView(tabBar);
    HolderUtil.setLayoutParams(tabBar, -1, -2, 0, 0);
  }

  /**
   * desc   : 添加底部导航栏Item
   */
  private void addTabItem(int resDefIcon, int resSelIcon, String label) {
    // 3 dp padding and a 25 dp icon, converted to pixels.
    int padding = ScreenUtil.dip2px(context, 3.0f);
    int imgSize = ScreenUtil.dip2px(context, 25.0f);
    //获取item的容器，一个垂直的线性布局
    LinearLayout itemLayout = new LinearLayout(context);
    itemLayout.setOrientation(LinearLayout.VERTICAL);
    itemLayout.setPadding(padding, padding, padding, padding);
    itemLayout.setGravity(Gravity.CENTER);
    //获取导航图标，默认顶部添加一个图标
    ImageView imageView = new ImageView(context);
    HolderUtil.setHolderSize(imageView, imgSize, imgSize);
    imageView.setBackgroundResource(resDefIcon);
    itemLayout.addView(imageView);
    // Icon ids are stored by tab index for the click listener to swap.
    normalIcons.add(resDefIcon);
    selectedIcons.add(resSelIcon);
    itemLayout.setOnClickListener(clickListener);
    //描述文字，为空时隐藏
    TextView tvLabel = new TextView(context);
    tvLabel.setGravity(Gravity.CENTER);
    tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
    tvLabel.setText(label);
    // An empty or null label only hides the text view; it is still added, so child 1 of every tab
    // is always the label.
    if (TextUtils.isEmpty(label)) tvLabel.setVisibility(View.GONE);
    HolderUtil.setMargin(tvLabel, 0, padding, 0, 0);
    itemLayout.addView(tvLabel);
    tabBar.addView(itemLayout);
    HolderUtil.setLayoutParams(itemLayout, 0, -2, 1, 0);
  }

  /**
   * 底部导航栏按钮的点击事件监听器
   */
  private class TabClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Returns early when the clicked tab is already selected or when
      // ClickUtil.build(1).isFastClick(500) returns true.
      if (tabBar.indexOfChild(v) == selectedIndex || ClickUtil.build(1).isFastClick(500)) return;
      // If the outer listener returns true for the clicked tab, no tab or fragment is changed and
      // selectedIndex keeps its old value.
      if (tabClickListener != null && tabClickListener.click(tabBar.indexOfChild(v))) return;
      for (int i = 0; i < tabBar.getChildCount(); i++) {
        LinearLayout itemLayout = (LinearLayout) tabBar.getChildAt(i);
        ImageView imageView = (ImageView) itemLayout.getChildAt(0);
        TextView textLabel = (TextView) itemLayout.getChildAt(1);
        if (itemLayout == v) {
          // Each show and hide is committed as its own transaction.
          if (fragments.get(i) != null) fragmentManager.beginTransaction().show((Fragment) fragments.get(i)).commit();
          selectedIndex = i;
          imageView.setBackgroundResource((Integer) selectedIcons.get(i));
          textLabel.setTextColor(ContextCompat.getColor(context, selectedTextColor));
        } else {
          if (fragments.get(i) != null) fragmentManager.beginTransaction().hide((Fragment) fragments.get(i)).commit();
          imageView.setBackgroundResource((Integer) normalIcons.get(i));
          textLabel.setTextColor(ContextCompat.getColor(context, normalTextColor));
        }
      }
    }
  }

  /**
   * 底部导航栏按钮的点击事件监听器
   */
  public interface OnTabClickListener {
    /**
     * @param position 点击的item索引
     * @return is intercepted,true-a consumption event. false-no. */
    boolean click(int position);
  }
}
