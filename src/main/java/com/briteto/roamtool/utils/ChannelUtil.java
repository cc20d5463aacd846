package com.briteto.roamtool.utils;

import android.content.Context;

import com.miretix.util.UrlUtils;

/**
 * The distribution channel the app reports (ChannelKey).
 */
public class ChannelUtil {

    public static String getChannel(Context context) {
        return UrlUtils.getChannelValue();
    }
}
