package com.zalbezo.gp.utils;

/**
 * UI CALLBACK
 * 主线程回调
 */
public interface UICallback {
    /**
     * Invoked from onPostExecute on the main thread, with "" on failure.
     */
    void callback(Object object);
}
