package com.zalbezo.gp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 配置：游戏id、密钥、商品清单与各请求地址，来自资源文件
 */
public class ZalbeZoUtil {

	public static String GAME_ID;
	public static String CLIENT_SECRET;
	public static String base64EncodedPublicKey;
	public static String[] SKU;
	public static String[] MONEY;
	public static String[] PRODUCT;

	public static String FACEBOOK_ACTIVITE_QUANTITY;
	public static String FACEBOOK_INVITE;
	public static String FACEBOOK_LIKE;
	public static String FACEBOOK_SHARE;
	public static String GOOGLE_ORDER_CHECK;
	public static String SECOND_REQUEST;
	public static String CHECK_ORDER;
	public static String LOSS_BILL_URL;
	public static String EXCEPTION_LOG;
	public static String LOGIN;
	public static String MOLPAY;

	/**
	 * 1：支付页面正在使用，PayListener 不执行补单
	 */
	public static int PAY_STATE = 0;

	/**
	 * 自动登录开关及记住的账号所在的配置文件
	 */
	public static final String PREFERENCES = "zalbezo";

	private static ZalbeZoUtil instance;
	private static Context mContext;

	/**
	 * Any missing resource throws here; instance stays null, so getInstance tries again on its
	 * next call.
	 */
	private ZalbeZoUtil(Context context) throws Exception {
		GAME_ID = context.getString(MResource.getIdByName(context, "string", "zalbezo_id"));
		CLIENT_SECRET = context.getString(MResource.getIdByName(context, "string", "zalbezo_client_secret"));
		base64EncodedPublicKey = context.getString(MResource.getIdByName(context, "string", "zalbezo_gm_key"));
		SKU = context.getResources().getStringArray(MResource.getIdByName(context, "array", "zalbezo_sku"));
		MONEY = context.getResources().getStringArray(MResource.getIdByName(context, "array", "zalbezo_money"));
		PRODUCT = context.getResources().getStringArray(MResource.getIdByName(context, "array", "zalbezo_product"));

		// zalbezo_url must end with "/", since paths are appended directly: a base of host/api/
		// gives host/api/user/login.
		String url = context.getString(MResource.getIdByName(context, "string", "zalbezo_url"));
		FACEBOOK_ACTIVITE_QUANTITY = url + "facebook/quantity";
		FACEBOOK_INVITE = url + "facebook/invite";
		FACEBOOK_LIKE = url + "facebook/like";
		FACEBOOK_SHARE = url + "facebook/share";
		GOOGLE_ORDER_CHECK = url + "google/check";
		SECOND_REQUEST = url + "pay/deliver";
		CHECK_ORDER = url + "pay/check";
		LOSS_BILL_URL = url + "pay/lossbill";
		EXCEPTION_LOG = url + "log/exception";
		LOGIN = url + "user/login";
		MOLPAY = url + "molpay/pay";
	}

	public static ZalbeZoUtil getInstance(Context context) {
		// Set on every call, even once instance exists; setAutoLoginStauts needs getInstance to
		// have run first.
		mContext = context.getApplicationContext();
		if (instance == null) {
			try {
				instance = new ZalbeZoUtil(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * 发货请求的 Orderinfo：key=value 以 & 连接后 AES 加密
	 */
	public static String spliceParam(HashMap<String, String> map) {
		StringBuilder sb = new StringBuilder();
		// HashMap order is not fixed, so pair order in the text can differ between runs; keys and
		// values are joined unescaped.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		try {
			return new AESEncode().encrypt(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			// On failure "" is returned instead of throwing.
			return "";
		}
	}

	/**
	 * 设置自动登录开关，Login 读取
	 */
	public static void setAutoLoginStauts(boolean status) {
		// mContext is null until getInstance has been called.
		SharedPreferences sp = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		sp.edit().putBoolean("auto_login", status).commit();
	}
}
