/*
 * Hosts the main web page in a ChromeWebView and bridges it to native sign-in, payment deep links,
 * remote-connection signalling, and cloud, H5 and emulator game launches with a cloud-game queue.
 * Page script reaches native code through the JavaScriptMethod object registered in onLoad. Public
 * methods such as playGame, takePlayCloudGame and getCloudToken take JSON strings. Launch state
 * lives in static fields of CloudGameConfig and RtConstants; request callbacks fill them before
 * Play opens the game screen. Queue traffic runs over EventBus: QueCmd objects go out and QueEvent
 * results come back to onQueEvent. Most network callbacks post UI work through MainHandler.
 */
package com.briteto.roamtool.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.common.ad.pangolin.PgLFullScreenManager;
import com.common.ad.pangolin.PgLInteractionExpressManager;
import com.common.ad.pangolin.PgLRewardVideoManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.seleuco.mame4droid.Emulator;
import com.seleuco.mame4droid.MAME4droid;
import com.tencent.bugly.crashreport.CrashReport;
import com.miretix.chrome.ChromeActivity;
import com.miretix.chrome.ChromeWebView;
import com.miretix.chrome.ChromeActivity.OnChromeListener;
import com.miretix.dialog.AppUpdateDialog;
import com.miretix.eventbus.QueCmd;
import com.miretix.eventbus.QueEvent;
import com.miretix.eventbus.StopActivityEvent;
import com.miretix.mame.MameDownLoadUtil;
import com.miretix.util.AppUtil;
import com.miretix.util.BaseUtil;
import com.miretix.util.ConsoleLog;
import com.miretix.util.ClickUtil;
import com.miretix.util.FileUtil;
import com.miretix.util.HolderUtil;
import com.miretix.util.HtmlUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;
import com.miretix.util.NetWorkUtil;
import com.miretix.util.SPUtil;
import com.miretix.util.StatusBarUtil;
import com.miretix.util.TimerUtil;
import com.miretix.util.ToastUtil;
import com.miretix.util.VirtualBtnUtil;
import com.miretix.widget.RoundProgressBar;
import com.briteto.common.util.CommonUtil;
import com.briteto.gamestore.qqapi.QQUtil;
import com.briteto.gamestore.wxapi.WeChatUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.WhaleCloud;
import com.briteto.jyengine.bs.OnApiRequestListener;
import com.briteto.jyengine.eventbus.AppContext;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.JavaScriptMethod;
import com.briteto.roamtool.Play;
import com.briteto.roamtool.R;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.api.ApiRequest;
import com.briteto.roamtool.bean.AppUpdateInfoBean;
import com.briteto.roamtool.bean.ForwardMsg2ParseBean;
import com.briteto.roamtool.dialog.LoadingDialog;
import com.briteto.roamtool.googleapi.GoogleUtil;
import com.briteto.roamtool.listener.DownloadZipListener;
import com.briteto.roamtool.manager.RtActivityManager;
import com.briteto.roamtool.rt.AESCBCUtil;
import com.briteto.roamtool.rt.CloudGameActivity;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.rt.GamePara;
import com.briteto.roamtool.rt.HttpUtils.HttpResultListener;
import com.briteto.roamtool.rt.api.OpenApiRequest;
import com.briteto.roamtool.rt.dialog.RtCloudGameQuePromptDialog;
import com.briteto.roamtool.rt.entity.getTokenEntity;
import com.briteto.roamtool.rt.entity.jsJoinQQGroupEntity;
import com.briteto.roamtool.rt.entity.jsPlayGameEntity;
import com.briteto.roamtool.rt.entity.jsTakePlayGameEntity;
import com.briteto.roamtool.rt.entity.playGameEntity;
import com.briteto.roamtool.rt.ui.CloudGameMinimizeService;
import com.briteto.roamtool.rt.ui.CloudGameQueService;
import com.briteto.roamtool.rt2.OnRtClientListener;
import com.briteto.roamtool.rt2.RtWhaleCloud;
import com.briteto.roamtool.utils.AppTopUtils;
import com.briteto.roamtool.utils.ChannelUtil;
import com.briteto.roamtool.utils.RxTimerTool;
import com.briteto.roamtool.utils.ZipUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GetNetWorkStateInterface so the web view can ask hasNetWork; initView registers it
 * with setGetNetWorkState.
 */
public class MainActivity extends ChromeActivity implements ChromeWebView.GetNetWorkStateInterface {
    /**
     * Main web view. It is assigned in initView and used by every page load, so onLoad and the
     * listeners assume initView has already run.
     */
    private ChromeWebView cwvMain;
    /**
     * Container of the round progress bar; it is shown at progress 0 and hidden at 100 or when a
     * page finishes.
     */
    private FrameLayout flyRpbMain;
    private RoundProgressBar rpbMain;
    private Context mContext;
    /**
     * Redirect targets captured from the QQ and WeChat authorize URLs in shouldOverrideUrlLoading.
     * The login callbacks in thirdLogin decode them and append the returned code, so they must be
     * captured before those callbacks fire.
     */
    private String qqRedirectUri;
    private String wxRedirectUri;
    /**
     * Shared loading dialog for game launches. It is created in onLoad, so launch methods called
     * before onLoad would find it null. The request paths cancel it on success, failure and parse
     * error.
     */
    public LoadingDialog loadGameDialog;
    /**
     * Queue id parked when a queue success arrives while another activity is in front. onResume
     * replays it through playCloudGameInternal, and a status 200 launch resets it to 0.
     */
    private int play_queue_id;
    /**
     * Queue prompt currently shown, if any. playCloudGameInternal and onQueEvent cancel it once a
     * game is starting.
     */
    RtCloudGameQuePromptDialog rtCloudGameQuePromptDialog;

    private CloudGameQueService cloudGameQueService;

    /**
     * Heartbeat timer for emulator sessions; onEvent starts it on MAME4droid.START_MAME and stops
     * it on END_MAME.
     */
    private TimerUtilChild emulatorHeartBeatTimer;

    /**
     * Update dialog kept across resumes. When update info arrives while MainActivity is not in
     * front, the info is parked as a tag on the dialog's content view for onResume to show.
     */
    AppUpdateDialog appUpdateDialog;

    /**
     * Resume-from-minimize prompt. It is kept so that a second showEnterCloudGamePageDialog call
     * cancels the open prompt instead of stacking another one.
     */
    AlertDialog enterCloudGameAlertDialog;

    {
        // Created in an instance initializer so the timer exists before any lifecycle callback
        // runs and the null checks around it always find it.
        emulatorHeartBeatTimer = new TimerUtilChild();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.e("====onCreate==================================");
        // Only a stored login token triggers init, which may open SplashActivity and starts
        // permission, ad and queue setup. Without a token, afterLoginInit runs only later, through
        // getCloudToken.
        String userToken = (String) SPUtil.getSP(MainActivity.this, "userToken", "");
        if (!BaseUtil.isEmptyStr(userToken)) {
            init();
        }
        // The fullscreen flag is cleared before super.onCreate runs; init above runs even earlier,
        // before any base-class setup.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }

    private void init() {
        // adConfig is saved by requestAdConfig on an earlier resume, so a fresh install reads the
        // default 0 and skips the splash. Any nonzero value opens SplashActivity unless the intent
        // carries showSplash=false. The values 2 and 4 also create the three ad managers first.
        int adConfig = (int) SPUtil.getSP(MainActivity.this, "adConfig", 0);

        boolean showSplash = getIntent().getBooleanExtra("showSplash", true);
        if (adConfig != 0 && showSplash) {
            if (adConfig == 2 || adConfig == 4) {
                PgLFullScreenManager.get(getApplicationContext());
                PgLInteractionExpressManager.get(getApplicationContext());
                PgLRewardVideoManager.get(this);
            }
            // overridePendingTransition(0, 0) removes the transition, so the splash appears over
            // this activity without animation.
            startActivity(new Intent(this, SplashActivity.class));
            overridePendingTransition(0, 0);
        }
        // afterLoginInit runs whether or not the splash opened.
        afterLoginInit();
    }

    private void afterLoginInit() {
        // Shared by init and getCloudToken, and getCloudToken skips it when the token is
        // unchanged. startCloudGameQueService returns early once CloudGameQueService.isStarted is
        // set, so repeat calls do not start the service again.
        RtConstants.requestPermission(this);
        App app = (App) AppContext.getContext();
        app.initAd();
        ApiRequest.getInstance().initLoading(this);
        ApiRequest.getInstance().getGamePadLayoutList(null);
        startCloudGameQueService();
    }

    /**
     * Overridden only to log. onNewIntent and resetIntentNull both go through it.
     */
    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        LogUtil.e("====setIntent==================================");
    }

    @Override
    public boolean hasNetWork() {
        // On Lollipop and later, the App's network callback state is used when that callback
        // exists; otherwise NetWorkUtil checks availability directly. onLoad makes the same choice
        // for the initial error view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ((App) AppContext.getContext()).getNetworkCallbackImpl() != null) {
            return ((App) AppContext.getContext()).getNetworkCallbackImpl().isHasNetWork();
        } else {
            return NetWorkUtil.isNetAvailable(AppContext.getContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("===============================================MainActivity onDestroy==========");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d("onStart");
        // Registered in onStart but unregistered only in onDestroy. onQueEvent and onEvent
        // therefore keep receiving while this activity is stopped behind another screen, and
        // onQueEvent depends on that to park a queue id.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onLoad() {
        // mContext is set here and later callbacks use it as their dialog and Activity context, so
        // those callbacks must not run before onLoad.
        mContext = this;
        ChromeWebListener();
        // The network error view is shown when no network is reported, using the same source
        // choice as hasNetWork.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ((App) AppContext.getContext()).getNetworkCallbackImpl() != null) {
            this.cwvMain.showNetErrorView(!((App) AppContext.getContext()).getNetworkCallbackImpl().isHasNetWork());
        } else {
            this.cwvMain.showNetErrorView(!NetWorkUtil.isNetAvailable(AppContext.getContext()));
        }
        // Exposes a JavaScriptMethod, built with this activity and the web view, to page script
        // under the name interactObj.
        this.cwvMain.addJavascriptInterface(new JavaScriptMethod(this, this.cwvMain), "interactObj");
        this.cwvMain.getSettings().setSupportZoom(false);
        // Returning true consumes every long press, which suppresses the web view's default
        // long-press handling such as text selection.
        this.cwvMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The suffix carries the language, two fixed version values and the channel key, and is
        // appended to the default user agent. With App.lang "en" and channel "c1" it reads "
        // Language/en PlayCloud/Android/1001009 1.1.9 ChannelKey/c1 MainPage".
        String uaSuffix = String.format(Locale.getDefault(), " Language/%s PlayCloud/Android/%s %s %s MainPage", App.lang, String.valueOf(1001009), "1.1.9", "ChannelKey/" + ChannelUtil.getChannel(this));
        LogUtil.d("uaFlag:" + uaSuffix);
        this.cwvMain.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(this) + uaSuffix);
        // A loadUrl intent extra overrides the start page. A missing or empty one falls back to
        // the cloud game index page.
        String loadUrl = getIntent().getStringExtra("loadUrl");
        if (BaseUtil.isEmptyStr(loadUrl)) {
            boolean auth = (boolean) SPUtil.getSP(AppContext.getContext(), "auth", false);
            loadUrl = "https://www.playcloud.example/wap/dist/#/contant/cloudgame/gameindex";
        }
        ConsoleLog.out("加载url===渠道==" + loadUrl + "   " + ChannelUtil.getChannel(this));
        this.cwvMain.loadUrlOrHtml(loadUrl);

        msListener();
        loadGameDialog = LoadingDialog.build(this);
        loadGameDialog.setHint(getResources().getString(R.string.text_64));
        thirdLogin();
        // When the soft keyboard height is reported, the web view's bottom margin is set to that
        // height so the keyboard does not cover the page.
        HolderUtil.getKeyBoardHeight(this, height -> HolderUtil.setMargin(cwvMain, 0, 0, 0, height));
        // Posted to the decor view, so the deep-link check runs after loadUrlOrHtml has queued the
        // start page. A url query parameter on the launch data then replaces that page, but only
        // when isAppPageUrl accepts it.
        getWindow().getDecorView().post(() -> {
            VirtualBtnUtil.layoutBottomBlankBug(MainActivity.this); //处理虚拟导航占位
            //接收唤醒数据
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String url = uri.getQueryParameter("url");
                    if (isAppPageUrl(url)) {
                        cwvMain.loadUrl(url);
                    }
                }
            }
        });

        // App.keycodeMap is rebuilt on every onLoad so that stale pairs are dropped. Each resource
        // entry is two comma-separated numbers, parsed as floats and truncated, so "19.0,96" maps
        // 19 to 96. An entry without a comma throws ArrayIndexOutOfBoundsException, and a
        // non-numeric part throws NumberFormatException.
        if (App.keycodeMap != null && App.keycodeMap.size() > 0) {
            App.keycodeMap.clear();
        }
        String[] keycodes = getResources().getStringArray(R.array.keycode);
        for (String keycode : keycodes) {
            String[] as = keycode.split(",");
            App.keycodeMap.put(Float.valueOf(as[0]).intValue(), Float.valueOf(as[1]).intValue());
        }
    }

    /**
     * Accepts a deep-link URL only when its scheme is https and its host equals the app's own web
     * host, both compared case-insensitively. An http URL, another host, or a null or empty string
     * returns false, so the launch intent cannot point cwvMain at other sites.
     */
    private boolean isAppPageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri target = Uri.parse(url);
        String host = Uri.parse("https://www.playcloud.example/").getHost();
        return "https".equalsIgnoreCase(target.getScheme()) && host != null && host.equalsIgnoreCase(target.getHost());
    }

    private void requestCheckUpdateApp() {
        // The dialog is built before the request is made. While this request is pending, onResume
        // therefore sees a non-null appUpdateDialog without a tag and does not start a second
        // check.
        appUpdateDialog = AppUpdateDialog.create(this, R.layout.dialog_app_update, 0);
        ApiRequest.getInstance().getAppUpdateInfo(bean -> {
            // A finishing activity ignores the callback. When the app is in front with
            // MainActivity current, the dialog is shown, in force mode when is_force_upgrade is 1.
            // Otherwise the bean is parked as a tag for onResume, or the dialog is dropped when it
            // has no content view so the next resume checks again.
            if (isFinishing()) return;
            if (AppTopUtils.isTopApp(MainActivity.this) && RtActivityManager.get().getCurrentActivity() instanceof MainActivity) {
                appUpdateDialog.show(bean.getIs_force_upgrade() == 1, 1001009, bean.getVersion_code(), bean.getContent(), bean.getVersion_url(), bean.getMd5());
            } else {
                if (appUpdateDialog.getTvUpdateContent() != null) {
                    appUpdateDialog.getTvUpdateContent().setTag(R.id.tag_first, bean);
                } else {
                    appUpdateDialog = null;
                }
            }
        });
    }

    private void thirdLogin() {
        // The WeChat and QQ listeners are set through static calls on their utility classes. Each
        // returned code is appended as "&code=" to the decoded redirect URI that
        // shouldOverrideUrlLoading saved. A saved value decoding to "cb?a=1", with code "X", loads
        // "cb?a=1&code=X", which relies on the redirect already having a query string.
        WeChatUtil.setOnWeChatListener(new WeChatUtil.OnWeChatListener() {
            @Override
            public void onWeChatCode(String code) {
                try {
                    String url = String.format("%s&code=%s", URLDecoder.decode(wxRedirectUri, "utf-8"), code);
                    LogUtil.d("onWeChatCode url:" + url);
                    cwvMain.loadUrlOrHtml(url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWeChatStatus(int status) {
                // Status 1 and status 2 pick different toasts; any other status shows nothing. The
                // toast is posted through MainHandler.
                MainHandler.getInstance().post(() -> {
                    if (status == 1) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_65));
                    } else if (status == 2) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_66));
                    }
                });
            }
        });
        QQUtil.setOnQQListener(new QQUtil.OnQQListener() {
            @Override
            public void onQQAccessToken(String code) {
                // The captured redirect URI is reported before decoding, so the report still
                // records it if decoding throws.
                ApiRequest.getInstance().report("android_log", "onQQAccessToken qqRedirectUri:" + qqRedirectUri);
                try {
                    String url = String.format("%s&code=%s", URLDecoder.decode(qqRedirectUri, "utf-8"), code);
                    cwvMain.loadUrlOrHtml(url);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onQQStatus(int status) {
                MainHandler.getInstance().post(() -> {
                    if (status == 1) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_65));
                    } else if (status == 2) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_67));
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the base class sees it, every result is passed to both QQUtil and GoogleUtil,
        // whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        QQUtil.onActivityResult(requestCode, resultCode, data);
        GoogleUtil.onActivityResult(requestCode, resultCode, data);
    }

    private void msListener() {
        // Installs the signalling listener on the RtWhaleCloud singleton. In this listener, manual
        // and password acknowledgements both request turns for the device connection, and
        // onSendTurnsAck closes the loading dialog and opens GameNewActivity.
        RtWhaleCloud.getInstance().setOnSignalingClientListener(new OnRtClientListener.OnSignalingClientListener() {
            @Override
            public void onMsg2H5(String msg) {
                JavaScriptMethod.msgToH5(msg);
            }

            @Override
            public void onApplyVerifySignAck(String msg) {
                //申请连接加密信息反馈
                LogUtil.d("onApplyVerifySignAck:" + msg);
                // The info map decides the next step. Mode "1" forwards the same message for
                // manual verification, and mode "2" closes the loading dialog and asks the page
                // for a password. Any other mode, a missing mode or a missing info map does
                // nothing. A non-numeric mode makes parseInt throw NumberFormatException.
                ForwardMsg2ParseBean forwardMsg2ParseBean = JsonUtil.parseJson(msg, ForwardMsg2ParseBean.class);
                HashMap<String, String> info = forwardMsg2ParseBean.getData().getInfo();
                if (info != null) {
                    String modeStr = info.get("mode");
                    if (modeStr != null) {
                        int mode = Integer.parseInt(modeStr);
                        switch (mode) {
                            case 1://跳转人工校验
                                RtWhaleCloud.getInstance().sendManualVerifySignMsg2Ms(msg);
                                break;
                            case 2://跳转密码校验
                                MainHandler.getInstance().post(loadGameDialog::cancel);
                                JavaScriptMethod.connectPswVerify();
                                break;
                        }
                    }
                }
            }

            @Override
            public void onManualVerifySignAck(String msg) {
                //申请连接人工校验反馈
                LogUtil.d("onManualVerifySignAck:" + String.format("远程连接人工校验反馈%s", msg));
                // Uses the apply_connection_id held in RtConstants.conversationInfoBean, so that
                // bean must be set before this acknowledgement arrives.
                String id = String.valueOf(RtConstants.conversationInfoBean.getApply_connection_id());
                ApiRequest.getInstance().getTurns("device", id);
            }

            @Override
            public void onPswVerifySuccessAck(String msg) {
                //申请连接密码校验反馈
                LogUtil.d("onPswVerifySuccessAck" + String.format("远程连接密码校验反馈%s", msg));
                String id = String.valueOf(RtConstants.conversationInfoBean.getApply_connection_id());
                ApiRequest.getInstance().getTurns("device", id);
            }

            @Override
            public void onSendTurnsAck() {
                //发送turns信息反馈
                MainHandler.getInstance().post(loadGameDialog::cancel);
                LogUtil.d("onSendTurnsAck: 发送turns信息反馈");
                startActivity(new Intent(MainActivity.this, GameNewActivity.class));
            }

            @Override
            public void onAddRoomInfoVerifyAck(String msg) {
                //加入房间信息反馈
                ForwardMsg2ParseBean forwardMsg2ParseBean = JsonUtil.parseJson(msg, ForwardMsg2ParseBean.class);
                // A room join requests turns with type "room" and the id from the acknowledgement.
                // Device connections instead use the stored apply connection id.
                String id = forwardMsg2ParseBean.getData().getId();
                ApiRequest.getInstance().getTurns("room", id);
            }

            // Closing a room and leaving a room are handled the same way: the running game is
            // stopped, then the message is passed to the page.
            @Override
            public void onCloseRoomSign(String msg) {
                //关闭房间的信息反馈
                RtWhaleCloud.getInstance().stopGame(MainActivity.this);
                JavaScriptMethod.ClosedRoom(msg);
            }

            @Override
            public void onOutRoomSign(String msg) {
                //出房间的信息反馈
                RtWhaleCloud.getInstance().stopGame(MainActivity.this);
                JavaScriptMethod.ClosedRoom(msg);
            }

            @Override
            public void onOtherAck(String msg) {
            }

            @Override
            public void OnMsLoginSuccess() {
            }

            @Override
            public void onReportError(String msg) {
                ApiRequest.getInstance().report("android_log", msg);
            }

            @Override
            public void onConnectRemoteError(int code, String msg, String remoteId) {
                // The other-error, refusal, RTC-failure and join-failure codes cancel the loading
                // dialog and show a toast; three of them append the message. An RTC failure also
                // stops the game. A password failure only shows a toast and leaves the loading
                // dialog as it is. Unknown codes are ignored.
                switch (code) {
                    case RtConstants.TYPE_REMOTE_ERROR_OTHER:
                        MainHandler.getInstance().post(() -> {
                            loadGameDialog.cancel();
                            ToastUtil.Toast(MainActivity.this, String.format(getResources().getString(R.string.text_68) + " code = %s", msg));
                        });
                        break;
                    case RtConstants.TYPE_REMOTE_REFUSE_APPLY:
                        MainHandler.getInstance().post(() -> {
                            loadGameDialog.cancel();
                            ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_69));
                        });
                        break;
                    case RtConstants.TYPE_REMOTE_CONNECT_RTC_FAIL:
                        MainHandler.getInstance().post(() -> {
                            loadGameDialog.cancel();
                            ToastUtil.Toast(MainActivity.this, String.format(getResources().getString(R.string.text_70) + " code = %s", msg));
                        });
                        RtWhaleCloud.getInstance().stopGame(MainActivity.this);
                        break;
                    case RtConstants.TYPE_JOIN_ROOM_FAIL:
                        MainHandler.getInstance().post(() -> {
                            loadGameDialog.cancel();
                            ToastUtil.Toast(MainActivity.this, String.format(getResources().getString(R.string.text_71) + " code = %s", msg));
                        });
                        break;
                    case RtConstants.TYPE_REMOTE_PSW_VERIFY_PSW_FAIL:
                        MainHandler.getInstance().post(() -> {
                            ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_72));
                        });
                        break;
                    default:
                        break;
                }
            }

            // Room teardown is delegated to RtActivityManager with the what value.
            @Override
            public void onRoomDestroy(int what, String msg, String transProxy) {
                RtActivityManager.get().roomDestroy(what);
            }
        });
    }

    private void ChromeWebListener() {
        LogUtil.d("ChromeWebListener ");
        super.setOnChromeListener(new OnChromeListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtil.d("ChromeWebListener url:" + url);
                // The value from HtmlUtil.getHost is compared with whole authorize endpoint
                // strings, so the Google, WeChat and QQ sign-in pages are recognised by their
                // endpoints. Each sign-in branch starts the native login and returns false.
                // Payment deep links are opened with ACTION_VIEW, and every other URL returns
                // true.
                String host = HtmlUtil.getHost(url);
                if (BaseUtil.equals(host, "https://accounts.google.com/o/oauth2/auth")) {
                    // The Google branch captures redirect_uri and state from the URL. On success
                    // it loads the decoded redirect with "?state=...&code=...", passing the ID
                    // token as the code. onFail is empty, so a failed login leaves the page as it
                    // is.
                    GoogleUtil.init((Activity) mContext);
                    String googleRedirectUri = HtmlUtil.getParamsValue(url, "redirect_uri");
                    String googleLoginState = HtmlUtil.getParamsValue(url, "state");
                    LogUtil.d("google state:" + googleLoginState);
                    LogUtil.d("google googleRedirectUri:" + googleRedirectUri);
                    GoogleUtil.Login((Activity) mContext, new GoogleUtil.OnGoogleListener() {
                        @Override
                        public void onSucc(String token, String idToken) {
                            LogUtil.d("google IdToken:" + idToken);
                            try {
                                String url = String.format("%s?state=%s&code=%s", URLDecoder.decode(googleRedirectUri, "utf-8"), googleLoginState, idToken);
                                LogUtil.d("google url:" + url);
                                cwvMain.loadUrlOrHtml(url);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                    return false;
                } else if (BaseUtil.equals(host, "https://open.weixin.qq.com/connect/qrconnect")) {
                    wxRedirectUri = HtmlUtil.getParamsValue(url, "redirect_uri");
                    WeChatUtil.gotoWeChatAuth();
                    return false;
                } else if (BaseUtil.equals(host, "https://graph.qq.com/oauth2.0/authorize")) {
                    qqRedirectUri = HtmlUtil.getParamsValue(url, "redirect_uri");
                    ApiRequest.getInstance().report("android_log", "qqRedirectUri:" + qqRedirectUri);
                    QQUtil.login(MainActivity.this);
                    return false;
                } else if (url.contains("wx.tenpay.com")) {
                    // Payment pages only check whether the matching app is installed and show a
                    // toast when it is missing. Both branches still return false.
                    if (!AppUtil.isInstallApp(MainActivity.this, "com.tencent.mm")) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_66));
                    }
                    return false;
                } else if (url.contains("mclient.alipay.com")) {
                    if (!AppUtil.isInstallApp(MainActivity.this, "com.eg.android.AlipayGphone")) {
                        ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_73));
                    }
                    return false;
                } else if (url.startsWith("weixin://wap/pay?")) {
                    // WeChat and Alipay scheme links are handed to the system as ACTION_VIEW
                    // intents. The Alipay branch has no return of its own and reaches the final
                    // return true.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("alipays://platformapi/startApp")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Cookies are synced at each page start; the result is only logged.
                LogUtil.d("onPageStarted syncCookie:" + ChromeWebView.syncCookie(url));
            }

            @Override
            public void onProgressChanged(int newProgress) {
                // Progress 0 shows the bar container and 100 hides it; values in between only move
                // the bar.
                rpbMain.setProgress(newProgress);
                if (newProgress == 0) {
                    flyRpbMain.setVisibility(View.VISIBLE);
                } else if (newProgress == 100) {
                    flyRpbMain.setVisibility(View.GONE);
                }
            }

            @Override
            public void onUrlLoadFail(WebView view, int errorCode, CharSequence description) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtil.d("onPageFinished:" + url);
                // onPageFinished hides the bar as well, so the bar is gone even if progress never
                // reported 100. Any exception from the view is printed and ignored.
                try {
                    flyRpbMain.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // When the launch intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, finish() is requested. The
        // layout id is still returned either way.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
        return R.layout.activity_main;
    }

    @Override
    protected ChromeWebView initView() {
        // Makes the status bar translucent and pads the root layout by the status bar height so
        // that page content starts below it; onResume repeats the padding. cwvMain is wired to
        // this activity's hasNetWork and returned as the base activity's web view.
        StatusBarUtil.setTransucentStatus(this, true);
        HolderUtil.getRootLayout(this).setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
        this.cwvMain = findViewById(R.id.cwv_main);
        this.flyRpbMain = findViewById(R.id.fly_rpb_main);
        this.rpbMain = findViewById(R.id.rpb_main);
        this.rpbMain.setProgress(0);
        this.cwvMain.setGetNetWorkState(this);
        return this.cwvMain;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("onResume");
        // Portrait is requested. A shared RxTimerTool then polls every 500 and requests portrait
        // again until the screen reports portrait, at which point the timer cancels itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        RxTimerTool tool = RxTimerTool.getInstance();
        tool.interval(500, number -> {
            if (!AppTopUtils.isScreenPortrait(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                tool.cancel();
            }
        });
        HolderUtil.getRootLayout(this).setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);

        // When the stored auth flag is set, user info and ad config are refreshed on every resume.
        // The ad config only takes effect in init on a later launch.
        boolean auth = (boolean) SPUtil.getSP(AppContext.getContext(), "auth", false);
        if (auth) {
            requestUserInfo();
            requestAdConfig();
        }

        // Because && binds tighter than ||, device or room mode always calls gameOut, while cloud
        // mode calls it only when no CloudGameActivity is alive. gameOut receives the mode and
        // session id that the launch paths left in RtConstants.
        if (RtConstants.gameMode.equals("device") || RtConstants.gameMode.equals("room") || RtConstants.gameMode.equals("cloud") && !RtActivityManager.get().isContainActivity(CloudGameActivity.class)) { //从游戏流程或修改设备流程返回，关闭游戏
            JavaScriptMethod.gameOut(RtConstants.gameMode, RtConstants.sc_id);
        }
        // A parked queue id is played only when the queue service also reports success. isQueSucc
        // is cleared first, so a second resume does not start the game again.
        if (CloudGameQueService.isQueSucc) {
            if (play_queue_id != 0) {
                CloudGameQueService.isQueSucc = false;
                LogUtil.d("onResume：开始游戏");
                playCloudGameInternal(play_queue_id);
            }
        }
        // A dialog with a parked bean is shown once the app is in front with MainActivity current.
        // A dialog without a bean does nothing, so a dialog already shown does not trigger another
        // check. A missing dialog, or one without a content view, starts a new check.
        if (!isFinishing()) {
            if (appUpdateDialog != null && appUpdateDialog.getTvUpdateContent() != null) {
                if (AppTopUtils.isTopApp(this) && RtActivityManager.get().getCurrentActivity() instanceof MainActivity) {
                    AppUpdateInfoBean tag = (AppUpdateInfoBean) appUpdateDialog.getTvUpdateContent().getTag(R.id.tag_first);
                    if (tag != null) {
                        appUpdateDialog.show(tag.getIs_force_upgrade() == 1, 1001009, tag.getVersion_code(), tag.getContent(), tag.getVersion_url(), tag.getMd5());
                    }
                }
            } else {
                requestCheckUpdateApp();
            }
        }
        LogUtil.d("[devlog]resume !!!!");
        // Runs last on every resume, after queue and update handling.
        showEnterCloudGamePageDialog();
    }

    /**
     * Offers a return to a minimized cloud game. The offer needs launch extras, a running
     * CloudGameMinimizeService, a start_game_mode extra, showSplash set to true and a live
     * CloudGameActivity. If extras are missing or the service is not running, it simply returns.
     * When a later check fails, the intent is cleared so the offer is not repeated on the next
     * resume.
     */
    private void showEnterCloudGamePageDialog() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        if (!CloudGameMinimizeService.isServiceWork(this, CloudGameMinimizeService.class.getName())) {
            return;
        }
        JyConfig.START_GAME_MODE mode = (JyConfig.START_GAME_MODE) bundle.getSerializable("start_game_mode");
        if (mode != null && bundle.getBoolean("showSplash", false)) {
            Activity activity = RtActivityManager.get().getAppointActivity(CloudGameActivity.class);
            if (activity != null && !activity.isFinishing()) {
                // If the prompt is already showing, this call cancels it and shows nothing new, so
                // two resumes in a row toggle it.
                if (enterCloudGameAlertDialog != null && enterCloudGameAlertDialog.isShowing()) {
                    enterCloudGameAlertDialog.cancel();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.text_74) + "？");
                builder.setNegativeButton(R.string.dialog_que_succ_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetIntentNull();
                        dialog.cancel();
                        enterCloudGameAlertDialog = null;
                    }
                });
                // Confirm reopens CloudGameActivity in a new task with the same extras. It then
                // posts a map with stop_cloud_game_mini_server for EventBus subscribers and stops
                // the minimize service.
                builder.setPositiveButton(R.string.dialog_que_succ_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        resetIntentNull();
                        dialog.cancel();
                        Intent intent = new Intent(MainActivity.this, CloudGameActivity.class);
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // 发送信息告知服务停止
                        Map<String, Object> map = new HashMap<>();
                        map.put("stop_cloud_game_mini_server", true);
                        EventBus.getDefault().post(map);

                        CloudGameMinimizeService.stop(getApplicationContext());
                        enterCloudGameAlertDialog = null;
                    }
                });
                enterCloudGameAlertDialog = builder.create();
                enterCloudGameAlertDialog.setCanceledOnTouchOutside(false);
                enterCloudGameAlertDialog.show();
            } else {
                // 界面已确实被销毁
                resetIntentNull();
            }
        } else {
            resetIntentNull();
        }
    }

    /**
     * Replaces the intent with one that holds an empty extras bundle. getExtras is then non-null,
     * but start_game_mode reads as null and the prompt path ends in its reset branch.
     */
    private void resetIntentNull() {
        Intent intent = new Intent();
        intent.putExtras(new Bundle());
        setIntent(intent);
    }

    /**
     * Stores the new intent so that the following onResume reads its extras for the minimize
     * prompt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.e("==============================onNewIntent被调用");
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * 请求用户信息
     */
    private void requestUserInfo() {
        // Skipped when RtConstants holds no token. On status 200 the user_key is saved and set as
        // the crash-report user id, and the nickname is saved. Each is written only when non-empty
        // and different from the saved value, so repeated resumes do not rewrite preferences.
        if (BaseUtil.isEmptyStr(RtConstants.userToken)) return;
        OpenApiRequest.requestUserInfo(new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("requestUserInfo onResponse===" + body + ",code===" + code + ",msg===" + msg);
                if (!BaseUtil.isEmptyStr(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int status = jsonObject.optInt("status");
                        if (status == 200) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            String user_key = dataObject.optString("user_key");
                            String nickname = dataObject.optString("nickname");
                            if (!BaseUtil.isEmptyStr(user_key)) {
                                String userKeyTemp = (String) SPUtil.getSP(AppContext.getContext(), "userKey", "");
                                if (BaseUtil.isEmptyStr(userKeyTemp) || !userKeyTemp.equals(user_key)) {
                                    CrashReport.setUserId(AppContext.getContext(), user_key);
                                    SPUtil.setSP(AppContext.getContext(), "userKey", user_key);
                                }
                            }
                            if (!BaseUtil.isEmptyStr(nickname)) {
                                String nicknameTemp = (String) SPUtil.getSP(AppContext.getContext(), "userNickname", "");
                                if (BaseUtil.isEmptyStr(nicknameTemp) || !nicknameTemp.equals(nickname)) {
                                    SPUtil.setSP(AppContext.getContext(), "userNickname", nickname);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.e("请求分享数据解析发生异常===" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    private void requestAdConfig() {
        LogUtil.d("准备请求requestAdConfig===");
        // On status 200, the firm value in the data object is saved as adConfig, which init reads
        // on the next launch; the device model "jingyun" saves 0 instead. A failure only logs,
        // leaving the previous adConfig in place.
        OpenApiRequest.requestAdConfig(new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("requestAdConfig onResponse===" + body + ",code===" + code + ",msg===" + msg);
                if (!BaseUtil.isEmptyStr(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int status = jsonObject.optInt("status");
                        if (status == 200) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            LogUtil.d("Build.MODEL : " + Build.MODEL);
                            if (Build.MODEL.equals("jingyun")) {
                                SPUtil.setSP(MainActivity.this, "adConfig", 0); // 京云限制广告
                            } else {
                                SPUtil.setSP(MainActivity.this, "adConfig", dataObject.optInt("firm"));
                            }
                            LogUtil.d("requestAdConfig adConfig:" + dataObject.optInt("firm"));
                        }
                    } catch (JSONException e) {
                        LogUtil.e("requestAdConfig 请求广告配置数据解析发生异常===" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("请求广告配置失败===" + e.getMessage());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back-key handling depends on the current history entry. A URL without '#' exits through
        // ClickUtil. Otherwise the fragment from '#' up to any '?' is compared with the root
        // pages; for example, a URL ending in "#/contant/set?x=1" gives "#/contant/set". On a root
        // page, or on a URL that contains "login" or ends in "/#/", a first press shows a toast
        // and a quick second press exits. Any other page goes back in the web history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            WebBackForwardList webBackForwardList = cwvMain.copyBackForwardList();
            if (webBackForwardList.getCurrentItem() != null) {
                String originalUrl = webBackForwardList.getCurrentItem().getUrl();
                boolean isGoBack = true;
                if (!originalUrl.contains("#")) {
                    return ClickUtil.build(1).isExit(this, keyCode);
                }
                if (!TextUtils.isEmpty(originalUrl)) {
                    String htmlUrl = originalUrl.substring(originalUrl.indexOf("#"));
                    if (htmlUrl.contains("?")) {
                        htmlUrl = htmlUrl.substring(0, htmlUrl.indexOf("?"));
                    }
                    LogUtil.d("onKeyDown htmlUrl:" + originalUrl);
                    if ("#/contant/partner".equals(htmlUrl) || "#/contant/equipment/mine_equip".equals(htmlUrl) || "#/contant/room/roomlist".equals(htmlUrl) || "#/contant/set/setinfo_index".equals(htmlUrl) ||
                            "#/contant/cloudgame/gameindex".equals(htmlUrl) || "#/contant/set".equals(htmlUrl) || originalUrl.contains("login") || originalUrl.endsWith("/#/")) {
                        ClickUtil.build(2).isExit(keyCode, new ClickUtil.ClickSumListener() {
                            @Override
                            public void onSingleClick() {
                                ToastUtil.Toast(MainActivity.this, getResources().getString(R.string.text_click_exit));
                            }

                            @Override
                            public void onDoubleClick() {
                                // System.exit(0) runs in the callback passed to clearDevice, so
                                // the process stays up until that request answers.
                                ApiRequest.getInstance().clearDevice(response -> System.exit(0));
                            }
                        });
                        isGoBack = false;
                    }
                }
                if (isGoBack) {
                    cwvMain.goBack();
                }
                // Returns false after handling, including the go-back case. With no current
                // history item, handling falls through to the base handler.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A repeated call with the same non-empty token returns at once; an empty token is never
     * treated as a repeat. A new token reruns afterLoginInit, checks the queue and user info, then
     * fetches a cloud token and initialises the SDK.
     */
    public void getCloudToken(String userToken) {
        if (!BaseUtil.isEmptyStr(userToken) && userToken.equals(RtConstants.userTokenOld)) {
            return;
        }
        afterLoginInit();
        reqMyQue();
        requestUserInfo();
        RtConstants.userTokenOld = userToken;
        // The serial is kept, or generated when empty, while the stored auth flag is true.
        // Otherwise it is cleared to an empty string. It is passed to initCloudSdk below.
        boolean auth = (boolean) SPUtil.getSP(AppContext.getContext(), "auth", false);
        CloudGameConfig.sn = auth ? (BaseUtil.isEmptyStr(CloudGameConfig.sn) ? CommonUtil.generateSN((Application) AppContext.getContext()) : CloudGameConfig.sn) : "";
        LogUtil.d("getCloudToken sn: " + CloudGameConfig.sn);
        OpenApiRequest.getToken("https://www.playcloud.example/jyapi/getToken", new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("getToken code: " + code);
                LogUtil.d("getToken msg: " + msg);
                // Only HTTP 200 with a body status of 200 reaches initCloudSdk. Any other status,
                // malformed JSON or a transport failure shows a toast with the body or the
                // exception message.
                if (code == 200) {
                    Gson gson = new Gson();
                    try {
                        getTokenEntity resp = gson.fromJson(body, getTokenEntity.class);
                        if (resp != null && resp.status == 200) {
                            LogUtil.d("OpenApiRequest.getToken 获取 token");
                            initCloudSdk("https://www.playcloud.example/", "", resp.data.token, CloudGameConfig.sn);
                        } else {
                            MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_75) + " | " + body));
                            LogUtil.d("OpenApiRequest.getToken 获取token失败|" + body);
                        }
                    } catch (JsonSyntaxException e) {
                        MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_75) + "！|" + getResources().getString(R.string.text_76) + " | " + body));
                        e.printStackTrace();
                    }
                } else {
                    LogUtil.w("获取token失败！|" + code + "|" + msg);
                    MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_77) + "！ | " + body));
                }
            }

            @Override
            public void onFailure(Exception e) {
                MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_77) + "！ | " + e.getMessage()));
            }
        });
    }

    private void reqMyQue() {
        // Called from getCloudToken. Only status 201 is acted on: the position and queue id go to
        // CloudGameConfig, a start command is posted, and the prompt and toast appear. The toast
        // shows queue_pos + 1, so position 0 reads as 1. Any parse failure is logged.
        OpenApiRequest.requestMyQueue(new HttpResultListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                Gson gson = new Gson();
                try {
                    playGameEntity resp = gson.fromJson(body, playGameEntity.class);
                    if (resp == null) return;
                    if (resp.status == 201) {
                        JSONObject object = new JSONObject(body);
                        JSONObject data = object.optJSONObject("data");
                        int queue_pos = data.optInt("queue_pos");
                        int play_queue_id = data.optInt("play_queue_id");
                        String gameIcon = data.optString("game_icon");
                        CloudGameConfig.play_queue_id = play_queue_id;
                        CloudGameConfig.queue_pos = queue_pos;
                        sendStartQue(play_queue_id, play_queue_id, RtConstants.gameName, gameIcon);
                        MainHandler.getInstance().post(() -> {
                            showCloudGameQuePromptDialog(data.optJSONObject("queue_object"));
                            ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_52) + " " + (queue_pos + 1) + getResources().getString(R.string.text_54), 2000);
                        });
                    }
                } catch (Exception e) {
                    LogUtil.e("reqMyQue JsonSyntaxException:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    private void initCloudSdk(String api_domin, String signKey, String token, String sn) {
        // Turns on SDK logging and loads the SDK with the given domain, key, token and serial.
        // Success copies RtConstants.bs_render_type into JyConfig; failure shows a toast with the
        // code and message.
        WhaleCloud.getInstance().isShowLog(true);
        WhaleCloud.getInstance().sdkLoading(getApplication(), signKey, api_domin, token, sn, new WhaleCloud.OnSdkListener() {
            @Override
            public void onSdkFail(int code, String msg) {
                LogUtil.d("SDK 初始化失败|" + code + "|" + msg);
                MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_78) + "|" + code + "|" + msg));
            }

            @Override
            public void onSdkSucc() {
                LogUtil.d("SDK 初始化成功");
                JyConfig.getInstance().bs_render_type = RtConstants.bs_render_type;
            }
        });
    }

    private void getCloudGameSettings() {
        // The cached face level must be a decimal integer string. Otherwise Integer.valueOf throws
        // NumberFormatException, which propagates to the caller.
        String faceLevel = CacheManager.getFaceLevel();
        CloudGameConfig.gamePara.display_grade = Integer.valueOf(faceLevel);
    }

    /**
     * Builds a fresh GamePara holding only the game key and the ad flag (ad == 1), leaving
     * CloudGameConfig.gamePara untouched. A null entity does nothing.
     */
    private void playEmulatorGame(jsPlayGameEntity resp) {
        if (resp != null) {
            GamePara gamePara = new GamePara();
            gamePara.game_key = resp.game_key;
            gamePara.showAd = resp.ad == 1;
            playEmulatorGameInternal(gamePara);
        }
    }

    /**
     * Works like playEmulatorGame, but hands the fresh GamePara to the H5 download path.
     */
    private void playH5Game(jsPlayGameEntity resp) {
        if (resp != null) {
            GamePara gamePara = new GamePara();
            gamePara.game_key = resp.game_key;
            gamePara.showAd = resp.ad == 1;
            playH5GameInternal(gamePara);
        }
    }


    /**
     * 开始游戏
     */
    public void playGame(String pw) {
        // Dispatches on the page's type field: 2 starts an emulator game, 3 an H5 game, and any
        // other value a cloud game. For {"type":3,"game_key":"g","ad":1}, the H5 path runs with
        // ads on. The ad flag and handle image go into CloudGameConfig first for every type. Only
        // JSON syntax errors are caught here.
        LogUtil.d("playCloudGame: " + pw);
        try {
            Gson gson = new Gson();
            jsPlayGameEntity resp = gson.fromJson(pw, jsPlayGameEntity.class);
            if (resp != null) {
                CloudGameConfig.is_show_ad = resp.ad;
                CloudGameConfig.game_handle_img = resp.game_handle_img;
                LogUtil.i("resp.ad====" + resp.ad);
                if (resp.type == 2) {
                    LogUtil.d("启动模拟器游戏");
                    playEmulatorGame(resp);
                } else if (resp.type == 3) {
                    LogUtil.d("启动H5游戏");
                    playH5Game(resp);
                } else {
                    LogUtil.d("启动云游戏");
                    playCloudGame(resp);
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared CloudGameConfig.gamePara from the page entity. Room, archive and room-user
     * ids arrive as strings, are parsed with Integer.valueOf, and default to 0. The save fields
     * default to an empty string. It also clears CloudGameConfig.play_queue_id and sets
     * RtConstants.gameName to the game key.
     */
    public void playCloudGame(jsPlayGameEntity resp) {
        LogUtil.d("playGame: " + resp.toString());
        getCloudGameSettings();
        CloudGameConfig.gamePara.showAd = resp.ad == 1;
        CloudGameConfig.gamePara.game_key = resp.game_key;
        RtConstants.gameName = CloudGameConfig.gamePara.game_key;
        if (resp.room_id != null) {
            LogUtil.d("room_id:" + resp.room_id);
            CloudGameConfig.gamePara.room_id = Integer.valueOf(resp.room_id);
        } else {
            CloudGameConfig.gamePara.room_id = 0;
        }
        if (resp.save_time != null) {
            LogUtil.d("save_time:" + resp.save_time);
            CloudGameConfig.gamePara.save_time = resp.save_time;
        } else {
            CloudGameConfig.gamePara.save_time = "";
        }
        if (resp.save_from != null) {
            LogUtil.d("save_from:" + resp.save_from);
            CloudGameConfig.gamePara.save_from = resp.save_from;
        } else {
            CloudGameConfig.gamePara.save_from = "";
        }
        if (resp.archive_id != null) {
            LogUtil.d("archive_id:" + resp.archive_id);
            CloudGameConfig.gamePara.archive_id = Integer.valueOf(resp.archive_id);
        } else {
            CloudGameConfig.gamePara.archive_id = 0;
        }
        if (resp.room_user_id != null) {
            LogUtil.d("archive_id:" + resp.archive_id);
            CloudGameConfig.gamePara.room_user_id = Integer.valueOf(resp.room_user_id);
        } else {
            CloudGameConfig.gamePara.room_user_id = 0;
        }
        CloudGameConfig.play_queue_id = 0;
        LogUtil.d("playCloudGame game_key: " + CloudGameConfig.gamePara.game_key);
        // While the queue service is queueing, nothing starts until a dialog button is pressed.
        // For the same game, the user can keep waiting or post a stop. For a different game, the
        // user can keep the old queue or post a stop and start this game with queue id 0. The
        // dialogs are built on the UI thread with mContext.
        if (CloudGameQueService.isQue) {
            if (CloudGameQueService.game_key.equals(RtConstants.gameName)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.dialog_que_continue);
                        builder.setNegativeButton(R.string.dialog_que_continue_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("取消当前游戏排队:" + RtConstants.gameName);
                                sendStopQue(RtConstants.gameName);
                            }
                        });
                        builder.setPositiveButton(R.string.dialog_que_succ_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("继续当前游戏排队:" + RtConstants.gameName);
                            }
                        });
                        builder.create().show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setMessage(R.string.dialog_que_change);
                        builder.setNegativeButton(R.string.dialog_que_change_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("继续老游戏排队:" + CloudGameQueService.game_key);
                            }
                        });
                        builder.setPositiveButton(R.string.dialog_que_change_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LogUtil.d("停止老的游戏排队:" + CloudGameQueService.game_key + "开始新游戏：" + RtConstants.gameName);
                                sendStopQue(RtConstants.gameName);
                                playCloudGameInternal(0);
                            }
                        });
                        builder.create().show();
                    }
                });
            }
            return;
        } else {
            playCloudGameInternal(0);
        }
    }

    /**
     * 接管游戏
     */
    public void takePlayCloudGame(String pw) {
        // The handle image is cleared before parsing so a failed parse does not keep the previous
        // game's image. The parsed sc_id, ad flag and image go into CloudGameConfig, and then
        // takePlayCloudGameInternal requests the takeover. A syntax error shows a toast with the
        // raw payload and closes the loading dialog.
        CloudGameConfig.game_handle_img = null;
        LogUtil.d("takePlayCloudGame: " + pw);
        getCloudGameSettings();
        try {
            Gson gson = new Gson();
            jsTakePlayGameEntity resp = gson.fromJson(pw, jsTakePlayGameEntity.class);
            CloudGameConfig.as_sc_id = resp.sc_id;
            CloudGameConfig.is_show_ad = resp.ad;
            CloudGameConfig.game_handle_img = resp.game_handle_img;
            LogUtil.d("takePlayCloudGame as_sc_id: " + CloudGameConfig.as_sc_id);
            LogUtil.d("CloudGameConfig.game_handle_img:" + CloudGameConfig.game_handle_img);
            LogUtil.d("takePlayCloudGame as_sc_id: " + CloudGameConfig.as_sc_id);
            takePlayCloudGameInternal();
        } catch (JsonSyntaxException e) {
            MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_79) + "|" + getResources().getString(R.string.text_76) + " | " + pw));
            MainHandler.getInstance().post(loadGameDialog::cancel);
            e.printStackTrace();
        }
    }

    /**
     * 重连
     */
    public void reconCloudGame(String pw) {
        // Parses the same way as takePlayCloudGame but continues with reconCloudGameInternal. A
        // syntax error only shows a toast.
        CloudGameConfig.game_handle_img = null;
        LogUtil.d("reconCloudGame: " + pw);
        getCloudGameSettings();
        try {
            Gson gson = new Gson();
            jsTakePlayGameEntity resp = gson.fromJson(pw, jsTakePlayGameEntity.class);
            CloudGameConfig.as_sc_id = resp.sc_id;
            CloudGameConfig.is_show_ad = resp.ad;
            CloudGameConfig.game_handle_img = resp.game_handle_img;
            LogUtil.d("CloudGameConfig.is_show_ad:" + CloudGameConfig.is_show_ad);
            LogUtil.d("CloudGameConfig.game_handle_img:" + CloudGameConfig.game_handle_img);
            LogUtil.d("reconCloudGame as_sc_id: " + CloudGameConfig.as_sc_id);
            reconCloudGameInternal();
        } catch (JsonSyntaxException e) {
            MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_80) + "|" + getResources().getString(R.string.text_76) + " | " + pw));
            e.printStackTrace();
        }
    }

    /**
     * @param mode 启动方式：正常开始游戏、重连或接管
     */
    private boolean startCloudGame(String result, JyConfig.START_GAME_MODE mode) {
        // Turns a play response into a reconnect or takeover launch. It returns false for a null
        // response, a status other than 200, or a result that fails to decrypt or decrypts to
        // null. It returns true once the decrypted JSON has been read, even when sc_id is not
        // positive.
        LogUtil.d("startCloudGame mode:" + mode);
        try {
            playGameEntity resp = new Gson().fromJson(result, playGameEntity.class);
            if (resp == null || resp.status != 200) {
                return false;
            }
            String play;
            try {
                play = AESCBCUtil.decrypt(resp.data.result);
                if (play == null) {
                    return false;
                }
                CloudGameConfig.gameString = play;
                LogUtil.d("startCloudGame decode gameString -|" + CloudGameConfig.gameString);
            } catch (Exception e) {
                LogUtil.e("startCloudGame decode gameString fail" + e.getMessage());
                MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_81)));
                e.printStackTrace();
                return false;
            }
            // A decrypted string that is not valid JSON lands in the outer catch and returns
            // false.
            JSONObject jsonObject = new JSONObject(play);
            int enable_restart = jsonObject.optInt("enable_restart");
            LogUtil.d("enableRestart: " + enable_restart);
            int sc_id = jsonObject.optInt("sc_id");
            int record_id = jsonObject.optInt("record_id");
            String gameIcon = jsonObject.optString("game_icon");
            CloudGameConfig.as_sc_id = sc_id;
            CloudGameConfig.record_id = record_id;
            LogUtil.d("startCloudGame  as_sc_id :" + CloudGameConfig.as_sc_id);
            CloudGameConfig.handle_custom_id = resp.data.handle_custom_id;
            LogUtil.d("startCloudGame  handle_custom_id :" + CloudGameConfig.handle_custom_id);

            // sc_id and the mode "cloud" are written to RtConstants before the sc_id check, so
            // onResume's gameOut sees cloud mode even for a rejected session.
            RtConstants.sc_id = String.valueOf(CloudGameConfig.as_sc_id);
            RtConstants.gameMode = "cloud";
            // A decrypted sc_id of 0 or below is reported and shown as a toast instead of opening
            // the game. The method still returns true, so the caller also shows its starting
            // toast.
            if (sc_id <= 0) {
                ApiRequest.getInstance().report("android_log", "sc_id error" + "| startCloudGame 会话ID <=0" + ",JyConfig.START_GAME_MODE:" + mode);
                MainHandler.getInstance().post(() -> {
                    ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_82));
                });
            } else {
                Play.PlayInfo playInfo = new Play.PlayInfo(gameIcon, sc_id, CloudGameConfig.is_show_ad == 1);
                playInfo.setHandle_custom_id(resp.data.handle_custom_id);
                Play.cloudGame(MainActivity.this, mode, playInfo, enable_restart == 1);
            }
            return true;
        } catch (Exception e) {
            LogUtil.d("startCloudGame fail json:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private void reconCloudGameInternal() {
        // The loading dialog is posted before the request and cancelled after every response or
        // failure. The request carries the session id and display grade set by reconCloudGame.
        // startCloudGame's result picks the starting toast or the failure toast.
        MainHandler.getInstance().post(loadGameDialog::show);
        OpenApiRequest.reconPlayGame(CloudGameConfig.as_sc_id, CloudGameConfig.gamePara.display_grade, new HttpResultListener() {

            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("reconCloudGameInternal -|" + body);
                LogUtil.d("reconCloudGameInternal -|" + code + "|" + msg);
                if (startCloudGame(body, JyConfig.START_GAME_MODE.GAME_MODE_RECONNECT)) {
                    LogUtil.d("重连游戏启动中");
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_83));
                    });
                } else {
                    LogUtil.d("重连游戏失败");
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_80));
                    });
                }
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }

            @Override
            public void onFailure(Exception e) {
                MainHandler.getInstance().post(() -> {
                    ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_84));
                });
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }
        });
    }

    private void takePlayCloudGameInternal() {
        // Mirrors reconCloudGameInternal in takeover mode. A transport failure only logs and
        // closes the loading dialog, with no toast.
        MainHandler.getInstance().post(loadGameDialog::show);
        OpenApiRequest.takePlayGame(CloudGameConfig.as_sc_id, CloudGameConfig.gamePara.display_grade, new HttpResultListener() {

            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("takePlayCloudGameInternal -|" + body);
                LogUtil.d("takePlayCloudGameInternal -|" + code + "|" + msg);
                if (startCloudGame(body, JyConfig.START_GAME_MODE.GAME_MODE_TAKEOVER)) {
                    LogUtil.d("接管游戏启动中");
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_85));
                    });
                } else {
                    LogUtil.d("接管游戏失败");
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_79));
                    });
                }
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d("接管游戏出错");
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }
        });
    }

    private void playH5GameInternal(GamePara gamePara) {
        // The dialog is shown directly here rather than posted through MainHandler as in the cloud
        // and emulator paths.
        if (loadGameDialog != null) {
            loadGameDialog.show();
        }


        // Requests a play session with queue id 0. A null response or a status other than 200
        // shows a toast with the HTTP message. Otherwise the decrypted result supplies the game
        // key, zip link, md5 and sc_id for the download.
        OpenApiRequest.playGame("https://www.playcloud.example/jyapi/playGame", gamePara, 0, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("startPlayH5Game -|" + body);
                LogUtil.d("startPlayH5Game -|" + code + "|" + msg);

                Gson gson = new Gson();
                playGameEntity resp = gson.fromJson(body, playGameEntity.class);
                if (resp == null || resp.status != 200) {
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_87) + " | " + msg);
                        if (!isFinishing() && loadGameDialog != null && loadGameDialog.isShowing()) {
                            loadGameDialog.dismiss();
                        }
                    });
                    return;
                }

                try {
                    // 解码
                    String result = AESCBCUtil.decrypt(resp.data.result);

                    JSONObject jsonObject = new JSONObject(result);
                    String game_key = jsonObject.optString("game_key");
                    String version = jsonObject.optString("version");
                    String md5 = jsonObject.optString("md5");
                    String downLink = jsonObject.optString("down_link");
                    int sc_id = jsonObject.optInt("sc_id");

                    // ZipUtils downloads the archive and is given the md5. Progress rewrites the
                    // dialog hint with the percentage, and success or error restores the default
                    // hint and dismisses the dialog.
                    ZipUtils.downloadZip(getApplicationContext(), downLink, md5, new DownloadZipListener() {
                        @Override
                        public void onSuccess(File f, String path) {
                            if (loadGameDialog != null) {
                                loadGameDialog.setHint(getResources().getString(R.string.text_64));
                            }

                            LogUtil.i("download onSuccess:" + f.length());
                            try {

                                // The archive is unzipped into the app files directory. The entry
                                // page is "file:" + directory + listener path + separator +
                                // "index.html". No separator is added between the directory and
                                // the path, so the directory string's own ending decides the join.
                                // An unzip or launch error is printed, and the dialog still
                                // closes.
                                String dir = FileUtil.getFilesPath(getApplicationContext(), "");

                                ZipUtils.UnZipFolder(f.getAbsolutePath(), dir);
                                String url = "file:" + dir + path + File.separator + "index.html";
                                Play.h5Game(MainActivity.this, new Play.PlayInfo(url, game_key, sc_id, gamePara.showAd));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!isFinishing() && loadGameDialog.isShowing()) {
                                loadGameDialog.dismiss();
                            }
                        }

                        @Override
                        public void onLoading(int percent) {
                            LogUtil.i("download onLoading:" + percent);
                            if (loadGameDialog != null) {
                                loadGameDialog.setHint(getResources().getString(R.string.text_86) + "：" + percent + "%");
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            LogUtil.e("download exception:" + e.getMessage());
                            loadGameDialog.setHint(getResources().getString(R.string.text_64));
                            if (!isFinishing() && loadGameDialog != null && loadGameDialog.isShowing()) {
                                loadGameDialog.dismiss();
                            }
                        }
                    });

                    LogUtil.i("result.data :" + jsonObject.toString());
                } catch (Exception e) {
                    LogUtil.e("OpenApiRequest.playGame fail" + e.getMessage());

                    e.printStackTrace();
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_87));
                        if (!isFinishing() && loadGameDialog != null && loadGameDialog.isShowing()) {
                            loadGameDialog.dismiss();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d("startPlayH5Game onFailure|" + e.getMessage());
                MainHandler.getInstance().post(() -> {
                    ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_88));
                    if (!isFinishing() && loadGameDialog != null && loadGameDialog.isShowing()) {
                        loadGameDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Starts a cloud game with queue id 0 for a fresh start, or with the id handed back when a
     * queue completes. Cancelling the prompt and showing the dialog are posted, and isQueSucc is
     * cleared at once so that onResume does not replay the same success.
     */
    private void playCloudGameInternal(int play_queue_id) {
        MainHandler.getInstance().post(() -> {
            if (rtCloudGameQuePromptDialog != null) {
                try {
                    rtCloudGameQuePromptDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (loadGameDialog != null) {
                loadGameDialog.show();
            }
        });
        CloudGameQueService.isQueSucc = false;
        OpenApiRequest.playGame("https://www.playcloud.example/jyapi/playGame", CloudGameConfig.gamePara, play_queue_id, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("playCloudGameInternal -|" + body);
                LogUtil.d("playCloudGameInternal -|" + code + "|" + msg);
                Gson gson = new Gson();
                try {
                    playGameEntity resp = gson.fromJson(body, playGameEntity.class);
                    if (resp == null) {
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                        return;
                    }
                    // On status 200, the parked queue id is cleared and the result decrypted into
                    // CloudGameConfig.gameString. The session then launches in normal mode, unless
                    // sc_id is 0 or below, in which case it is reported and shown as a toast. A
                    // decrypt failure shows a toast, closes the dialog and returns.
                    if (resp.status == 200) {
                        MainActivity.this.play_queue_id = 0;
                        LogUtil.d("OpenApiRequest.playGame result.data :" + CloudGameConfig.gameString);
                        try {
                            String play = AESCBCUtil.decrypt(resp.data.result);
                            CloudGameConfig.gameString = play;
                            LogUtil.d("OpenApiRequest.playGame decode gameString -|" + CloudGameConfig.gameString);
                        } catch (Exception e) {
                            LogUtil.e("OpenApiRequest.playGame decode gameString fail" + e.getMessage());
                            MainHandler.getInstance().post(() -> {
                                ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_81));
                            });
                            e.printStackTrace();
                            MainHandler.getInstance().post(loadGameDialog::cancel);
                            return;
                        }
                        JSONObject jsonObject = new JSONObject(CloudGameConfig.gameString);
                        int enable_restart = jsonObject.optInt("enable_restart");
                        LogUtil.d("enableRestart: " + enable_restart);
                        int sc_id = jsonObject.optInt("sc_id");
                        int record_id = jsonObject.optInt("record_id");
                        int gameType = jsonObject.optInt("game_type");
                        String gameIcon = jsonObject.optString("game_icon");
                        LogUtil.d("OpenApiRequest.playGame  game_type :" + RtConstants.gameMode);
                        CloudGameConfig.as_sc_id = sc_id;
                        RtConstants.sc_id = String.valueOf(sc_id);
                        RtConstants.gameMode = "cloud";
                        LogUtil.d("OpenApiRequest.playGame  as_sc_id :" + RtConstants.sc_id);
                        CloudGameConfig.handle_custom_id = resp.data.handle_custom_id;
                        LogUtil.d("OpenApiRequest.playGame  handle_custom_id :" + CloudGameConfig.handle_custom_id);
                        CloudGameConfig.record_id = record_id;
                        if (sc_id <= 0) {
                            ApiRequest.getInstance().report("android_log", "sc_id error" + "| playCloudGameInternal 会话ID <=0,");
                            MainHandler.getInstance().post(() -> {
                                ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_82));
                            });
                        } else {
                            Play.PlayInfo playInfo = new Play.PlayInfo(gameIcon, sc_id, CloudGameConfig.is_show_ad == 1);
                            playInfo.setHandle_custom_id(resp.data.handle_custom_id);
                            Play.cloudGame(MainActivity.this, JyConfig.START_GAME_MODE.GAME_MODE_NORMAL, playInfo, enable_restart == 1 ? true : false);
                        }
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                    } else if (resp.status == 201) {
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                        JSONObject object = new JSONObject(body);
                        JSONObject data = object.optJSONObject("data");
                        LogUtil.e("data===" + data.toString());
                        int queue_pos = data.optInt("queue_pos");
                        int play_queue_id = data.optInt("play_queue_id");
                        String gameIcon = data.optString("game_icon");
                        CloudGameConfig.play_queue_id = play_queue_id;
                        CloudGameConfig.queue_pos = queue_pos;
                        sendStartQue(play_queue_id, play_queue_id, RtConstants.gameName, gameIcon);
                        MainHandler.getInstance().post(() -> {
                            showCloudGameQuePromptDialog(data.optJSONObject("queue_object"));
                            ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_52) + " " + (queue_pos + 1) + getResources().getString(R.string.text_53), 2000);
                        });
                    } else {
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                        MainHandler.getInstance().post(() -> {
                            ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_87) + "|" + resp.status + " | " + resp.msg);
                        });
                    }
                } catch (Exception e) {
                    // Any exception, including malformed JSON, closes the dialog and shows a toast
                    // with its message.
                    MainHandler.getInstance().post(loadGameDialog::cancel);
                    MainHandler.getInstance().post(() -> {
                        ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_87) + "|" + e.getMessage() + " | ");
                    });
                    LogUtil.e("JsonSyntaxException:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), "playGame onFailure|" + e.getMessage()));
                LogUtil.d("as_playGame onFailure|" + e.getMessage());
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }
        });

    }


    private void playEmulatorGameInternal(GamePara gamePara) {
        // Requests an emulator session with queue id 0. A null or non-200 response shows a toast
        // with either the HTTP message or the status and message. An empty decrypted result shows
        // a toast and stops.
        MainHandler.getInstance().post(loadGameDialog::show);

        OpenApiRequest.playGame("https://www.playcloud.example/jyapi/playGame", gamePara, 0, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("playEmulatorGameInternal -|" + body);
                LogUtil.d("playEmulatorGameInternal -|" + code + "|" + msg);
                Gson gson = new Gson();
                try {
                    playGameEntity resp = gson.fromJson(body, playGameEntity.class);
                    if (resp == null || resp.status != 200) {
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                        MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_90) + "|" + (resp == null ? msg : resp.status + " | " + resp.msg)));
                        return;
                    }
                    LogUtil.d("playEmulatorGameInternal result.data :" + CloudGameConfig.gameString);
                    String result = AESCBCUtil.decrypt(resp.data.result);
                    CloudGameConfig.gameString = result;
                    LogUtil.d("playEmulatorGameInternal decode gameString -|" + CloudGameConfig.gameString);

                    if (BaseUtil.isEmptyStr(result)) {
                        MainHandler.getInstance().post(() -> ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_81)));
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                        return;
                    }

                    // The emulator fields are read with getInt and getString. A missing game_type,
                    // record_id, version, down_link, md5 or game_key therefore throws
                    // JSONException and shows a toast. The game key becomes RtConstants.gameName
                    // before the ROM download starts.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int sc_id = jsonObject.optInt("sc_id");
                        CloudGameConfig.as_sc_id = sc_id;

                        LogUtil.d("playEmulatorGameInternal  game_type :" + RtConstants.gameMode);
                        RtConstants.sc_id = String.valueOf(sc_id);
                        LogUtil.d("playEmulatorGameInternal  as_sc_id :" + RtConstants.sc_id);
                        int game_type = jsonObject.getInt("game_type");
                        int record_id = jsonObject.getInt("record_id");
                        String version = jsonObject.getString("version");
                        String downLink = jsonObject.getString("down_link");
                        String md5 = jsonObject.getString("md5");
                        String game_key = jsonObject.getString("game_key");
                        RtConstants.gameName = game_key;
                        LogUtil.d("playEmulatorGameInternal  game_type :" + RtConstants.gameMode);
                        MameDownLoadUtil mameDownLoadUtil = new MameDownLoadUtil(mContext);
                        mameDownLoadUtil.downloadRom(mContext, downLink, game_key, md5, new MameDownLoadUtil.Listener() {
                            @Override
                            public void onSuccess(String filename, String url) {
                                LogUtil.d("downloadRom succ:" + filename);
                                // The heartbeat timer receives this session id and game key, so
                                // its later ticks report this session.
                                if (emulatorHeartBeatTimer != null) {
                                    emulatorHeartBeatTimer.setAcId(sc_id);
                                    emulatorHeartBeatTimer.setGameKey(game_key);
                                }
                                // A background thread waits for any running MAME instance to exit,
                                // checking up to 30 times with 100 ms sleeps, or about 3 seconds.
                                // If one is still running, it shows a toast instead of launching.
                                // The dialog closes either way.
                                new Thread(() -> {
                                    for (int i = 0; i < 30; i++) {
                                        LogUtil.d("等待模拟器销毁完成");
                                        if (!Emulator.isInMAME()) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (Emulator.isInMAME()) {
                                        MainHandler.getInstance().post(() -> {
                                            ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_89));
                                        });
                                    } else {
                                        Play.emulator(mContext, new Play.PlayInfo(game_key, gamePara.showAd));
                                    }
                                    MainHandler.getInstance().post(loadGameDialog::cancel);
                                }).start();
                            }

                            @Override
                            public void onProgress(long max, long count) {
                                // The percentage is for the log only: a count of 512 out of a max
                                // of 2048 gives 0.25 * 100, logged as "25%". A max of 0 gives NaN
                                // or infinity, which the int cast turns into 0 or
                                // Integer.MAX_VALUE.
                                String rate = (int) ((float) count / max * 100) + "%";
                                LogUtil.d("downloadRom onProgress:" + rate);
                            }

                            @Override
                            public void onFail() {
                                MainHandler.getInstance().post(() -> {
                                    ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_90));
                                });
                                MainHandler.getInstance().post(loadGameDialog::cancel);
                            }
                        });

                    } catch (JSONException e) {
                        LogUtil.e(" playEmulatorGameInternal json fail:" + RtConstants.gameMode);
                        MainHandler.getInstance().post(() -> {
                            ToastUtil.Toast(getApplicationContext(), getResources().getString(R.string.text_90));
                        });
                        MainHandler.getInstance().post(loadGameDialog::cancel);
                    }

                } catch (Exception e) {
                    MainHandler.getInstance().post(loadGameDialog::cancel);
                    LogUtil.e("JsonSyntaxException:" + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d("as_playGame onFailure|" + e.getMessage());
                MainHandler.getInstance().post(loadGameDialog::cancel);
            }
        });


    }

    /**
     * 开启云游戏排队监测服务
     */
    public void startCloudGameQueService() {
        // Returns at once when CloudGameQueService.isStarted is set. On Android M and later
        // without the overlay permission, a toast explains and the overlay settings page opens,
        // but the service is still started right after. On Android O and later it is started as a
        // foreground service.
        if (CloudGameQueService.isStarted) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                LogUtil.d("未授权");
                ToastUtil.Toast(this, getResources().getString(R.string.text_91), 3000);
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 0);
            } else {
                LogUtil.d("已授权");
            }
        }
        Intent intent = new Intent(this, CloudGameQueService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Parses url and key from the page payload and passes them to QQUtil.joinQQGroup. A syntax
     * error shows a toast with the raw payload.
     */
    public void joinQQGroup(String pw) {
        LogUtil.d("joinQQGroup: " + pw);
        getCloudGameSettings();
        try {
            Gson gson = new Gson();
            jsJoinQQGroupEntity resp = gson.fromJson(pw, jsJoinQQGroupEntity.class);
            LogUtil.d("joinQQGroup url: " + resp.url);
            LogUtil.d("joinQQGroup key: " + resp.key);
            QQUtil.joinQQGroup(mContext, resp.url, resp.key);
        } catch (JsonSyntaxException e) {
            MainHandler.getInstance().post(() -> ToastUtil.Toast(mContext, "joinQQGroup" + "|" + getResources().getString(R.string.text_76) + " | " + pw));
            e.printStackTrace();
        }
    }

    public void stopEmulator() {
        // Reports the emulator session in CloudGameConfig.as_sc_id as stopped; onEvent calls this
        // on END_MAME. The response is only logged, and failures are ignored.
        OpenApiRequest.stopGameEmulator(CloudGameConfig.as_sc_id, 2, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("stopEmulator:" + body);
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Heartbeat request called by TimerUtilChild with its stored session id and game key; the
     * response is only logged.
     */
    public void costEmulator(int sc_id, String game_key) {
        LogUtil.d("as_sc_id:" + sc_id);
        LogUtil.d("RtConstants.gameName:" + game_key);
        OpenApiRequest.costEmulator(sc_id, 2, game_key, new OnApiRequestListener() {
            @Override
            public void onResponse(String body, int code, String msg) {
                LogUtil.d("costEmulator resp:" + body);
            }

            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Builds a QUE_START command with the queue id, grade, game key and icon as given, and posts
     * it on the default EventBus.
     */
    public void sendStartQue(int play_queue_id, int queue_grade, String game_key, String gameIcon) {
        QueCmd cmd = new QueCmd();
        cmd.id = QueCmd.QUE_START;
        cmd.play_queue_id = play_queue_id;
        cmd.queue_grade = queue_grade;
        cmd.game_key = game_key;
        cmd.gameIcon = gameIcon;
        EventBus.getDefault().post(cmd);
    }

    /**
     * Posts a QUE_STOP command that carries only the game key.
     */
    public void sendStopQue(String game_key) {
        QueCmd cmd = new QueCmd();
        cmd.id = QueCmd.QUE_STOP;
        cmd.game_key = game_key;
        EventBus.getDefault().post(cmd);
    }

    public void sendExitActivity() {
        // Posts a StopActivityEvent naming the current activity's class; nothing is posted when no
        // activity is tracked. onQueEvent sends it after parking a queue id, which onResume plays
        // once MainActivity is back in front.
        Activity currentActivity = RtActivityManager.get().getCurrentActivity();
        if (currentActivity != null) {
            StopActivityEvent stopActivityEvent = new StopActivityEvent();
            stopActivityEvent.activityName = currentActivity.getClass().getName();
            EventBus.getDefault().post(stopActivityEvent);
        }
    }


    private void showCloudGameQuePromptDialog(JSONObject queueObject) {
        // A prompt already on screen is cancelled and the new queue object dropped, so a call
        // while a prompt is showing only closes it. A null object shows nothing. When the app is
        // in the background, it is brought to the front and the dialog is built after a 300 delay.
        if (rtCloudGameQuePromptDialog != null && rtCloudGameQuePromptDialog.isShowing()) {
            rtCloudGameQuePromptDialog.cancel();
            return;
        }
        LogUtil.i("===========showCloudGameQuePromptDialog queue==========================" + queueObject);
        if (queueObject == null) return;

        if (!AppTopUtils.isTopApp(AppContext.getContext())) {
            AppTopUtils.bring2Front(AppContext.getContext());
            MainHandler.getInstance().postDelayed(() -> showQueDialog(queueObject), 300);
        } else {
            showQueDialog(queueObject);
        }

    }


    private void showQueDialog(JSONObject queueObject) {
        // The dialog attaches to the front activity from RtActivityManager, or from AppTopUtils
        // when that has none, so it can appear over other screens; with no activity it is skipped.
        // Jumping loads the given path on the main web host in cwvMain, and cancelling posts a
        // stop for RtConstants.gameName.
        Activity currentActivity = RtActivityManager.get().getCurrentActivity();
        if (currentActivity == null) {
            currentActivity = AppTopUtils.getCurrentActivity();
        }
        if (currentActivity == null) {
            return;
        }

        rtCloudGameQuePromptDialog = RtCloudGameQuePromptDialog.build(currentActivity, queueObject, new RtCloudGameQuePromptDialog.JumpWebListener() {
            @Override
            public void onJump(String url) {
                cwvMain.loadUrlOrHtml("https://www.playcloud.example/" + url);
            }

            @Override
            public void onCancel() {
                LogUtil.d("取消当前游戏排队:" + RtConstants.gameName);
                sendStopQue(RtConstants.gameName);
            }
        });

        rtCloudGameQuePromptDialog.show();

    }

    /**
     * Runs on an EventBus background thread, so dialog work is posted. On success the prompt
     * closes. If MainActivity is current, the game starts at once with the event's queue id;
     * otherwise the id is parked and the current activity is asked to exit, leaving onResume to
     * start the game. Stop events are only logged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onQueEvent(QueEvent event) {
        LogUtil.d("event.id:" + event.id);
        if (event.id == QueEvent.QUE_EVENT_SUCC) {
            MainHandler.getInstance().post(() -> {
                if (rtCloudGameQuePromptDialog != null) {
                    try {
                        rtCloudGameQuePromptDialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rtCloudGameQuePromptDialog = null;
                }
            });
            LogUtil.d("排队成功");
            if (RtActivityManager.get().getCurrentActivity() instanceof MainActivity) {
                play_queue_id = 0;
                playCloudGameInternal(event.play_queue_id);
            } else {
                play_queue_id = event.play_queue_id;
                sendExitActivity();
            }
        } else if (event.id == QueEvent.QUE_EVENT_STOP) {
            LogUtil.d("排队停止");
        }
    }

    /**
     * Receives Map events on the main thread and acts on the first matching key: ad page, MAME
     * start or end, queue prompt, page address, or cloud game launch. Keys without a branch, such
     * as stop_cloud_game_mini_server, are ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Map<String, Object> info) {
        if (info.containsKey(MAME4droid.SKIP_AD_PAGE)) {
            Activity currentActivity = RtActivityManager.get().getCurrentActivity();
            if (currentActivity != null) {
                LogUtil.d("准备跳转至广告页面currentActivity====" + currentActivity.getClass().getName());
                // The full-screen ad opens from the current activity with request code 10001 and
                // no transition animation.
                Intent intent = new Intent(currentActivity, FullAdActivity.class);
                currentActivity.startActivityForResult(intent, 10001);
                currentActivity.overridePendingTransition(0, 0);
            }
        } else if (info.containsKey(MAME4droid.START_MAME)) {
            if (emulatorHeartBeatTimer != null) {
                // The heartbeat starts with TimerUtil.start(1000, 30000). It stops on END_MAME,
                // right after stopEmulator reports the end of the session.
                emulatorHeartBeatTimer.start(1000, 30000);
            }
        } else if (info.containsKey(MAME4droid.END_MAME)) {
            stopEmulator();
            if (emulatorHeartBeatTimer != null) {
                emulatorHeartBeatTimer.stop();
            }
        } else if (info.containsKey("show_prompt_dialog")) {
            JSONObject queueObject = (JSONObject) info.get("show_prompt_dialog");
            showCloudGameQuePromptDialog(queueObject);
        } else if (info.containsKey("load_address")) {
            if (this.cwvMain != null) {
                String pathAddress = (String) info.get("load_address");
                // load_address is a path appended to the main web host and loaded in cwvMain when
                // the web view exists.
                this.cwvMain.loadUrlOrHtml("https://www.playcloud.example/" + pathAddress);
            }
        } else if (info.containsKey("skip_game_cloud")) {//点进落地页后跳转游戏
            // skip_game_cloud carries a Bundle of launch extras for CloudGameActivity, which is
            // started in a new task.
            Intent intent = new Intent(this, CloudGameActivity.class);
            Bundle bundle = (Bundle) info.get("skip_game_cloud");
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Heartbeat timer. Each tick calls costEmulator with the session id and game key set after the
     * ROM download, but only while a MAME4droid activity is current, so no heartbeat is sent while
     * another screen is in front.
     */
    class TimerUtilChild extends TimerUtil {

        String gameKey;
        int acId;

        public void setGameKey(String gameKey) {
            this.gameKey = gameKey;
        }

        public void setAcId(int acId) {
            this.acId = acId;
        }

        @Override
        public void runnable() {
            if (RtActivityManager.get().getCurrentActivity() instanceof MAME4droid) {
                MainActivity.this.costEmulator(acId, gameKey);
            }
        }
    }
}
