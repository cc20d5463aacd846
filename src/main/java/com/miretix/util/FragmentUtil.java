/*
 * Wraps fragment transactions for a container layout. addFragment and replaceFragment build a new
 * fragment from its class and commit it with the library's slide animations. setAnimations stores
 * a FragmentManager and animation ids in static fields, and showAndhide reuses them to switch the
 * visible tab. setAnimations must therefore run before showAndhide, which otherwise does nothing,
 * and each later call replaces the stored manager for every caller. The setArguments methods copy
 * String and boxed primitive values into a new Bundle.
 */
package com.miretix.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miretix.library.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: Fragment帮助类，方便动态定义不同的Fragment，通过TAB替容器换布局
 */
public class FragmentUtil {
    /**
     * These three fields are shared by all callers; setAnimations alone writes them and
     * showAndhide reads them.
     */
    private static int enterAnimRes;
    private static int exitAnimRes;
    private static FragmentManager fragmentManager;

    /** 添加Fragment到容器布局中去，需要触摸返回键才会拿出
     * @param manager FragmentManager
     * @param contentId 布局ID
     * @param fragment 需要添加的Fragment类 */
    public static void addFragment(FragmentManager manager,
                                   int contentId, Class<? extends Fragment> fragment) {
        try {
            // newInstance needs a public no-argument constructor; the back-stack entry is what
            // lets the back key remove the added fragment.
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_right, R.anim.exit_right)
                    .add(contentId,fragment.newInstance())
                    .addToBackStack(null).commit();
        } catch (IllegalAccessException | InstantiationException e) {
            // A reflection failure is only printed, and no transaction is committed.
            e.printStackTrace();
        }
    }
    /** 用新的Fragment替换掉老的Fragment
     * @param manager fragmentManager
     * @param contentId 需要替换的布局ID
     * @param fragment 需要替换的Fragment类 */
    public static void replaceFragment(FragmentManager manager,
                                       int contentId, Class<? extends Fragment> fragment) {
        try {
            // This is not added to the back stack, so the back key does not bring the old fragment
            // back.
            manager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_right, R.anim.exit_right)
                    .replace(contentId, fragment.newInstance())
                    .commit();
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }
    /** 设置动画，通过上述TAB替容器布局内容(即showAndhide方法)时有用
     * @param object 传入Activity、Fragment实例
     * @param enterAnimRes 进入布局时动画
     * @param exitAnimRes 布局退出时动画
     */
    public static void setAnimations(Object object,int enterAnimRes, int exitAnimRes){
        if(object instanceof FragmentActivity){
            fragmentManager = ((FragmentActivity)object).getSupportFragmentManager();
        }else if(object instanceof Fragment){
            fragmentManager = ((Fragment)object).getChildFragmentManager();
        }else{
            // Any other object leaves the stored manager and animations unchanged.
            return;
        }
        FragmentUtil.enterAnimRes =enterAnimRes;
        FragmentUtil.exitAnimRes = exitAnimRes;
    }
    /** 显示指定的Fragment布局，并隐藏其他，（如：多首界面TAB切换）
     * @param fragment 需要显示的Fragment
     * @param hide 需要隐藏的Fragment
     * */
    public static void showAndhide(Fragment fragment, Fragment... hide){
        if(fragmentManager !=null && fragment!=null){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (int i = 0; i < hide.length; i++) {
                transaction.hide(hide[i]);
            }
            // The animations are set after the hides are queued, so under FragmentTransaction
            // rules they apply to the show only.
            transaction.setCustomAnimations(enterAnimRes, exitAnimRes)
                    .show(fragment).commit();
        }
    }
    /** 给Fragment默认参数
     * @param fragment Fragment实例对象
     * @param params 参数
     */
    public static void setArguments(Fragment fragment, HashMap<String,Object> params){
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> stringObjectEntry : params.entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = stringObjectEntry.getValue();
            // Values are matched by simple class name; a type other than these six is skipped
            // without error, and a null value throws on getClass.
            String simpleName = value.getClass().getSimpleName();
            if ("String".equals(simpleName)) {
                bundle.putString(key, (String) value);
            } else if ("Integer".equals(simpleName)) {
                bundle.putInt(key, (Integer) value);
            } else if ("Boolean".equals(simpleName)) {
                bundle.putBoolean(key, (Boolean) value);
            } else if ("Float".equals(simpleName)) {
                bundle.putFloat(key, (Float) value);
            } else if ("Long".equals(simpleName)) {
                bundle.putLong(key, (Long) value);
            } else if ("Double".equals(simpleName)) {
                bundle.putDouble(key, (Double) value);
            }
        }
        // The new Bundle replaces any arguments the fragment already had instead of merging with
        // them.
        fragment.setArguments(bundle);
    }
    /**
     * This single-entry form matches types the same way as the map version and also replaces any
     * existing arguments.
     */
    public static void setArguments(Fragment fragment, String key,Object value){
        Bundle bundle = new Bundle();
        String simpleName = value.getClass().getSimpleName();
        if ("String".equals(simpleName)) {
            bundle.putString(key, (String) value);
        } else if ("Integer".equals(simpleName)) {
            bundle.putInt(key, (Integer) value);
        } else if ("Boolean".equals(simpleName)) {
            bundle.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(simpleName)) {
            bundle.putFloat(key, (Float) value);
        } else if ("Long".equals(simpleName)) {
            bundle.putLong(key, (Long) value);
        } else if ("Double".equals(simpleName)) {
            bundle.putDouble(key, (Double) value);
        }
        fragment.setArguments(bundle);
    }
}
