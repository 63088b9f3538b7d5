package com.zalbezo.gp.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogUtil {

	/**
	 * One tag for all SDK output, so logcat can filter on it.
	 */
	private static final String TAG = "ZalbeZoSDK";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
