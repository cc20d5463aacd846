/*
 * Builds and sends HTTP requests through one shared OkHttp client builder, using an OkhttpParam
 * that holds the url, parameters and headers. Each request first runs applyParams, which
 * overwrites the instance fields queryParams, url and requestBuilder. buildGetRequest or
 * buildFormRequest then reads those fields under the same lock, and the request carries its url
 * as its tag.
 * Calls are kept in activeCalls under their url so cancelOkhttp can find them, and are removed
 * when they finish. Response bodies are read as strings, optionally parsed into responseClass and
 * checked by statusResponse, and every user callback is posted to MainHandler. Downloads hand the
 * response to DownloadCallback, which keeps the fileOutput opened for it and counts its own bytes.
 */
package com.miretix.okhttplib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.miretix.util.LogUtil;
import com.miretix.util.MainHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import org.json.JSONObject;

public class OkhttpRequest implements OkhttpManager{
    /**
     * Single instance, created lazily by ok().
     */
    private static volatile OkhttpRequest instance;
    /**
     * Every call builds a fresh client from this builder, so an interceptor added here applies to
     * every request sent afterwards, not only the one that added it.
     */
    private static OkHttpClient.Builder clientBuilder;   // 构造器
    /**
     * Parameter map of the request being built; set by applyParams and read by buildGetRequest or
     * buildFormRequest.
     */
    private HashMap queryParams;        // 请求提交的数据
    /**
     * Holds the url of the latest applyParams and tags its request; the tag is the activeCalls
     * key and the url that the posted callbacks report.
     */
    private String url;
    /**
     * Replaced on every applyParams with one carrying that request's headers; the build methods
     * then add the url and method to it.
     */
    private Request.Builder requestBuilder;  // Http请求构造器

    // 自定义http返回值
    private OkhttpCallback.OkhttpStatusResponse statusResponse;     // 处理http返回值
    /**
     * Name of a String field on responseClass; its value is passed as the second argument of
     * onSuccess.
     */
    private String jsonFieldName;           // 解析Http返回的Json
    /**
     * Instantiated by parseFirstJson through its public no-argument constructor.
     */
    private Class responseClass;                // 需要解析的Class

    // 下载文件变量
    /**
     * Opened by downloadFile and taken over by that download's DownloadCallback, which writes,
     * flushes and closes it.
     */
    FileOutputStream fileOutput;

    // 管理请求
    ConcurrentHashMap activeCalls = new ConcurrentHashMap();
    /**
     * Static and applied only in buildFormRequest, so GET requests keep the header from their
     * params or OkHttp's default.
     */
    public static String userAgent = "okhttp";


    /**
     * Private so that ok() is the only way to obtain the instance.
     */
    private OkhttpRequest(){}

    /**
     * Double-checked creation: the builder is created and configureClient runs inside the lock
     * only for the first caller, so the timeouts are set once.
     */
    public static OkhttpRequest ok(){
        if (instance == null){
            synchronized (OkhttpRequest.class){
                if (instance == null){
                    clientBuilder = new OkHttpClient.Builder();
                    configureClient(); // 注意这里只调用了一次
                    instance = new OkhttpRequest();
                }
            }
        }

        return instance;
    }

    /**
     * Thrown by setJsonParseStateResult when the named field is missing or is not a String.
     */
    public static class JsonStateException extends Exception{
        public JsonStateException(String message){
            super(message);
        }
    }

    /**
     * user agent
     * @param userAgent
     */
    public static void setUserAgent(String userAgent) {
        // Static, so it changes the User-Agent of every later form request.
        OkhttpRequest.userAgent = userAgent;
    }

    /** Interceptors **/
    public void addInterceptor(Interceptor interceptor){
        // Takes effect for clients built by later calls; calls already sent keep the client they
        // were built with.
        clientBuilder.addInterceptor(interceptor);
    }

    public void addNetworkInterceptor(Interceptor interceptor){
        // As with addInterceptor, this reaches only clients built after this call.
        clientBuilder.addNetworkInterceptor(interceptor);
    }

    /**
     * 取消http请求
     * @param url String
     */
    public void cancelOkhttp(String url){
        // Lookup uses the url after OkhttpParam.resolveUrl. Since put replaces an earlier entry,
        // only the latest call stored under exactly this string is cancelled.
        url = OkhttpParam.resolveUrl(url);
        if (activeCalls.containsKey(url)){
            Call call = (Call) activeCalls.get(url);
            if (call != null){
                call.cancel();
            }
            activeCalls.remove(url);
        }
    }

    /**
     * 删除http cookie
     * @param context Context
     */
    public void clearCookie(Context context){
        // Uses the same preferences file and "cookie" key that usedCookieInterceptor writes and
        // reads, so later requests send no stored Cookie headers until a response sets new ones.
        SharedPreferences cookies = context.getSharedPreferences(context.getPackageName() + ".OkhttpCookies", Context.MODE_PRIVATE);
        cookies.edit().remove("cookie").apply();
    }

    /**
     * 下载文件
     * @param param 文件参数
     * @param filePath 文件路径
     * @param result 文件回调
     */
    @Override
    public synchronized void downloadFile(OkhttpParam param, String filePath, final OkhttpCallback.DownloadResult result){
        // Splits at the last '/': "/sdcard/a/b.apk" gives directory "/sdcard/a/" and name "b.apk".
        // With no '/', lastIndex is -1, the directory is "" and the name is the whole path.
        int lastIndex = filePath.lastIndexOf("/");

        String filePathStr = filePath.substring(0, (lastIndex+1));
        String fileNameStr = filePath.substring(lastIndex+1);

        File filePathFile = new File(filePathStr);
        if (!filePathFile.exists()){
            // A mkdirs failure is only printed; opening the stream below then fails in turn.
            if (filePathFile.mkdirs()){
                System.err.println("文件下载路径生成成功");
            } else {
                System.err.println("文件下载路径生成失败");
            }
        }


        // 拼接文件路径
        filePath = String.format("%s%s", filePathStr, fileNameStr);
        // target.length() is read again for the RANGE header and when the interceptor wraps the
        // response body.
        final File target = new File(filePath);
        try {
            // Opening without append mode truncates an existing file. On failure the stack trace
            // is printed, the error is reported and the download is not started.
            fileOutput = new FileOutputStream(filePath);
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    result.onError(null, e);
                }
            });
            return;
        }

        // Sets url and a fresh requestBuilder carrying the param headers before the range headers
        // are added.
        applyParams(param);  // 处理参数(Http头部等)



        // 设置头部开始位置(实现断点续传)
        Request request = requestBuilder
                .url(url)
                .addHeader("Connection", "close")
                .header("RANGE", "bytes=" + target.length() + "-")
                .build();

        // 下载进度拦截
        Interceptor downloadInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Wraps the body so that each read reports progress offset by the file length
                // found when the response arrives.
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse, target.length(),  result))
                        .build();
            }
        };

        // Added to a client derived from the shared builder, so it applies only to this download.
        OkHttpClient downloadClient = clientBuilder.build().newBuilder().addNetworkInterceptor(downloadInterceptor).build();

        // Stored under the url so cancelOkhttp can reach it.
        Call call = downloadClient.newCall(request);
        activeCalls.put(url, call);

        // DownloadCallback writes the body to target and reports the result.
        call.enqueue(new DownloadCallback(this, result, target, filePath));

    }

    /**
     * Delegates length and type to the original body and counts the bytes that pass through its
     * source to report progress.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private Response response;
        private OkhttpCallback.DownloadResult progressCallback;
        /**
         * Bytes already on disk when the body was wrapped; added to both the total and the running
         * count.
         */
        private long offset;
        public ProgressResponseBody(Response response,long offset, OkhttpCallback.DownloadResult result){
            this.response = response;
            this.progressCallback = result;
            this.offset = offset;
        }

        @Override
        public long contentLength(){
            // requireNonNull throws NullPointerException when the original response has no body.
            return Objects.requireNonNull(response.body()).contentLength();
        }
        @Override
        public MediaType contentType() {
            return Objects.requireNonNull(response.body()).contentType();
        }

        @Override
        public BufferedSource source() {
            // Each source() call builds a new wrapper whose count starts at 0.
            return Okio.buffer(new ForwardingSource(Objects.requireNonNull(response.body()).source()) {
                private long bytesRead = 0;
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytes = super.read(sink, byteCount);
                    bytesRead += bytes == -1 ? 0 : bytes;// read() returns the number of bytes read, or -1 if this source is exhausted.
                    if (progressCallback != null){
                        // Example: offset 1000, contentLength 4000, and 512 bytes read so far
                        // gives onProgress(5000, 1512). It is called on every read, including the
                        // final one that returns -1.
                        progressCallback.onProgress(contentLength() + offset, bytesRead + offset);
                    }

                    return bytes;
                }
            });
        }
    }



    // GET请求
    @Override
    public void get(OkhttpParam param, OkhttpCallback.Callback callback){
        // Method code 1 selects buildGetRequest.
        enqueue(callback, buildRequest(1, param));
    }

    @Override
    public void getSync(OkhttpParam param, OkhttpCallback.Callback callback){
        executeSync(callback, buildRequest(1, param));
    }

    @Override
    public void request(int method, OkhttpParam param, OkhttpCallback.Callback callback){
        // Codes: 1 GET, 2 POST, 3 PUT, 4 DELETE, 5 PATCH. Any other value goes to
        // buildFormRequest, which sets no method, so the builder keeps its default GET without a
        // query string.
        enqueue(callback, buildRequest(method, param));
    }

    @Override
    public void requestSync(int method, OkhttpParam param, OkhttpCallback.Callback callback){
        executeSync(callback, buildRequest(method, param));
    }

    // POST请求
    @Override
    public void post(OkhttpParam param, OkhttpCallback.Callback callback){
        // Code 2 becomes a form POST in buildFormRequest.
        enqueue(callback, buildRequest(2, param));
    }
    @Override
    public void postSync(OkhttpParam param, OkhttpCallback.Callback callback){
        executeSync(callback, buildRequest(2, param));
    }


    /**
     * Blocks the calling thread on execute() and reads the body there. Parsing and the user
     * callbacks then run in a Runnable posted to MainHandler.
     */
    private void executeSync(final OkhttpCallback.Callback callback, final Request request){
        final String url = (String) request.tag();
        Call call = clientBuilder.build().newCall(request);
        activeCalls.put(url, call);
        try {
            Response response = call.execute();
            // Removes by value, so the entry goes whichever url key it was stored under.
            activeCalls.values().remove(call);
            ResponseBody body = response.body();
            // With a null body no callback is made at all.
            if (body != null){
                final String value = body.string();
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        Object jsonItem = null;
                        if (statusResponse != null){
                            try {
                                // If parsing throws (not JSON, or a field key is missing), the raw
                                // body goes to onSuccess with null and statusResponse is skipped.
                                jsonItem = parseFirstJson(value, responseClass);

                            } catch (Exception e){
                                callback.onSuccess(value, null);
                                return;
                            }

                            if (jsonItem == null){
                                statusResponse.onError(url, value);
                                return;
                            }

                            // A false result from statusResponse consumes the response, and
                            // callback.onSuccess is not called.
                            boolean response = statusResponse.onResponse(url, value, jsonItem);
                            if (!response){
                                return;
                            }
                        }


                        try {
                            if (jsonItem != null){
                                // Reads jsonFieldName from the parsed object by reflection. Any
                                // exception here is only printed, and the callback receives
                                // nothing.
                                Field field = jsonItem.getClass().getDeclaredField(jsonFieldName);
                                field.setAccessible(true);
                                String fieldValue = String.valueOf(field.get(jsonItem));
                                callback.onSuccess(value, fieldValue);

                            } else {
                                callback.onSuccess(value, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (final IOException ioe) {
            activeCalls.values().remove(call);
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, ioe);
                }
            });
        }

    }

    /**
     * applyParams must run first, because both builders read the fields it sets.
     */
    private synchronized Request buildRequest(int method, OkhttpParam param){

        applyParams(param);  // 处理请求地址、参数、头部等

        Request request;
        if (method == 1){
            request = buildGetRequest();
        } else {
            request = buildFormRequest(method);
        }

        return request;
    }

    /**
     * Same flow as executeSync, but execute and body reading happen on OkHttp's dispatcher thread.
     */
    private void enqueue(final OkhttpCallback.Callback callback, final Request request){
        final String url = (String) request.tag();
        Call call = clientBuilder.build().newCall(request);
        activeCalls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Removes the finished call by value before reporting the error on the main
                // thread.
                activeCalls.values().remove(call);
                MainHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Removed before the body is read, so cancelOkhttp no longer reaches it.
                activeCalls.values().remove(call);
                try {
                    ResponseBody body = response.body();
                    // With a null body no callback is made.
                    if (body != null) {
                        final String value = body.string();
                        MainHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                Object jsonItem = null;
                                if (statusResponse != null) {
                                    try {
                                        // A parse exception sends the raw body to onSuccess with
                                        // null, as in executeSync.
                                        jsonItem = parseFirstJson(value, responseClass);

                                    } catch (Exception e) {
                                        callback.onSuccess(value, null);
                                        return;
                                    }

                                    if (jsonItem == null) {
                                        statusResponse.onError(url, value);
                                        return;
                                    }

                                    boolean response = statusResponse.onResponse(url, value, jsonItem);
                                    if (!response) {
                                        return;
                                    }
                                }


                                try {
                                    if (jsonItem != null) {
                                        Field field = jsonItem.getClass().getDeclaredField(jsonFieldName);
                                        field.setAccessible(true);
                                        String fieldValue = String.valueOf(field.get(jsonItem));
                                        callback.onSuccess(value, fieldValue);

                                    } else {
                                        callback.onSuccess(value, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final IOException ioe){
                    ioe.printStackTrace();
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, ioe);
                        }
                    });
                }
            }
        });
    }



    // 第一次json解析,判断是否成功
    public <T> T parseFirstJson(String item, Class<T> tClass) throws Exception{
        // Throws JSONException when item is not a JSON object.
        JSONObject root = new JSONObject(item);
        T cls = tClass.getConstructor().newInstance();
        for (Field field : tClass.getDeclaredFields()){
            field.setAccessible(true);
            String type = field.getType().getSimpleName().toLowerCase();
            switch (type){
                case "string":
                    field.set(cls, root.getString(field.getName()));
                    break;
                case "int":
                    field.set(cls, root.getInt(field.getName()));
                    break;
                case "boolean":
                    field.set(cls, root.getBoolean(field.getName()));
                    break;
                default:
                    field.set(cls, root.get(field.getName()));
            }
        }

        return cls;
    }

    private void applyParams(OkhttpParam param){

        // Replaces all three per-request fields; the values of the previous request are no longer
        // reachable here.
        queryParams = param.getParamMap();
        url = param.getUrl();
        requestBuilder = new Request.Builder().tag(url);

        HashMap headers = param.getHeaders();
        // Keys and values are turned into strings, so a null header value is sent as "null".
        // addHeader keeps duplicates.
        for (Object key : headers.keySet()) {
            Object head = headers.get(key);
            key = String.valueOf(key);
            head = String.valueOf(head);

            requestBuilder.addHeader((String) key, (String) head);
        }

        // token 加入到请求头部
        if (OkhttpParam.token != null && OkhttpParam.refreshToken != null){
            if (OkhttpParam.tokenFlag){
                requestBuilder.addHeader(OkhttpParam.token, OkhttpParam.refreshToken);
            }
        }

    }

    // 处理GET参数
    private Request buildGetRequest(){
        StringBuilder sb = new StringBuilder(url);

        if (queryParams.size() > 0 || (OkhttpParam.token != null && OkhttpParam.refreshToken != null && !OkhttpParam.tokenFlag)){
            if (!url.contains("?")){
                sb.append("?");
            }
            for (Object key : queryParams.keySet()){
                Object value = queryParams.get(key);
                // Skips null values, empty strings and the literal text "null".
                if (value == null || TextUtils.isEmpty(String.valueOf(value)) || TextUtils.equals(String.valueOf(value), "null"))
                    continue;
                if (!sb.toString().endsWith("?")) sb.append("&");
                sb.append(key);
                sb.append("=");

                sb.append(Uri.encode(String.valueOf(value)));
            }
            // token 加入到参数
            if (OkhttpParam.token != null && OkhttpParam.refreshToken != null){
                if (!OkhttpParam.tokenFlag){
                    if (!sb.toString().endsWith("?")) sb.append("&");
                    sb.append(OkhttpParam.token);
                    sb.append("=");
                    sb.append(OkhttpParam.refreshToken);
                }
            }


        }

        return requestBuilder.url(sb.toString()).get().build();
    }

    /**
     * Read timeout 20 s, connect 10 s, write 60 s. ok() runs this once, on the shared builder.
     */
    private static void configureClient() {
        clientBuilder.readTimeout(20, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
    }


    // 处理POST参数
    private Request buildFormRequest(int method){
        // FormBody form-encodes names and values, unlike the GET query string.
        FormBody.Builder builder = new FormBody.Builder();
        for (Object key : queryParams.keySet()){
            Object value = queryParams.get(key);
            // Uses the same filter as GET: null, empty and "null" values are left out of the body.
            if (value == null || TextUtils.isEmpty(String.valueOf(value)) || TextUtils.equals(String.valueOf(value), "null")) continue;
            builder.add(String.valueOf(key), String.valueOf(value));
        }


        // token 加入到参数
        if (OkhttpParam.token != null && OkhttpParam.refreshToken != null){
            if (!OkhttpParam.tokenFlag){
                builder.add(OkhttpParam.token, OkhttpParam.refreshToken);
            }
        }

        FormBody body = builder.build();


        // The url is used as given; the parameters go in the body, not the query.
        Request.Builder bui = requestBuilder.url(url);

        // Codes other than 2 to 5 set no method, so the body built above is not attached.
        switch (method){
            case 2:
                bui.post(body);
                break;

            case 3:
                bui.put(body);
                break;

            case 4:
                bui.delete(body);
                break;

            case 5:
                bui.patch(body);
                break;
        }

        LogUtil.d("getUserAgent: " + userAgent);

        // Removing first leaves exactly one User-Agent, even when the param headers set one.
        bui.removeHeader("User-Agent").addHeader("User-Agent", userAgent);
        return bui.build();
    }

    /**
     * http回调自定义解析
     * @param responseClass 解析的Class
     * @param responseFieldName 字段名
     * @param statusResponse 回调
     */
    public void setJsonParseStateResult(Class<?> responseClass, String responseFieldName, OkhttpCallback.OkhttpStatusResponse statusResponse) throws JsonStateException {
        // The fields are assigned before validation, so they stay set even when an exception is
        // thrown below. They affect every later request until this is called again.
        this.responseClass = responseClass;
        this.jsonFieldName = responseFieldName;
        this.statusResponse = statusResponse;

        try {
            Field field = responseClass.getDeclaredField(responseFieldName);
            field.setAccessible(true);
            // Only a field whose lowercase simple type name is "string" is accepted.
            if (!field.getType().getSimpleName().toLowerCase().equals("string")){
                throw new JsonStateException(String.format("%s 请使用String类型", responseFieldName));
            }
        } catch (NoSuchFieldException e){
            throw new JsonStateException(String.format("未找到: %s", responseFieldName));
        }

    }

    /**
     * 设置cookie,保证session一致
     * @param context Context
     */
    public void usedCookieInterceptor(final Context context){
        // 设置Cookie
        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Stores the name=value part of each Set-Cookie value, replacing stored cookies
                // of the same name. Responses without Set-Cookie leave the previous set in place.
                Response originalResponse = chain.proceed(chain.request());
                final List<String> cookie = originalResponse.headers("Set-Cookie");
                if (!cookie.isEmpty()){
                    String dataSource = context.getPackageName() + ".OkhttpCookies";
                    SharedPreferences mSharedPreferences = context.getSharedPreferences(dataSource, Context.MODE_PRIVATE);
                    // A HashSet drops duplicate cookies and keeps no order.
                    Set<String> tempCookie = new HashSet<>(mSharedPreferences.getStringSet("cookie", new HashSet<String>()));
                    for (String setCookie : cookie){
                        String pair = setCookie.split(";", 2)[0].trim();
                        String name = pair.split("=", 2)[0];
                        for (String stored : new HashSet<>(tempCookie)){
                            if (stored.split("=", 2)[0].equals(name)) tempCookie.remove(stored);
                        }
                        tempCookie.add(pair);
                    }
                    mSharedPreferences.edit().putStringSet("cookie", tempCookie).apply();
                }

                return originalResponse;
            }
        });

        // 设置Cookie
        clientBuilder.addInterceptor(new Interceptor() {
            // Adds each stored cookie as its own Cookie header on every request. Each call to
            // usedCookieInterceptor registers both interceptors again.
            @Override
            public Response intercept(Chain chain) throws IOException {

                Request.Builder requestBuilder1 = chain.request().newBuilder();
                String dataSource = context.getPackageName() + ".OkhttpCookies";
                SharedPreferences mSharedPreferences = context.getSharedPreferences(dataSource, Context.MODE_PRIVATE);
                // An empty default means no Cookie header before any cookie has been saved.
                Set<String> preferences = mSharedPreferences.getStringSet("cookie", new HashSet<>());
                if (preferences != null){
                    for (String cookie : preferences){
                        requestBuilder1.addHeader("Cookie", cookie);
                    }
                }

                return chain.proceed(requestBuilder1.build());
            }
        });


    }

}
