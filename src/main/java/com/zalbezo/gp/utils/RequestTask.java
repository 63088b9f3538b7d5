/*
 * Sends the param map as a UTF-8 form POST to requestUri in an AsyncTask and passes the response
 * body to a UICallback. When isTap is set, onPreExecute shows a non-cancelable progress dialog on
 * the UI thread. doInBackground performs the request and also notifies an optional Handler with
 * ThreadTask's REQUEST_SUCCESS or REQUEST_EXCEPTION codes. onPostExecute then dismisses the dialog
 * and invokes the callback, so the progress field is the state shared between the first and last
 * steps.
 */
package com.zalbezo.gp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 请求任务
 */
public class RequestTask extends AsyncTask<Object, Object, Object> {

    /**
     * Form fields to post; every value must be a String, because doInBackground casts each one.
     */
    private HashMap<String, Object> param;
    private UICallback mUICallback;
    private String requestUri;
    private Context context;
    private ProgressDialog progress;
    private Handler handler;
    private boolean isTap;

    public RequestTask(Context context, HashMap<String, Object> param, boolean isTap, UICallback mUICallback, String requestUri, Handler handler) {
        this.param = param;
        this.mUICallback = mUICallback;
        this.requestUri = requestUri;
        this.context = context;
        this.isTap = isTap;
        this.handler = handler;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Stays empty when an exception is caught as well, so the callback then also receives "".
        String result = "";
        HttpClient httpClient = null;
        try {
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, Object> map : param.entrySet()) {
                // A non-String value throws ClassCastException, which the catch below turns into
                // REQUEST_EXCEPTION. Fields go out in HashMap iteration order, not insertion
                // order.
                pairs.add(new BasicNameValuePair(map.getKey(), (String) map.getValue()));
            }
            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(requestUri);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // A non-200 status sends REQUEST_EXCEPTION, as ThreadTask.executeGet does, and the
            // callback receives the empty string.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = ThreadTask.REQUEST_SUCCESS;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            } else if (handler != null) {
                handler.sendEmptyMessage(ThreadTask.REQUEST_EXCEPTION);
            }

        } catch (Exception e) {
            LogUtil.i("RequestTask请求异常： " + e.getMessage());
            e.printStackTrace();
            if (handler != null) {
                handler.sendEmptyMessage(ThreadTask.REQUEST_EXCEPTION);
            }
        } finally {
            if (httpClient != null) {
                // Runs on success and failure alike, shutting down the connections of the client
                // created for this call.
                httpClient.getConnectionManager().shutdown();
            }
        }
        // AsyncTask passes this value to onPostExecute on the UI thread.
        return result;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Non-null only when isTap made onPreExecute create a dialog; it is cleared after
        // dismissal.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (mUICallback != null)
            mUICallback.callback(o);
    }

    @Override
    protected void onPreExecute() {
        if (isTap) {
            progress = new ProgressDialog(context);
            // Not cancelable, so the dialog stays up until onPostExecute removes it, however long
            // the request takes.
            progress.setCancelable(false);
            progress.setMessage("正在加载数据...");
            progress.show();
        }
        super.onPreExecute();
    }
}
