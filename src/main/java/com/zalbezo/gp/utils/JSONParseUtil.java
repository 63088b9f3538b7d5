package com.zalbezo.gp.utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 解析服务器返回的状态
 */
public class JSONParseUtil {

	public static HashMap<String, String> requestParse(JSONObject jo) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Missing fields become "" rather than null.
		map.put("Status", jo.optString("Status"));
		map.put("Code", jo.optString("Code"));
		return map;
	}
}
