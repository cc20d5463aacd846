/*
 * Wraps the tool's server calls as methods on one shared instance. Each method builds an
 * OkhttpParam, mostly with the user token, and sends it with get or post. On success it parses the
 * JSON reply into a bean, then stores it in RtConstants, JyConfig or CacheManager, or hands it to
 * an ApiListener. Some replies start the next step: getMsLimit leads to connect2MS,
 * applyConversation to the forward-apply message, and getTurns to the forward-turns message.
 * registerResponseResult installs a status check on replies, which reads the flags set by
 * applyConversation and clearDevice. conversationCollect reads the turns that getTurns stores.
 */
package com.briteto.roamtool.api;

import android.app.Activity;
import android.os.Build;

import com.miretix.okhttplib.OkhttpCallback;
import com.miretix.okhttplib.OkhttpParam;
import com.miretix.okhttplib.OkhttpRequest;
import com.miretix.util.BaseUtil;
import com.miretix.util.FormatUtil;
import com.miretix.util.JsonUtil;
import com.miretix.util.LogUtil;
import com.miretix.util.PhoneUtil;
import com.miretix.util.ScreenUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.roamtool.CacheManager;
import com.briteto.roamtool.RtConstants;
import com.briteto.roamtool.bean.AppUpdateInfoBean;
import com.briteto.roamtool.bean.ConversationInfoBean;
import com.briteto.roamtool.bean.CustomCloudLayoutBean;
import com.briteto.roamtool.bean.CustomLayoutBean;
import com.briteto.roamtool.bean.InitApiBean;
import com.briteto.roamtool.bean.InitLoadBean;
import com.briteto.roamtool.bean.MsLimitBean;
import com.briteto.roamtool.bean.QosDetailBean;
import com.briteto.roamtool.bean.ResponseResultBean;
import com.briteto.roamtool.bean.info.TurnsInfo;
import com.briteto.roamtool.rt2.RtWhaleCloud;

import java.util.List;
import java.util.Locale;

import okhttp3.Call;

public class ApiRequest {

    /**
     * Created lazily by getInstance. All the state below lives on this one object and is shared by
     * every caller.
     */
    private static ApiRequest instance = null;

    private ApiRequest() {
    }

    /**
     * Double-checked: the lock is taken only while instance is still null. The second check inside
     * the lock stops two threads that both saw null from each building an object.
     */
    public static ApiRequest getInstance() {
        if (instance == null) {
            synchronized (ApiRequest.class) {
                if (instance == null) {
                    instance = new ApiRequest();
                }
            }
        }
        return instance;
    }

    /**
     * True from the clearDevice call until its reply or error arrives. While it is set, the status
     * check lets a clearDevice reply through whatever its status, then resets it.
     */
    private boolean isClearDevice;

    /**
     * Set while an applyConversation request is in flight: run when it fails.
     */
    private Runnable applyConversationFail;

    /**
     * 注册返回状态结果
     */
    public void registerResponseResult(){
        try{
            // Registers ResponseResultBean as the reply envelope, passing "data" as the field
            // name, together with the status callback below.
            OkhttpRequest.ok().setJsonParseStateResult(ResponseResultBean.class, "data", new OkhttpCallback.OkhttpStatusResponse() {

                @Override
                public boolean onResponse(String s, String message, Object o) {
                    // Here s is the request URL, as the comparisons with ApiInterface constants
                    // below show.
                    ResponseResultBean responseResultBean = ((ResponseResultBean) o);
                    int status = responseResultBean.getStatus();

                    if (status != ResponseCode.SUCCESS) {
                        LogUtil.d("registerResponseResult = " + responseResultBean.getMsg());
                        LogUtil.d("registerResponseResult result:"+message);
                        // A refused reply never reaches its callback, so a refused connection
                        // apply is told here that it failed.
                        if (applyConversationFail != null && ApiInterface.applyConversation.equals(s)) {
                            applyConversationFail.run();
                            applyConversationFail = null;
                        }
                    }

                    // Checked apart from the status, so a clearDevice reply passes even with a
                    // non-success status. Resetting the flag here means only one reply gets this
                    // pass.
                    if (isClearDevice && ApiInterface.clearDevice.equals(s)){
                        isClearDevice = false;
                        return true;
                    }

                    // Per the note above, a false return keeps the reply from its own callback.
                    // For example, status 417 returns false and 200 returns true.
                    return status == ResponseCode.SUCCESS;
                }

                @Override
                public void onError(String errorMsgTipFromHeader, String headTag) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * GET with no parameters. The parsed bean is stored without a null check, and errors are only
     * logged.
     */
    public void initApi(){
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.initApi);
        OkhttpRequest.ok().get(okhttpParam, new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("initApi onSuccess s1:"+s1);
                InitApiBean initApiBean = JsonUtil.parseJson(s1, InitApiBean.class);
                RtConstants.initApiBean = initApiBean;
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("initApi onError:"+e.getMessage());
            }
        });
    }

    /**
     * Posts the token. On success the limits are stored before connect2MS is called, so the MS
     * connection starts only after a successful reply, with msLimitBean already set. On error
     * nothing follows except a log line.
     */
    public void getMsLimit(){
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.getMsLimit);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("getMsLimit onSuccess:"+s1);
                RtConstants.msLimitBean = JsonUtil.parseJson(s1,MsLimitBean.class);
                RtWhaleCloud.getInstance().connect2MS();
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("getMsLimit onError:"+e.getMessage());
            }
        });
    }

    /**
     * 日志上报
     * @param type 日志类型
     * @param content 日志内容
     */
    public synchronized void report(String type, String content){
        // Same as the three-argument form with no listener, so the result is dropped.
        report(type,content,null);
    }

    /**
     * 日志上报
     * @param type 日志类型
     * @param content 日志内容
     * @param apiListener
     */
    public synchronized void report(String type, String content, ApiListener<String> apiListener){
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.report);


//      type={日志类型}[{日志状态码}]
//      content={日志内容}
//      user_token ---- 必传项
//      room_id ---- 可传
//      sc_id ---- 可传
        String logType = type;
        // The type sent is the caller's type with a fixed code in brackets, so "crash" becomes
        // "crash[1001009]".
        String statusCode = String.valueOf(1001009);
        String newLogType = String.format(Locale.getDefault(), "%s[%s]", logType,statusCode);
        okhttpParam.addParams("type", newLogType);
        okhttpParam.addParams("content", content);
        // sc_id comes from the live conversation. room_id is sent empty for a remote connection
        // and otherwise carries RtConstants.roomDeviceId.
        okhttpParam.addParams("sc_id", RtWhaleCloud.getInstance().getConversationId());
        okhttpParam.addParams("room_id", RtWhaleCloud.getInstance().isRemoteConnect() ? "" :RtConstants.roomDeviceId);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {


            @Override
            public void onSuccess(String s, String s1) {
                // The listener is optional here. Errors are only logged and never reach it.
                if (apiListener != null) {
                    apiListener.onSuccess(s);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("report onError:"+e.getMessage());
            }
        });
    }
    /**
     * 连接发起方的设备
     * @param onFail 申请失败(被拒或网络错误)时运行
     */
    public void applyConversation(Runnable onFail) {
        // Stored so the status check can run it on a refused reply. A successful reply clears it
        // in onSuccess; a network error clears it and runs onFail directly. Only one apply is
        // tracked at a time, so a second call replaces the first call's handler.
        applyConversationFail = onFail;
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.applyConversation);
        okhttpParam.addParams("to_device_id", RtConstants.serverDeviceId);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String s, String s1) {
                applyConversationFail = null;
                // getDecode_strategy() is dereferenced with no null check, so the reply must carry
                // a decode strategy. Its type is copied into a fresh CloudConfig and into both
                // JyConfig decode fields.
                RtConstants.conversationInfoBean = JsonUtil.parseJson(s1, ConversationInfoBean.class);

                RtConstants.cloudConfig = new RtConstants.CloudConfig();
                RtConstants.cloudConfig.decode_format = RtConstants.conversationInfoBean.getDecode_strategy().getDecode_format();
                RtConstants.cloudConfig.decode_type = RtConstants.conversationInfoBean.getDecode_strategy().getDecode_type();

                /**
                 * 后端返回的解码策略
                 */
                JyConfig.getInstance().sdk_decode_type = RtConstants.conversationInfoBean.getDecode_strategy().getDecode_type();
                JyConfig.getInstance().bs_decode_type = RtConstants.conversationInfoBean.getDecode_strategy().getDecode_type();

                LogUtil.d("flash sdk_decode_type:"+JyConfig.getInstance().sdk_decode_type);
                LogUtil.d("flash bs_decode_type:"+JyConfig.getInstance().bs_decode_type);


                // The connection id becomes the string sc_id; for example, 5731 becomes "5731".
                // gameMode is fixed to "device" on this path.
                RtConstants.sc_id = RtConstants.conversationInfoBean.getApply_connection_id() + "";
                RtConstants.gameMode = "device";

                // Sent to MS only after all the shared state above has been set.
                RtWhaleCloud.getInstance().sendForwardApplyConversationMsg2Ms();
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("applyConversation onError:"+e.getMessage());
                // Cleared first, so the stored handler no longer points at this finished request.
                applyConversationFail = null;
                onFail.run();
            }
        });
    }

    /**
     * False until a connection info report succeeds. getTurns resets it, which re-enables that
     * report.
     */
    private boolean isFinishConversationInfoCollect;

    /**
     * 获取打洞地址
     */
    public void getTurns(String conversationType, String conversationId) {
        // Reset before the request is sent, so the next conversationCollect sends connection info
        // again even if this call fails.
        isFinishConversationInfoCollect = false;
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.getTurns);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("getTurns onSuccess:" +s1);
                // Stored before the forward message is sent. conversationCollect later reads the
                // first turn from this object.
                RtConstants.turnsInfo = JsonUtil.parseJson(s1, TurnsInfo.class);
                RtWhaleCloud.getInstance().sendForwardTurnsMsg2Ms(conversationType, conversationId);
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("getTurns onError:"+e.getMessage());
            }
        });

    }


    /**
     * @param content   布局内容
     * @param apiListener
     */
    public void addGamePadLayout(String name, String content, ApiListener<Integer> apiListener) {
        // apiListener must not be null, since it is called without a check.
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.addGamePadLayout);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        okhttpParam.addParams("name", name);
        okhttpParam.addParams("content", content);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("addGamePadLayout onSuccess:" + s);
                // The new layout id arrives as the string field "id" and is parsed to an int, so
                // "42" gives 42; a missing or non-numeric id throws here. After the listener runs,
                // the whole list is reloaded with no listener so CacheManager picks up the new
                // layout.
                String id = (String) JsonUtil.parseJson(s1).get("id");
                apiListener.onSuccess(Integer.parseInt(id));

                getGamePadLayoutList(null);
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("addGamePadLayout onError:"+e.getMessage());
            }
        });
    }

    /**
     * 删除布局接口
     *
     * @param id
     * @param apiListener
     */
    public void delGamePadLayout(int id, ApiListener<String> apiListener) {
        // The listener receives the raw reply body and must not be null. No list reload follows,
        // and errors are ignored.
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.delGamePadLayout);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        okhttpParam.addParams("id", id);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("delGamePadLayout:" + s);
                apiListener.onSuccess(s1);
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });
    }

    /**
     * 修改布局接口
     *
     * @param program
     * @param apiListener
     */
    public void updateGamePadLayout(CustomLayoutBean.Program program, ApiListener<String> apiListener) {
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.updateGamePadLayout);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        // The program's id, name and full JSON are sent as its new content. On success the
        // listener, which must be non-null, gets the reply body, then the list is reloaded into
        // the cache.
        okhttpParam.addParams("id", program.getId());
        okhttpParam.addParams("name", program.getProgramName());
        okhttpParam.addParams("content", program.toJson());
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("updateGamePadLayout:" + s);
                apiListener.onSuccess(s1);
                getGamePadLayoutList(null);
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });
    }


    /**
     * 获取布局列表
     */
    public void getGamePadLayoutList(ApiListener<String> apiListener) {
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.getGamePadLayoutList);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {

                // A null parse or an empty list leaves CacheManager untouched and skips the
                // listener.
                CustomCloudLayoutBean apiCloudLayoutBean = JsonUtil.parseJson(s1, CustomCloudLayoutBean.class);
                if (apiCloudLayoutBean != null) {
                    List<CustomCloudLayoutBean.ListBean> list = apiCloudLayoutBean.getList();
                    if (!BaseUtil.isEmpty(list)) {
                        CustomLayoutBean gamePadCustomLayoutBean = new CustomLayoutBean();
                        CustomLayoutBean customLayoutBean = new CustomLayoutBean();
                        CustomLayoutBean systemCustomLayoutBean = new CustomLayoutBean();
                        for (CustomCloudLayoutBean.ListBean listBean : list) {
                            // Each entry's content is itself a Program in JSON. The new copy takes
                            // its id and isSystem from the server entry, and its name, views, game
                            // name and gamepad flag from that JSON.
                            CustomLayoutBean.Program apiProgram = JsonUtil.parseJson(listBean.getContent(), CustomLayoutBean.Program.class);
                            CustomLayoutBean.Program program = new CustomLayoutBean.Program();
                            program.setId(listBean.getId());
                            program.setProgramName(apiProgram.getProgramName());
                            program.setViewDataList(apiProgram.getViewDataList());
                            program.setGameName(apiProgram.getGameName());

                            boolean isGamePad = apiProgram.isGamePad();
                            program.setGamePad(isGamePad);
                            program.setIsSystem(listBean.getIsSystem() == 1);

                            // System status takes priority over the gamepad flag, so a system
                            // gamepad layout goes to the system bucket.
                            final int TRUE = 1;
                            if (listBean.getIsSystem() == TRUE) {
                                systemCustomLayoutBean.getProgramList().add(program);
                            } else if (isGamePad) {
                                gamePadCustomLayoutBean.getProgramList().add(program);
                            } else {
                                customLayoutBean.getProgramList().add(program);
                            }
                            LogUtil.d("program :" + program.toJson());
                        }
                        // Cache order is custom, then gamepad, then system. For example, entries A
                        // (system), B (gamepad) and C (plain) are stored as C, B, A. Within each
                        // bucket the server's order is kept.
                        CustomLayoutBean allCustomLayoutBean = new CustomLayoutBean();
                        allCustomLayoutBean.getProgramList().addAll(customLayoutBean.getProgramList());
                        allCustomLayoutBean.getProgramList().addAll(gamePadCustomLayoutBean.getProgramList());
                        allCustomLayoutBean.getProgramList().addAll(systemCustomLayoutBean.getProgramList());
                        // The merged list goes to CacheManager before the listener is told.
                        CacheManager.putAllLayouts(allCustomLayoutBean);

                        if (apiListener != null) {
                            apiListener.onSuccess(s1);
                        }
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("getGamePadLayoutList onError= "+e);
            }
        });
    }


    public void getAppUpdateInfo(ApiListener<AppUpdateInfoBean> apiListener) {
        // The path is joined to HOST here rather than taken from ApiInterface. The listener must
        // be non-null and hears back only when parsing yields a bean.
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.HOST + "api/version/retval");
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("getAppUpdateInfo:"+s1);
                AppUpdateInfoBean appUpdateInfoBean = JsonUtil.parseJson(s1, AppUpdateInfoBean.class);
                if (appUpdateInfoBean != null) {
                    apiListener.onSuccess(appUpdateInfoBean);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("getAppUpdateInfo onError:"+e.getMessage());
            }
        });
    }

    /**
     * 清理设备
     * @param apiListener
     */
    public void clearDevice(ApiListener<String> apiListener) {
        // Set before the request so the status check can let this reply through. Both callbacks
        // reset it as well.
        isClearDevice = true;
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.clearDevice);
        okhttpParam.addParams("user_token", RtConstants.userToken);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {
            @Override
            public void onSuccess(String s, String s1) {
                isClearDevice = false;
                apiListener.onSuccess(s1);
            }

            @Override
            public void onError(Call call, Exception e) {
                isClearDevice = false;
                // A failed request still reaches the listener, with an empty string, so callers go
                // on either way.
                apiListener.onSuccess("");
            }
        });
    }

    /**
     * 获取init接口数据
     * @param activity
     */
    public void initLoading(Activity activity){
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.initLoading);
        okhttpParam.addParams("manufacturer", Build.MANUFACTURER);
        // Height comes first, so a screen 1080 wide and 2400 high sends "2400x1080".
        okhttpParam.addParams("pixel", String.format(Locale.getDefault(), "%dx%d", ScreenUtil.getHeightPixel(activity),ScreenUtil.getWidthPixel(activity)));
        okhttpParam.addParams("system", "android");
        okhttpParam.addParams("system_code", Build.VERSION.RELEASE);
        okhttpParam.addParams("cpu", PhoneUtil.getCpuName());
        okhttpParam.addParams("cpu_num", PhoneUtil.getCpuCount());
        // Total memory in GB, rounded to the nearest whole number by adding 0.5 before truncating:
        // 5.6 gives 6 and 5.4 gives 5.
        okhttpParam.addParams("memory", (int)(PhoneUtil.getTotalMemory(activity, FormatUtil.FileUnit.GB)+0.5));
        float displayRefreshRate = ScreenUtil.getDisplayRefreshRate(activity);
        // The refresh rate is truncated, so 59.94 sends 59.
        okhttpParam.addParams("fps",(int) displayRefreshRate);
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                LogUtil.d("initLoading onSuccess:"+s);
                InitLoadBean initLoadBean = JsonUtil.parseJson(s1, InitLoadBean.class);
                // Only a render strategy that is present changes anything. Its render type is
                // copied to JyConfig and mirrored in RtConstants.
                if (initLoadBean != null){
                    InitLoadBean.RenderStrategyBean renderStrategyBean = initLoadBean.getRender_strategy();
                    if (renderStrategyBean != null) {
                        JyConfig.getInstance().bs_render_type = renderStrategyBean.getRender_type();
                        RtConstants.bs_render_type = JyConfig.getInstance().bs_render_type;
                        LogUtil.d("flash bs_render_type:"+JyConfig.getInstance().bs_render_type);
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LogUtil.e("initLoading onError:"+e.getMessage());
            }
        });
    }

    /**
     * 连接质量信息采集接口，重复的不需要采集，
     * @param qosDetailBean 信息体
     */
    public synchronized void conversationCollect(QosDetailBean qosDetailBean) {
//        user_token ---- 必传项
//        con_type ---- 必传项
//        sc_id ---- 必传项
//        RTT ---- 整型 必传项
//        Packetlost ---- 整型 必传项
//        jitterBufferMs ---- 整型 可传项
//        ReceiveFPS --- 整型 可传项      (接收FPS)
//        DecodeFPS ---- 整型 可传项      （解码FPS）
//        OutputFPS ---- 整型 可传项      (输出FPS)
//        decodeMs ---- 整型 可传项
//        OutputHeight ---- 整型 可传项    （输出的分辨率）
//        NacksSent ---- 整型 可传项     （NACK）重传
//        Pli ---- 整型 可传项         （关键帧）重传
        OkhttpParam okhttpParam = new OkhttpParam(ApiInterface.conversationQualityCollect);
        // Synchronized with report on this instance. The quality report is posted on every call,
        // and its reply is ignored.
        okhttpParam.addParams("user_token",RtConstants.userToken);
        // Each report sends "device" for a remote connection and "room" otherwise.
        okhttpParam.addParams("con_type", RtWhaleCloud.getInstance().isRemoteConnect() ? "device" : "room");
        okhttpParam.addParams("sc_id",RtWhaleCloud.getInstance().getConversationId());
        // Each metric is turned into a float and then truncated to an int, so 12.9 is sent as 12.
        okhttpParam.addParams("RTT",(int)Float.valueOf(qosDetailBean.getNetworkDelay()).floatValue());
        okhttpParam.addParams("Packetlost", (int)Float.valueOf(qosDetailBean.getPacketsLostRate()).floatValue());
        okhttpParam.addParams("jitterBufferMs", (int)Float.valueOf(qosDetailBean.getJitterBufferMs()).floatValue());
        okhttpParam.addParams("ReceiveFPS", (int)Float.valueOf(qosDetailBean.getFrameRateReceived()).floatValue());
        okhttpParam.addParams("DecodeFPS",(int)Float.valueOf(qosDetailBean.getFrameRateOutput()).floatValue());
        okhttpParam.addParams("OutputFPS", (int)Float.valueOf(qosDetailBean.getFrameRateOutput()).floatValue());
        okhttpParam.addParams("decodeMs",(int)Float.valueOf(qosDetailBean.getDecodeMs()).floatValue());
        okhttpParam.addParams("OutputHeight",(int)Float.valueOf(qosDetailBean.getFrameHeight()).floatValue());
        okhttpParam.addParams("NacksSent", (int)Float.valueOf(qosDetailBean.getNacksSent()).floatValue());
        okhttpParam.addParams("Pli",(int)Float.valueOf(qosDetailBean.getPliCount()).floatValue());
        OkhttpRequest.ok().post(okhttpParam, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {

            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });


        // The connection info report is sent on each call until one succeeds. The flag is set only
        // when that reply arrives, so it stays false while a request is still in flight.
        if (isFinishConversationInfoCollect) return;

//        user_token ---- 可传项
//        con_type ---- 必传项
//        sc_id ---- 必传项
//        turn ---- 必传项  （打洞利用的turn地址）
//        remote ---- 必传项  （Ms下发的IP地址及端口）
//        connect_time ---- 必传项
//        video_decoder ---- 必传项 （视频使用哪个解码器）
//        system_version ---- 必传项 （系统版本号）

        OkhttpParam okhttpParam1 = new OkhttpParam(ApiInterface.conversationInfoCollect);
        okhttpParam1.addParams("user_token",RtConstants.userToken);
        okhttpParam1.addParams("con_type", RtWhaleCloud.getInstance().isRemoteConnect() ? "device" : "room");
        okhttpParam1.addParams("sc_id",RtWhaleCloud.getInstance().getConversationId());

        okhttpParam1.addParams("connect_time","0");

        okhttpParam1.addParams("local", String.format("%s %s", qosDetailBean.getLocalAddress(), qosDetailBean.getLocalCandidateType()));
        okhttpParam1.addParams("remote", String.format("%s %s", qosDetailBean.getRemoteAddress(), qosDetailBean.getRemoteCandidateType()));
        // Needs RtConstants.turnsInfo from a successful getTurns with at least one turn. Only the
        // first turn's URL is reported.
        okhttpParam1.addParams("turn",((TurnsInfo.TurnsBean) RtConstants.turnsInfo.getTurns().get(0)).getTurn_url());
        okhttpParam1.addParams("video_decoder",qosDetailBean.getDecoder());
        okhttpParam1.addParams("system_version", Build.VERSION.RELEASE);
        OkhttpRequest.ok().post(okhttpParam1, new OkhttpCallback.Callback() {

            @Override
            public void onSuccess(String s, String s1) {
                isFinishConversationInfoCollect = true;
            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });
    }

    /**
     * Single-method result callback. What T carries depends on the method: the raw reply body, a
     * parsed bean, or a new layout id.
     */
    public interface ApiListener<T> {

        void onSuccess(T t);
    }
}
