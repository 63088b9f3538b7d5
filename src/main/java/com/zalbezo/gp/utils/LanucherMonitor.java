package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

/**
 * 统计：启动、进入前台、退到后台与支付事件交给统计服务
 */
public class LanucherMonitor {

	public LanucherMonitor(Context context) {
		// Constructing the object sends the launch event; nothing is kept.
		AppsFlyerLib.sendTrackingWithEvent(context, "launch", context.getPackageName());
	}

	public static void onResumeTrack(Activity activity) {
		AppsFlyerLib.sendTrackingWithEvent(activity, "resume", activity.getLocalClassName());
	}

	public static void onPauseTrack(Activity activity) {
		AppsFlyerLib.sendTrackingWithEvent(activity, "pause", activity.getLocalClassName());
	}

	public static void payTrack(Context context, String id, String amount, String channel) {
		// Joined as "id,amount,channel", for example "42,9.99,google"; a comma inside a part would
		// blur the fields.
		AppsFlyerLib.sendTrackingWithEvent(context, "pay", id + "," + amount + "," + channel);
	}
}
