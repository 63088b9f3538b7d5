package com.zalbezo.gp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 登录后启动：提交该用户未完成的订单
 */
public class EYOUService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Does nothing when started without an intent.
		if (intent != null) {
			new PayListener(this).payStatusListener(intent.getStringExtra("uid"),
					intent.getStringExtra("lnid"), intent.getStringExtra("serverid"));
		}
		// Not restarted after being killed; the next start supplies the ids again.
		return START_NOT_STICKY;
	}
}
