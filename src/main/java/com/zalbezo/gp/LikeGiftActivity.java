package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.zalbezo.gp.ui.LoadingDialog;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ThreadTask;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * “点赞”礼包页面
 */
@SuppressLint("HandlerLeak")
public class LikeGiftActivity extends Activity {

	/**
	 * Created anew by each requestData call; the handler dismisses whichever one is current.
	 */
	private Dialog dialog; // 加载动画dialog
	private ListView likeListView; // 点赞礼包内容
	private LikeHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before requestData runs, because ThreadTask is given it there.
		handler = new LikeHandler();
		// If any resource lookup throws, the views stay unset, but the request below is still
		// sent.
		try {
			setContentView(MResource.getIdByName(this, "layout", "like_gift"));
			likeListView = (ListView) findViewById(MResource.getIdByName(this, "id", "like_listview"));
			findViewById(MResource.getIdByName(this, "id", "like_view")).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					like();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestData();
	}

	/**
	 * 通过 Facebook 给游戏主页点赞，成功后记录并通知礼包页面
	 */
	private void like() {
		try {
			UiLifecycleHelper.like(this, getString(MResource.getIdByName(this, "string", "facebook_app_id")),
					new UiLifecycleHelper.Callback() {
						@Override
						public void onComplete(List<String> ids) {
							// Marks the like in the "MyCount" preferences; commit writes
							// synchronously before the broadcast.
							getSharedPreferences("MyCount", MODE_PRIVATE).edit().putBoolean("isLiked", true).commit();
							// Receivers of action "com.zalbezo.gift" read new_like=1 as a fresh
							// like.
							Intent intent = new Intent("com.zalbezo.gift");
							intent.putExtra("new_like", "1");
							sendBroadcast(intent);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 向服务器请求点赞有礼的活动内容
	 */
	private void requestData() {
		dialog = LoadingDialog.createLoadingDialog(this);
		dialog.show();
		HashMap<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("Client_id", ZalbeZoUtil.GAME_ID);
		requestMap.put("Client_secret", getIntent().getStringExtra("Client_secret"));
		requestMap.put("uid", getIntent().getStringExtra("uid"));
		requestMap.put("serverid", getIntent().getStringExtra("serverid"));
		requestMap.put("roleid", getIntent().getStringExtra("roleid"));
		new ThreadTask(requestMap, ZalbeZoUtil.FACEBOOK_LIKE, handler, null).executePost();
	}

	class LikeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed on every reply, success or failure, before the reply is parsed.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Any other msg.what only dismisses the dialog.
			if (msg.what == ThreadTask.REQUEST_SUCCESS) {
				parseResult((String) msg.obj);
			} else if (msg.what == ThreadTask.REQUEST_EXCEPTION) {
				try {
					Toast.makeText(LikeGiftActivity.this, MResource.getIdByName(LikeGiftActivity.this, "string", "network_error"),
							Toast.LENGTH_SHORT).show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Status 0：Code 为错误码；2：礼包列表
	 */
	private void parseResult(String result) {
		try {
			JSONObject jObj = new JSONObject(result);
			// optString gives "" when Status is missing, so such a reply matches no branch and
			// shows nothing.
			String status = jObj.optString("Status");
			if ("0".equals(status)) {
				Toast.makeText(this, jObj.optString("Code"), Toast.LENGTH_LONG).show();
			} else if ("2".equals(status)) {
				List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				// A status-2 reply without a data array leaves array null; the exception is caught
				// below and the list is not filled.
				JSONArray array = jObj.optJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", obj.optString("title"));
					map.put("direction", obj.optString("direction"));
					// A reach of "1" shows the reach drawable; any other value, including a
					// missing one, shows unreach.
					map.put("reach", MResource.getIdByName(this, "drawable", "1".equals(obj.optString("reach")) ? "reach" : "unreach"));
					list.add(map);
				}
				// The from keys and the to ids pair by position: title, direction, reach.
				likeListView.setAdapter(new SimpleAdapter(this, list, MResource.getIdByName(this, "layout", "like_list_item"),
						new String[] { "title", "direction", "reach" },
						new int[] { MResource.getIdByName(this, "id", "tv_like_title"),
								MResource.getIdByName(this, "id", "tv_like_direction"),
								MResource.getIdByName(this, "id", "img_like_reach") }));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
