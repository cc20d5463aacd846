package com.briteto.roamtool.rt;

import android.content.Context;

import com.briteto.roamtool.RtConstants;
import com.miretix.util.BaseUtil;
import com.miretix.util.SPUtil;

/**
 * The signed-in account. init brings back the user token stored at the last sign-in, so that the
 * API calls made before the page signs in again carry it.
 */
public class AccountManager {
    private static volatile AccountManager instance;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        String userToken = (String) SPUtil.getSP(context, "userToken", "");
        if (BaseUtil.isEmptyStr(RtConstants.userToken) && !BaseUtil.isEmptyStr(userToken)) {
            RtConstants.userToken = userToken;
        }
    }
}
