/*
 * Sends an asynchronous HTTP POST through OkHttp and reports either the body text, status code and
 * message, or the I/O failure, to a HttpResultListener. httpPost first logs the URL and a text
 * rendering of the request body. It then builds a fresh client whose TLS checks use the platform's
 * default X.509 trust manager, and enqueues the call so that results arrive on an OkHttp callback
 * thread. No client or connection state is kept between calls, because each request builds its own
 * OkHttpClient.
 */
package com.briteto.roamtool.rt.HttpUtils;

import android.util.Log;

import com.miretix.util.LogUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class HttpToolOld {

    /**
     * mListener may be null; the request is still sent and its outcome is dropped.
     */
    public static void httpPost(String url, RequestBody mRequestBody, HttpResultListener mListener) {

        Log.d("httpTool", "url:" + url);
        // The body is written into a throwaway buffer only for this log line, and the request
        // below is built from the same RequestBody afterwards.
        Log.d("httpTool", "http request body:" + HttpToolOld.requestBodyToString(mRequestBody));

        OkHttpClient mOkHttpClient = null;
        try {
            // Initialising the factory with a null KeyStore makes it load the system's default
            // trusted CA certificates, so server certificates are checked as usual.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // OkHttp's sslSocketFactory overload needs exactly one X509TrustManager to pair with
            // the factory, so any other set from the platform aborts client building and lands in
            // the catch below.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            // The trust manager handed to OkHttp must be the same one that backs the SSLContext
            // inside the socket factory.
            mOkHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(createSSLSocketFactory(trustManager), trustManager)
                    .build();
        } catch (Exception e) {
            LogUtil.d("build okhttpclient error, " + e.getMessage());
        }

        Request request = new Request.Builder()
                .url(url)
                .post(mRequestBody)
                .build();

        // enqueue returns at once, and exactly one of the two callbacks runs later on an OkHttp
        // worker thread, so listeners must not touch views directly.
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("httpPost_onFailure=" + e.getMessage());
                if (mListener != null) {
                    mListener.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (mListener != null) {
                    // string() reads the whole body into memory and closes it, so the body can be
                    // consumed only once.
                    mListener.onResponse(response.body().string(), response.code(), response.message());
                } else {
                    response.close();
                }
            }
        });
    }

    /**
     * Writes the body into an okio Buffer and decodes it with the content type's charset, falling
     * back to UTF-8 when there is no content type or it names no charset. For example, a body
     * typed application/json without a charset is decoded as UTF-8, and an empty string is
     * returned if writing fails.
     */
    private static String requestBodyToString(RequestBody requestBody) {
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = requestBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(Charset.forName("UTF-8"));
        }
        return buffer.readString(charset);
    }

    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            TrustManager[] tm = {new TrustAllCerts()};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tm, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    private static class TrustAllCerts implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Builds a TLS socket factory backed only by the given trust manager. Null key managers mean
     * no client certificate is offered, and null randomness selects the platform default source.
     * Returns null if the TLS context cannot be created or initialised.
     */
    private static SSLSocketFactory createSSLSocketFactory(X509TrustManager trustManager) {
        SSLSocketFactory ssfFactory = null;
        try {
            TrustManager[] tm = {trustManager};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tm, null);
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;


    }

}
