/*
 * Sets up process-wide state when the app process starts and keeps a network callback tied to the
 * main screen's lifetime. onCreate stores static context and language, sets up crash reporting,
 * and builds the user agent and the public request params. The device serial and model are sent
 * only when the "auth" preference is true. It then initializes caches, reads the vibration, rumble
 * and joystick settings, and initializes ads only if a user token is stored. The registered
 * lifecycle callbacks track every activity, and drop or re-register the network callback as
 * MainActivity is destroyed or created.
 */
package com.briteto.roamtool.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.common.ad.baiduMob.BdMobAdInitManager;
import com.common.ad.bloomad.BloomAdInitManager;
import com.common.ad.pangolin.PgLAdInitManager;
import com.common.ad.smaato.SmaatoAdInitManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.ACache;
import com.miretix.util.BaseUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.SPUtil;
import com.miretix.util.SpUtils;
import com.miretix.util.VibratorUtil;
import com.briteto.common.util.CommonUtil;
import com.briteto.gamestore.qqapi.QQUtil;
import com.briteto.gamestore.wxapi.WeChatUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.eventbus.AppContext;
import com.briteto.jyengine.utils.SharePreUtil;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.manager.RtActivityManager;
import com.briteto.roamtool.rt.AccountManager;
import com.briteto.roamtool.rt.misc.ControllerRumbleManager;
import com.briteto.roamtool.utils.ChannelUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class App extends Application {
    private String TAG = "Application";
    public static Context context;

    public static String lang;
    public static String sn;
    public static boolean isShowQos;// show qos
    public static SparseArray<Integer> keycodeMap = new SparseArray<>();//handle mapping
    public static String app_market = "jingyun";

    static {
        // Runs once when the class is initialized, before any App instance exists, so response
        // handling is registered before onCreate.
        ApiRequest.getInstance().registerResponseResult();
    }


    ConnectivityManager connMgr;
    NetworkCallbackImpl networkCallback;

    /**
     * Guards initAd so the ad SDKs are set up at most once per App instance; onCreate resets it to
     * false.
     */
    boolean isInit;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        AppContext.setContext(this);
        initBugly();
        // Must run before setOkHttpUserAgent and the "language" param below, because both read the
        // static lang it sets.
        _getLanguage();
        setOkHttpUserAgent();

        isInit = false;

        String sn;
        // Without auth, sn and model stay empty, so the sn, model and device_name params are all
        // sent as empty strings.
        boolean auth = (boolean) SPUtil.getSP(AppContext.getContext(), "auth", false);
        String model = "";
        if (auth) {
            sn = CommonUtil.generateSN(this);
            App.sn = sn;
            model = Build.MODEL;
        } else {
            App.sn = "";
            sn = "";
        }

        loadAgreeProtocol(sn, model);


        // The version values here are fixed literals and match those in the user agent built by
        // setOkHttpUserAgent.
        OkhttpParam.addPublicParam("os", "Android");
        OkhttpParam.addPublicParam("version_code", String.valueOf(1001009));
        OkhttpParam.addPublicParam("version_name", "1.1.9");
        OkhttpParam.addPublicParam("pixel", "0x0");
        OkhttpParam.addPublicParam("language", lang);
        OkhttpParam.addPublicParam("app_market", app_market);

        OkhttpParam.addPublicParam("ChannelKey", ChannelUtil.getChannel(this));

        // These must be initialized before the CacheManager.getConfig reads that follow.
        SharePreUtil.getInstance(this);
        CacheManager.init(this);
        VibratorUtil.init(this);

        String key_viberate = CacheManager.getConfig("viberate");
        // Only the exact value "on" enables vibration; null or any other value disables it.
        VibratorUtil.setIsEnable("on".equals(key_viberate));

        // One-time migration: on the first start where the flag is unset, the "Layout" cache is
        // cleared, then the flag is stored so later starts skip this.
        boolean removeOldVersionData = CacheManager.getGameSet("removeOldVersionData", false);
        if (!removeOldVersionData) {
            ACache aCache = ACache.get(this, "Layout");
            aCache.clear();
            CacheManager.putGameSet("removeOldVersionData", true);
        }
        String key_rumble = CacheManager.getConfig("rumble");
        Log.d("App", "KEY_RUMBLE:" + key_rumble);
        ControllerRumbleManager.setIsEnable("on".equals(key_rumble));

        // Reads CacheManager, so it depends on CacheManager.init above.
        initGlobalConfig();


        SpUtils.setContext(this);
        JyConfig.getInstance().mApplication = this;
        Log.d(TAG, "onCreate: release");
        LogUtil.tag("rtWhaleCould", false);
        WeChatUtil.init(this);
        QQUtil.init(this);

        if (!BaseUtil.isEmptyStr((String) SPUtil.getSP(this, "userToken", ""))) {// Ads are initialized only when a user token is stored
            initAd();
        }

        initLifeCycle();
        // Also attempted from onActivityCreated when MainActivity is created and no callback is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerNetListener();
        }
        AccountManager.getInstance().init(this);

    }

    /**
     * model is written to both "model" and "device_name", so the two params always carry the same
     * value.
     */
    public void loadAgreeProtocol(String s, String model) {
        OkhttpParam.addPublicParam("sn", s);
        OkhttpParam.addPublicParam("model", model);
        OkhttpParam.addPublicParam("device_name", model);
    }

    /**
     * Can be called more than once; the isInit check keeps repeated calls from re-running the four
     * SDK initializations.
     */
    public void initAd() {
        if (!isInit) {
            PgLAdInitManager.init(this);
            BdMobAdInitManager.init(this, true);
            SmaatoAdInitManager.init(this);
            BloomAdInitManager.init(this);
            isInit = true;
        }
    }

    public Activity getCurrentActivity() {
        return RtActivityManager.get().getCurrentActivity();
    }

    /**
     * Returns null before registration, after unregisterNetworkCallback, or when registration was
     * skipped.
     */
    public NetworkCallbackImpl getNetworkCallbackImpl() {
        return networkCallback;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void registerNetListener() {
        // The builder adds no capabilities or transports of its own, so the request keeps the
        // builder's defaults.
        NetworkRequest build = new NetworkRequest.Builder().build();
        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the service is unavailable, networkCallback stays null, and the next MainActivity
        // creation retries registration.
        if (connMgr != null) {
            networkCallback = new NetworkCallbackImpl();
            connMgr.registerNetworkCallback(build, networkCallback);
        }
    }

    /**
     * Clears both fields after unregistering so that a later MainActivity creation passes the null
     * check and registers again.
     */
    private void unregisterNetworkCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connMgr != null && networkCallback != null) {
            networkCallback.onDestroy();
            connMgr.unregisterNetworkCallback(networkCallback);
            connMgr = null;
            networkCallback = null;
        }
    }

    private void initBugly() {
        LogUtil.d("initBugly");

        Context context = getApplicationContext();
        // Get the current package name
        String packageName = context.getPackageName();
        // Get the current process name
        String processName = CommonUtil.getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Report only from the main process
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        // When no userKey is stored, a fixed default string is reported as the user id.
        String userid = (String) SPUtil.getSP(AppContext.getContext(), "userKey", "还未登录");
        CrashReport.setUserId(context, userid);

        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LogUtil.e("...........bugly_CrashHandleCallback");
                // Shown from inside crash handling, before the process goes down.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_58) + "~", Toast.LENGTH_LONG).show();
                // LinkedHashMap keeps insertion order, so userKey comes before userNickname in the
                // attached data.
                Map<String, String> map = new LinkedHashMap<>();
                String userKey = (String) SPUtil.getSP(AppContext.getContext(), "userKey", "还未登录");
                String userNickname = (String) SPUtil.getSP(AppContext.getContext(), "userNickname", "还未登录");
                map.put("userKey", userKey);
                map.put("userNickname", userNickname);
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                LogUtil.e("...........onCrashHandleStart2GetExtraDatas errorMessage：" + errorMessage);
                try {
                    // Returns null only if encoding throws; the crash report then carries no extra
                    // bytes.
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });
        // Initialize Bugly SDK
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    private void initLifeCycle() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Each created activity is added here and removed in onActivityDestroyed, so the
                // manager's list follows activity lifetimes.
                RtActivityManager.get().addCurrentActivity(activity);
                // Re-registers the listener when MainActivity is created again after an earlier
                // MainActivity destruction unregistered it.
                if (activity instanceof MainActivity && networkCallback == null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    registerNetListener();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Records the resumed activity, which may differ from the most recently created
                // one.
                RtActivityManager.get().setCurrentResumedActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The network callback lives only as long as MainActivity; destroying it
                // unregisters and clears the fields.
                if (activity instanceof MainActivity) {
                    unregisterNetworkCallback();
                }
                RtActivityManager.get().removeCurrentActivity(activity);
            }
        });
    }

    private void initGlobalConfig() {
        // Integer.parseInt throws NumberFormatException on a null or non-numeric stored value, and
        // that exception would propagate out of onCreate.
        RtConstants.rightJoyStickDelicacy = Integer.parseInt(CacheManager.getConfig("right_joystick_delicacy"));
        // Only the exact value "joystick" turns this on; any other value leaves it false.
        RtConstants.rightJoyStick = "joystick".equals(CacheManager.getConfig("right_joystick"));
    }

    private void _getLanguage() {
        Locale systemLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLocale = getResources().getConfiguration().getLocales().get(0);
        } else {
            systemLocale = getResources().getConfiguration().locale;
        }
        // For an English US locale this gives "en-US"; a locale with no country gives "en-".
        lang = systemLocale.getLanguage() + "-" + systemLocale.getCountry();
        Log.d(TAG, "_getLanguage: quillfox lang:" + lang);
    }

    private void setOkHttpUserAgent() {

        // The leading space separates this suffix from the WebView default agent; with lang
        // "en-US" and channel "abc", the pieces read "Language/en-US", ".../Android/1001009 1.1.9"
        // and "ChannelKey/abc".
        String ua = String.format(
                Locale.getDefault(),
                " Language/%s RaccoonGame/Android/%s %s %s MainPage",
                lang,
                String.valueOf(1001009),
                "1.1.9",
                "ChannelKey/" + ChannelUtil.getChannel(this)
        );

        // The WebView default user agent plus this suffix becomes the user agent used by
        // OkhttpRequest.
        String userAgent = WebSettings.getDefaultUserAgent(this) + ua;
        OkhttpRequest.setUserAgent(userAgent);
    }
}
