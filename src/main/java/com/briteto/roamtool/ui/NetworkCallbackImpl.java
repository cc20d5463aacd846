package com.briteto.roamtool.ui;

import android.net.ConnectivityManager;
import android.net.Network;

import com.miretix.util.LogUtil;

/**
 * Follows the device's networks for App: isHasNetWork() tells whether one is up. After onDestroy
 * it reports no more changes.
 */
public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    private volatile boolean hasNetWork = true;
    private volatile boolean destroyed;

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        if (destroyed) return;
        LogUtil.d("NetworkCallback onAvailable");
        hasNetWork = true;
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        if (destroyed) return;
        LogUtil.d("NetworkCallback onLost");
        hasNetWork = false;
    }

    public boolean isHasNetWork() {
        return hasNetWork;
    }

    public void onDestroy() {
        destroyed = true;
    }
}
