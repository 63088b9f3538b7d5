package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppsFlyer attribution service: it logs each event and keeps it in memory
 * ("event:value"), so a run can read what was sent.
 */
public class AppsFlyerLib {

	public static final List<String> EVENTS = new ArrayList<String>();

	public static synchronized void sendTrackingWithEvent(Context context, String event, String value) {
		Log.i("AppsFlyer", event + ":" + value);
		// Only logs and records here.
		EVENTS.add(event + ":" + value);
	}
}
