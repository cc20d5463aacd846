package com.lid.lib;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for com.lid.lib.LabelImageView of the LabelView library, which no registry here serves:
 * the floating game icon of CloudGameMinimizeService, a plain ImageView here (no corner label).
 */
public class LabelImageView extends ImageView {
    public LabelImageView(Context context) {
        super(context);
    }
}
