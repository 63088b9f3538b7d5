package com.zalbezo.gp.exception;

import com.zalbezo.gp.utils.ThreadTask;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;

/**
 * 把错误日志提交到服务器（子线程）
 */
public class PushExceptionLog {

	public static void sendExceptionLog(String log) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("log", log);
		// No handler is passed, so the reply and any failure are dropped.
		new ThreadTask(map, ZalbeZoUtil.EXCEPTION_LOG, null, null).executePost();
	}
}
