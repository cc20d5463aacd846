/*
 * DrawerMenuView2 with an outside control: setCtrlView hands it an ImageView placed elsewhere in
 * the screen that opens and closes the menu like the arrow does, unless that view is tagged
 * "noClick" (its owner then gives it a click of its own). isTouchOutsideHide is fed the screen's
 * touches and closes an open menu on a press that lands neither on the menu nor on the control.
 */
package com.miretix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawerMenuView extends DrawerMenuView2 {

    private ImageView ctrlView;

    public DrawerMenuView(Context context, AttributeSet set) {
        super(context, set);
    }

    public void setCtrlView(ImageView ctrlView) {
        this.ctrlView = ctrlView;
        if ("noClick".equals(ctrlView.getTag())) return;
        ctrlView.setOnClickListener(v -> arrowView.performClick());
    }

    /**
     * Closes the open menu when a press falls outside it and outside the control view; returns
     * whether it closed the menu.
     */
    public boolean isTouchOutsideHide(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || !isOpen()) return false;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        if (isInside(this, x, y) || (ctrlView != null && isInside(ctrlView, x, y))) return false;
        arrowView.performClick();
        return true;
    }

    private static boolean isInside(View view, int x, int y) {
        if (view.getVisibility() != VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(x, y);
    }
}
