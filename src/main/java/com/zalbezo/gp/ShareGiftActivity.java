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
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.zalbezo.gp.ui.LoadingDialog;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ThreadTask;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * “分享”礼包页面
 */
@SuppressLint("HandlerLeak")
public class ShareGiftActivity extends Activity {

	private Dialog dialog; // 加载动画dialog
	private ImageView imgHasSended; // 礼包已发送
	/**
	 * Set by the share callback and cleared once the gift is confirmed, so the broadcast goes out
	 * once per share.
	 */
	private boolean isShare; // 是否刚分享成功
	private ShareHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new ShareHandler();
		try {
			setContentView(MResource.getIdByName(this, "layout", "share_gift"));
			imgHasSended = (ImageView) findViewById(MResource.getIdByName(this, "id", "img_gift_has_sended"));
			findViewById(MResource.getIdByName(this, "id", "img_share_gift")).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shares the store page of this app's own package.
					UiLifecycleHelper.share(ShareGiftActivity.this,
							"https://play.google.com/store/apps/details?id=" + getPackageName(),
							new UiLifecycleHelper.Callback() {
								@Override
								public void onComplete(List<String> ids) {
									// Set before requestData so the follow-up request carries
									// saveshare=1.
									isShare = true;
									requestData();
								}
							});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		requestData();
	}

	/**
	 * 查询分享活动；分享成功后同一请求带 saveshare=1 上报
	 */
	private void requestData() {
		// A new dialog each call; the handler dismisses the current one.
		dialog = LoadingDialog.createLoadingDialog(this);
		dialog.show();
		HashMap<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("Client_id", ZalbeZoUtil.GAME_ID);
		requestMap.put("Client_secret", getIntent().getStringExtra("Client_secret"));
		requestMap.put("uid", getIntent().getStringExtra("uid"));
		requestMap.put("serverid", getIntent().getStringExtra("serverid"));
		requestMap.put("roleid", getIntent().getStringExtra("roleid"));
		// Only the request after a share reports it; the first load just queries.
		if (isShare) {
			requestMap.put("saveshare", "1");
		}
		new ThreadTask(requestMap, ZalbeZoUtil.FACEBOOK_SHARE, handler, null).executePost();
	}

	class ShareHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (msg.what == ThreadTask.REQUEST_SUCCESS) {
				parseResult((String) msg.obj);
			} else if (msg.what == ThreadTask.REQUEST_EXCEPTION) {
				toast("network_error");
			}
		}
	}

	/**
	 * Status 0：Code 为错误码；1：没有分享活动；2：sended 为礼包是否已发送
	 */
	private void parseResult(String result) {
		try {
			JSONObject jObj = new JSONObject(result);
			String status = jObj.optString("Status");
			if ("0".equals(status)) {
				Toast.makeText(this, jObj.optString("Code"), Toast.LENGTH_LONG).show();
			} else if ("1".equals(status)) {
				toast("has_no_share_event");
			} else if ("2".equals(status) && "1".equals(jObj.optString("sended"))) {
				imgHasSended.setVisibility(View.VISIBLE);
				if (isShare) {
					isShare = false;
					toast("share_success");
					// Same action as the like page, with new_share=1 instead.
					Intent intent = new Intent("com.zalbezo.gift");
					intent.putExtra("new_share", "1");
					sendBroadcast(intent);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void toast(String name) {
		try {
			Toast.makeText(this, MResource.getIdByName(this, "string", name), Toast.LENGTH_LONG).show();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
