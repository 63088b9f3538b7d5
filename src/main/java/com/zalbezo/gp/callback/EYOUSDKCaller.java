/*
 * Static bridge between the game screen and the share/invite/like count endpoint. getInstance
 * stores one activity and one callback for the whole process. getFacebookActivityQuantity posts
 * the client id, client secret, uid, serverid and roleid to ZalbeZoUtil.FACEBOOK_ACTIVITE_QUANTITY
 * through ThreadTask. A Handler turns the reply into a callback call: a network error text, an
 * error text mapped from a code by switchCode, or a count worked out by parseObj and also saved as
 * "quantity" in "MyCount". Each of these paths calls the stored callback without a null check, so
 * getInstance must have set one before a reply is handled.
 */
package com.zalbezo.gp.callback;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.ThreadTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EYOUSDKCaller {

	/**
	 * Shared by all requests, so the most recently registered callback receives every reply,
	 * including replies to earlier requests.
	 */
	private static SDKCallback mSDKCallback;
	/**
	 * Only parseObj uses this, to open the "MyCount" preferences.
	 */
	private static Activity activity;

	public static void getInstance(Activity activity, SDKCallback mSDKCallback) {
		EYOUSDKCaller.activity = activity;
		// The activity and the callback are replaced on each call, so a recreated screen gets the
		// results; a null callback keeps the one set before.
		if (mSDKCallback != null) {
			EYOUSDKCaller.mSDKCallback = mSDKCallback;
		}

	}

	/**
	 * 获取点赞、分享、邀请朋友次数接口
	 * 
	 * @param activity
	 * @param uid
	 *            用户id
	 * @param serverid
	 * @param roleid
	 */
	public static void getFacebookActivityQuantity(Activity activity,
			String uid, String serverid, String roleid) {
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("Client_id", ZalbeZoUtil.GAME_ID);
		params.put("Client_secret", ZalbeZoUtil.CLIENT_SECRET);
		params.put("uid", uid);
		params.put("serverid", serverid);
		params.put("roleid", roleid);

		ThreadTask task = new ThreadTask(params,
				ZalbeZoUtil.FACEBOOK_ACTIVITE_QUANTITY,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Other what values are dropped without notice.
						switch (msg.what) {

						// 请求失败
						case ThreadTask.REQUEST_EXCEPTION:
							mSDKCallback.onComplete("", "网络连接错误");
							break;
						// 请求成功，返回数据
						case ThreadTask.REQUEST_SUCCESS:

							String facebookActivity = (String) msg.obj;

							System.out.println(facebookActivity);
							parseObj(facebookActivity);
							break;
						}
					}
				}, null);
		task.executePost();
	}

	/**
	 * 将获取到的数据通过接口设置出去
	 * 
	 * @param quantity
	 * @param error
	 */
	public static void setQuantity(String quantity, String error) {
		mSDKCallback.onComplete(quantity, error);
	}

	/**
	 * 分析返回的数据
	 * 
	 * @param data
	 */
	private static void parseObj(String data) {

		// A null or empty reply produces no callback at all.
		if (!TextUtils.isEmpty(data)) {
			JSONObject rootObject;
			try {
				rootObject = new JSONObject(data);
				String status = rootObject.optString("Status");
				// Status "0" carries an error code and "1" carries counts; any other status
				// produces no callback.
				if (status.equals("0")) {
					String code = rootObject.optString("Code");
					switchCode(code);
				} else if (status.equals("1")) {
					String share = rootObject.optString("Share");
					String invite = rootObject.optString("Invite");
					String like = rootObject.optString("Like");
					SharedPreferences sp = activity.getSharedPreferences(
							"MyCount", Activity.MODE_PRIVATE);
					// Each flag equal to "1" adds one, and a stored isLiked of true takes one
					// away. For example, Share "1", Invite "0" and Like "1" with isLiked true
					// gives 2 - 1 = 1.
					int quantity = 0;
					if (share.equals("1")) {
						quantity++;
					}
					if (invite.equals("1")) {
						quantity++;
					}
					if (like.equals("1")) {
						quantity++;
					}
					boolean isLiked = sp.getBoolean("isLiked", false);
					if (isLiked) {
						quantity--;
					}
					// The callback fires before the count is written; commit then writes
					// synchronously.
					mSDKCallback.onComplete(String.valueOf(quantity), "");
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("quantity", quantity);
					editor.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mSDKCallback.onComplete("", e.getMessage());
			}

		}
	}

	/**
	 * 参数未传、未通过验证
	 */
	private static void switchCode(String code) {
		// Codes 401 to 406 each map to a message naming the parameter that failed; any other code,
		// or an empty code, produces no callback.
		if (!TextUtils.isEmpty(code)) {
			if ("401".equals(code)) {
				mSDKCallback.onComplete("", "Client_id 没有传");
			} else if ("402".equals(code)) {
				mSDKCallback.onComplete("", "Client_secret 没有传");
			} else if ("403".equals(code)) {
				mSDKCallback.onComplete("", "Client_id与Client_secret不匹配");
			} else if ("404".equals(code)) {
				mSDKCallback.onComplete("", "用户的id没有传过来 (uid)");

			} else if ("405".equals(code)) {
				mSDKCallback.onComplete("", "serverid没有收到");

			} else if ("406".equals(code)) {
				mSDKCallback.onComplete("", "roleid没有收到");

			}
		}
	}
}
