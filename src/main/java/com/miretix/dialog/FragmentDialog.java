/*
 * Base dialog fragment that lays out a subclass view and can host several child fragments in one
 * container, switching among them by id. onCreateView inflates getLayoutId, calls rendering, then
 * adds every fragment from getFragments into getFrameLayoutId. Only the first is shown, and each
 * is registered under the id at the same index in getFragmentIds. onStart fetches the dialog
 * window and sizes it, so the chained setters that use window and layoutParams only work after
 * onStart. show displays the dialog through the FragmentManager given to the constructor.
 */
package com.miretix.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public abstract class FragmentDialog extends AppCompatDialogFragment {
    private Window window;
    private FragmentManager fragmentManager;
    private View rootView;
    /**
     * Maps each id from getFragmentIds to its fragment; getFragmentIds must be at least as long as
     * getFragments, or the lookup by index fails.
     */
    private SparseArray fragmentMap = new SparseArray();
    private WindowManager.LayoutParams layoutParams;
    private boolean showRequested;

    //设置布局
    protected abstract int getLayoutId();

    //引用控件
    protected abstract void rendering(View rootView);

    //设置fragment
    protected abstract Fragment[] getFragments();

    //添加fragment的id
    protected abstract int[] getFragmentIds();

    //添加fragment的布局id
    protected abstract int getFrameLayoutId();

    protected FragmentDialog(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private void addFragments() {
        // getFragments is called again on every pass, so it must return the same instances each
        // time for the added fragment and the stored fragment to be the same object.
        if (getFragments() != null && getFragments().length > 0) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < getFragments().length; i++) {
                Fragment f = getFragments()[i];
                Fragment restored = getChildFragmentManager().findFragmentByTag(String.valueOf(getFragmentIds()[i]));
                if (restored != null) {
                    fragmentMap.put(getFragmentIds()[i], restored);
                    continue;
                }
                ft.add(getFrameLayoutId(), f, String.valueOf(getFragmentIds()[i]));
                if (i == 0) {
                    ft.show(f);
                } else {
                    ft.hide(f);
                }
                fragmentMap.put(getFragmentIds()[i], f);
            }
            try {
                // commit throws once the host's state is saved; the fallback commits anyway, at
                // the risk of losing this change on restore.
                ft.commit();
            } catch (Exception e) {
                ft.commitAllowingStateLoss();
            }
        }
    }

    public void cancel() {
        // Dismisses only while visible, so calling it on a dialog that is not shown does nothing.
        if (isVisible()) {
            dismiss();
        }
    }

    public final <T extends View> T getView(int viewId) {
        // Valid only after onCreateView has set rootView; the cast to T is unchecked, so a wrong
        // type fails at the caller's assignment.
        return rootView.findViewById(viewId);
    }

    public FragmentDialog hideFrag(int id) {
        // The id must be one registered in addFragments; a transaction is committed only if the
        // fragment is not already hidden.
        if (!((Fragment) fragmentMap.get(id)).isHidden()) {
            getChildFragmentManager().beginTransaction().hide(((Fragment) fragmentMap.get(id))).commitAllowingStateLoss();
        }
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root element's layout_ attributes are not applied.
        rootView = inflater.inflate(getLayoutId(), null);
        rendering(rootView);
        addFragments();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        window = Objects.requireNonNull(getDialog()).getWindow();
        assert window != null;
        layoutParams = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Landscape takes 70% of each side: 1920x1080 gives 1344x756. Portrait takes 80% of the
        // width, and 60% of the height scaled by width/height. For 1080x1920 that is a width of
        // 864 and a height of 1152*0.5625=648.
        if (screenWidth > screenHeight) {
            layoutParams.width = screenWidth * 7 / 10;
            layoutParams.height = screenHeight * 7 / 10;
        } else {
            layoutParams.width = (screenWidth * 4 / 5);
            layoutParams.height = (int) ((screenHeight * 3 / 5) * ((float) screenWidth / (float) screenHeight));
        }
        window.setAttributes(layoutParams);
    }

    public FragmentDialog setBgTransparent() {
        window.setBackgroundDrawableResource(android.R.color.transparent);
        return this;
    }

    public FragmentDialog setBothSideSpace(int horizontal, int vertical) {
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The arguments are total margins, not per side: with a 1080-wide screen and horizontal
        // 100, the width is 980.
        layoutParams.width = dm.widthPixels - horizontal;
        layoutParams.height = dm.heightPixels - vertical;
        window.setAttributes(layoutParams);
        return this;
    }

    public FragmentDialog setGravity(int gravity) {
        layoutParams.gravity = gravity;
        window.setAttributes(layoutParams);
        return this;
    }

    public FragmentDialog setMaxWidth() {
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        layoutParams.width = dm.widthPixels;
        window.setAttributes(layoutParams);
        return this;
    }

    public void show() {
        if (!isVisible() && !showRequested) {
            // The tag is the host context's class name, or empty when the fragment has no context
            // yet.
            String tag = getContext() != null ? getContext().getClass().getSimpleName() : "";
            super.show(fragmentManager, tag);
            showRequested = true;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        showRequested = false;
        super.onDismiss(dialog);
    }

    public FragmentDialog showFrag(int id) {
        if (((Fragment) fragmentMap.get(id)).isHidden()) {
            getChildFragmentManager().beginTransaction().show(((Fragment) fragmentMap.get(id))).commitAllowingStateLoss();
        }
        return this;
    }
}
