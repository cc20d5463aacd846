/*
 * On every global layout, sets the height of the activity's root content view to the window's
 * visible bottom edge, so the content follows the navigation bar as it appears or hides.
 */
package com.miretix.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 虚拟导航栏处理：内容区高度跟随可见区域，避免被导航栏遮挡或底部留白
 */
public class VirtualBtnUtil {

    public static void layoutBottomBlankBug(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) return;
        final View child = content.getChildAt(0);
        // A one-element array lets the lambda keep the last height it applied.
        final int[] usableHeightPrevious = {0};
        child.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            child.getWindowVisibleDisplayFrame(r);
            int usableHeight = r.bottom;
            if (usableHeight <= 0 || usableHeight == usableHeightPrevious[0]) return;
            // For example, with a 2400 px root and a visible bottom of 1700, the 700 px gap
            // exceeds 600 px, so the change is skipped.
            int fullHeight = child.getRootView().getHeight();
            // 差值超过1/4屏时是软键盘，不处理
            if (fullHeight - usableHeight > fullHeight / 4) return;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.height = usableHeight;
            child.requestLayout();
            // Recorded after applying, so the same height doesn't request another layout, which
            // would fire this listener again.
            usableHeightPrevious[0] = usableHeight;
        });
    }
}
