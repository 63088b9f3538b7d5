/*
 * Runs one HTTP request on a fresh background thread and reports the outcome through an optional
 * Handler and, for POST, an optional SDKCallback. A success sends REQUEST_SUCCESS with the UTF-8
 * body in msg.obj, while a non-200 status or an exception sends REQUEST_EXCEPTION. The
 * four-argument constructor supplies the form fields and SDKCallback that executePost reads. The
 * URL-and-Handler constructor leaves them null and suits executeGet. Each execute call starts its
 * own thread and shuts down its own client.
 */
package com.zalbezo.gp.utils;

import android.os.Handler;
import android.os.Message;

import com.zalbezo.gp.callback.SDKCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 子线程请求网络数据
 * 当有请求到的数据时Handler 发送消息 REQUEST_SUCCESS
 * 如果网络请求异常或数据错误 发送消息REQUEST_EXCEPTION
 */
public class ThreadTask {

    /**
     * msg.what codes that receiving Handlers compare against; RequestTask sends the same two
     * codes.
     */
    public static final int REQUEST_SUCCESS = 4;//网络请求成功
    public static final int REQUEST_EXCEPTION = 5;//网络积求异常

    /**
     * Form fields for executePost; values must be Strings, since each is cast when the pairs are
     * built.
     */
    HashMap<String, Object> map;
    String url;
    Handler handler;
    SDKCallback sdkCallback;

    public ThreadTask(HashMap<String, Object> map, String url, Handler handler, SDKCallback sdkCallback) {
        this.map = map;
        this.url = url;
        this.handler = handler;
        this.sdkCallback = sdkCallback;
    }

    /**
     * Leaves map and sdkCallback null, so executeGet is the matching call, because executePost
     * iterates map.
     */
    public ThreadTask(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
    }


    /**
     * 在子线程中 Post请求数据
     */
    public void executePost() {
        // Returns at once; the request runs on an unnamed thread that is never joined or
        // cancelled, so two calls send two separate requests.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Field order follows HashMap iteration, not the order in which entries were put.
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                for (Map.Entry<String, Object> map : map.entrySet()) {
                    pairs.add(new BasicNameValuePair(map.getKey(), (String) map.getValue()));
                }
                HttpClient httpClient = null;
                try {
                    BasicHttpParams httpParams = new BasicHttpParams();
                    // Allows 5000 ms to connect and 5000 ms of silence while reading; exceeding
                    // either throws, and the catch below reports that as REQUEST_EXCEPTION.
                    HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5000);
                    httpClient = new DefaultHttpClient(httpParams);
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    // Any status other than 200 is reported as a failure, with the status line as
                    // the error text.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                        if (handler != null) {
                            // obtainMessage takes a pooled Message targeted at this handler, which
                            // delivers it on its own looper thread rather than on this one.
                            Message msg = handler.obtainMessage();
                            msg.what = ThreadTask.REQUEST_SUCCESS;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                        if (sdkCallback != null) {
                            // Called on this background thread, not the UI thread; success passes
                            // an empty error string, while failure passes an empty result with the
                            // status line or the exception message, which may be null.
                            sdkCallback.onComplete(result, "");
                        }
                    } else {
                        if (handler != null)
                            handler.sendEmptyMessage(REQUEST_EXCEPTION);
                        if (sdkCallback != null) {
                            // For example, a 404 yields an error text such as "HTTP/1.1 404 Not
                            // Found" together with an empty result.
                            sdkCallback.onComplete("", httpResponse.getStatusLine().toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null)
                        handler.sendEmptyMessage(REQUEST_EXCEPTION);
                    if (sdkCallback != null) {
                        // The Handler still receives only the bare REQUEST_EXCEPTION code, without
                        // the exception message.
                        sdkCallback.onComplete("", e.getMessage());
                    }
                } finally {
                    // Runs in every path, releasing the connections of the client created for this
                    // request.
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();
    }


    /**
     * 在子线程中 GET请求
     */
    public void executeGet() {
        // Unlike executePost, this sets no timeouts, sends no body and never calls sdkCallback;
        // only the Handler learns the result.
        new Thread() {
            @Override
            public void run() {
                super.run();
                HttpClient httpClient = null;
                try {
                    httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // Only exactly 200 counts as success; any other status, 204 included, is
                    // reported as REQUEST_EXCEPTION.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                        if (handler != null) {
                            Message msg = handler.obtainMessage();
                            msg.what = ThreadTask.REQUEST_SUCCESS;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    } else {
                        if (handler != null)
                            handler.sendEmptyMessage(REQUEST_EXCEPTION);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null)
                        handler.sendEmptyMessage(REQUEST_EXCEPTION);
                } finally {
                    if (httpClient != null) {
                        // Shuts down on every path so the thread leaves no open connection behind.
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }
        }.start();
    }
}
