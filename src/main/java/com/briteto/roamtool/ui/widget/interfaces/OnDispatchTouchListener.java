package com.briteto.roamtool.ui.widget.interfaces;

import android.view.View;

/**
 * Told when a removable widget is deleted through its badge, and when a move, resize or fade of
 * it is committed.
 */
public interface OnDispatchTouchListener {
    void delete(View view);

    void changeFinish(ViewData viewData);
}
