/*
 * Shows an invite-friends gift event and records invitations to it. onCreate reads the caller's
 * extras and posts one request through ThreadTask. The reply comes back to InviteHandler on the
 * main thread and is parsed on a new thread in parseResult, which posts follow-up messages back to
 * the handler for all UI work. A SAVE_INVITE_FRIENDS message carrying a Facebook id repeats the
 * request with save fields, and a confirmed save triggers a fresh load. inviteMap, isInvite and
 * saveInvite are shared between those threads, and every lifecycle callback is forwarded to the
 * Facebook UiLifecycleHelper.
 */
package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.adapter.InviteGiftAdapter;
import com.zalbezo.gp.callback.EYOUSDKCaller;
import com.zalbezo.gp.ui.LoadingDialog;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ThreadTask;
import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class InviteGiftActivity extends Activity {

	/**
	 * Internal message codes posted by parseResult; they share one switch with ThreadTask's
	 * REQUEST_SUCCESS and REQUEST_EXCEPTION, so the values must stay distinct from those.
	 */
	private final int LOAD_INVITE_DATA = 1; // 载入邀请界面数据
	private final int DIALOG_DISMISS = 2; // 取消加载动画
	private final int NO_ACTIVITY = 3; // 没有活动
	private final int SAVE_INVITE_SUCCESS = 7; // 保存邀请好友成功
	/**
	 * Public and static so other code holding the handler can post an invite with the friend's
	 * Facebook id as msg.obj.
	 */
	public static final int SAVE_INVITE_FRIENDS = 111; // 保存邀请好友
	private String uid; // 用户id
	private String serverid;
	private String roleid;
	private String Client_secret;
	private Dialog dialog; // 加载动画dialog
	/**
	 * Written by the parse thread and read on the main thread, so it is volatile and is replaced
	 * as a whole map rather than edited in place.
	 */
	private volatile HashMap<String, String> inviteMap; // 邀请活动内容
	private LinearLayout layoutList; // 邀请礼包内容背景
	private TextView tvInviteFriends; // 邀请好友
	private ProgressBar inviteProgressBar; // 邀请好友进度条
	private ImageView imgDirection; // 礼包说明
	private ListView inviteListView; // 邀请礼包内容
	private InviteGiftAdapter adapter; // 邀请礼包适配器
	private InviteHandler handler; // 处理邀请有礼页面发出的消息
	/**
	 * Set once a save is requested; together with saveInvite it tells parseResult whether a
	 * status-2 reply confirms a save or carries the list.
	 */
	private boolean isInvite; // 是否已经邀请
	private UiLifecycleHelper uiHelper; // 帮助执行FaceBook SDK 请求登录的类
	/**
	 * Stays false from a save request until SAVE_INVITE_SUCCESS, so the next reply (the reload) is
	 * treated as list data.
	 */
	private boolean saveInvite; // 是否执行邀请保存成功
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built with no session callback; it must exist before the lifecycle forwarders below use
		// it.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		handler = new InviteHandler();
		try {
			// The layout is resolved by name at runtime through MResource, so a lookup failure is
			// only logged.
			setContentView(MResource.getIdByName(InviteGiftActivity.this,
					"layout", "invite_gift"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		initImageLoader();
		initView();
		// A null Facebook id means a plain load with no save fields.
		requestData(null);
	}

	private void initView() {
		// Falls back to WRAP_CONTENT when the caller passed no width.
		int width = getIntent().getIntExtra("width", WindowManager.LayoutParams.WRAP_CONTENT); // 上一个Activity传递过来的窗口宽度
		getIntent().getIntExtra("height", WindowManager.LayoutParams.WRAP_CONTENT); // 上一个Activity传递过来的窗口高度
		serverid = getIntent().getStringExtra("serverid");
		roleid = getIntent().getStringExtra("roleid");
		uid = getIntent().getStringExtra("uid");
		Client_secret = getIntent().getStringExtra("Client_secret");

		try {
			inviteListView = (ListView) findViewById(MResource.getIdByName(
					InviteGiftActivity.this, "id", "invite_listview"));
			layoutList = (LinearLayout) findViewById(MResource.getIdByName(
					InviteGiftActivity.this, "id", "layout_list"));
			// Height follows the width at a fixed ratio, e.g. width 600 gives 600 / 1.875 = 320.
			int height = (int) (width / 1.875);
			layoutList.setLayoutParams(new LinearLayout.LayoutParams(width,
					height));
			layoutList.setBackgroundColor(Color.parseColor("#FDF7EB"));
			inviteProgressBar = (ProgressBar) findViewById(MResource.getIdByName(
					InviteGiftActivity.this, "id", "invite_progressbar"));
			tvInviteFriends = (TextView) findViewById(MResource.getIdByName(
					InviteGiftActivity.this, "id", "tv_invite_friends"));
			imgDirection = (ImageView) findViewById(MResource.getIdByName(
					InviteGiftActivity.this, "id", "img_activite_direction"));
			imgDirection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps are ignored until a load has filled inviteMap; the screen opened
					// receives the event's explanation text.
					if (inviteMap != null && !inviteMap.isEmpty()) {
						Intent intent = new Intent(InviteGiftActivity.this,
								ActionDirectionActivity.class);
						intent.putExtra("direction",
								inviteMap.get("explain"));
						startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * 向服务器请求邀请有礼的活动内容
	 */
	private void requestData(String fbId) {
		// Each request shows a new loading dialog, which stays up until a handler case calls
		// disMissDialog.
		dialog = LoadingDialog
				.createLoadingDialog(InviteGiftActivity.this);
		dialog.show();
		HashMap<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("Client_id",ZalbeZoUtil.GAME_ID);
		requestMap.put("Client_secret", Client_secret);
		requestMap.put("uid", uid);
		requestMap.put("serverid", serverid); // 区服id
		requestMap.put("roleid", roleid); // 角色id

		// Save fields are added only when a save was requested, an earlier load supplied the event
		// id, and an id was passed; e.g. requestData("123") after a load sends saveinvite=1,
		// activeid and invitefbid=123.
		if (isInvite && inviteMap != null && !inviteMap.isEmpty()
				&& fbId != null) {
			requestMap.put("saveinvite", "1");
			requestMap.put("activeid", inviteMap.get("id"));
			requestMap.put("invitefbid", fbId);
		}

		// The server reply comes back to handler as REQUEST_SUCCESS with the response string, or
		// as REQUEST_EXCEPTION.
		ThreadTask task = new ThreadTask(requestMap,
				ZalbeZoUtil.FACEBOOK_INVITE, handler, null);
		task.executePost();

	}

	/**
	 * 初始化图片加载类
	 */
	private void initImageLoader() {

		imageLoader = ImageLoader.getInstance();
		// DisplayImageOptions，用来配置是否启用内存缓存或本地缓存
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();
	}

	/**
	 * Created in onCreate on the main thread, so every case here runs on the UI thread.
	 */
	public class InviteHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_INVITE_DATA:
				// The label wraps the counts between two localized strings, e.g. invitenum 3 and
				// maxinvitenum 10 give "(3/10)".
				if (inviteMap != null && !inviteMap.isEmpty()) {
					try {
						tvInviteFriends.setText(getString(MResource.getIdByName(InviteGiftActivity.this, "string", "invite_text")) + "("
								+ inviteMap.get("invitenum") + "/"
								+ inviteMap.get("maxinvitenum") + ")" + getString(MResource.getIdByName(InviteGiftActivity.this, "string", "invite_friend_text")));
					} catch (Exception e) {
						e.printStackTrace();	
					}

				}
				// Counts arrive as strings and are parsed into the bar's maximum and progress.
				inviteProgressBar.setMax(Integer.valueOf(inviteMap.get("maxinvitenum")));
				inviteProgressBar.setProgress(Integer.valueOf(inviteMap.get("invitenum")));
				List<HashMap<String, String>> list = (List<HashMap<String, String>>) msg.obj;
				// The first load creates the adapter and passes it this handler; later loads only
				// swap its data.
				if (adapter == null) {
					adapter = new InviteGiftAdapter(
							InviteGiftActivity.this, list, imageLoader,
							options, handler);
					inviteListView.setAdapter(adapter);
				} else {
					System.out.println("setData");
					adapter.setData(list);
				}
				disMissDialog();
				break;
			case DIALOG_DISMISS:
				// Status 0 replies carry the server's Code string as obj, which is shown as a
				// toast; a null obj (from a JSON error) only closes the dialog.
				if (msg.obj != null) {
					String code = (String) msg.obj;
					switchCode(code);
				}
				disMissDialog();
				break;
			case NO_ACTIVITY:
				disMissDialog();
				// A "no activity" reply while a save is still unconfirmed means that friend was
				// already invited; otherwise no event is running.
				if (isInvite && !saveInvite) {
					try {
						Toast.makeText(
								InviteGiftActivity.this,
								MResource.getIdByName(
										InviteGiftActivity.this, "string",
										"friend_has_been_invited"),
								Toast.LENGTH_LONG).show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// 无邀请站邀请事件
					try {
						Toast.makeText(
								InviteGiftActivity.this,
								MResource.getIdByName(
										InviteGiftActivity.this, "string",
										"has_no_invite_friend_event"),
								Toast.LENGTH_LONG).show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case ThreadTask.REQUEST_SUCCESS: // 请求返回结果，在子线程中解析
				// Parsing runs off the main thread, and parseResult reports back only through
				// messages to this handler.
				final String result = (String) msg.obj;
				Thread thread = new Thread() {
					public void run() {
						super.run();
						parseResult(result);
					}
				};
				thread.start();
				break;
			case SAVE_INVITE_FRIENDS: // 保存邀请好友
				// Both flags are set before the request so that parseResult classifies the reply
				// as a save confirmation.
				isInvite = true;
				saveInvite = false;
				String inviteFBId = (String) msg.obj; // 邀请好友的ID号
				System.out.println("邀请好友的id: " + inviteFBId);
				requestData(inviteFBId);
				break;
			case ThreadTask.REQUEST_EXCEPTION: // 网络错误
				try {
					Toast.makeText(
							InviteGiftActivity.this,
							MResource.getIdByName(InviteGiftActivity.this,
									"string", "network_error"),
							Toast.LENGTH_SHORT).show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				disMissDialog();
				break;
			case SAVE_INVITE_SUCCESS: // 保存邀请事件成功
				saveInvite = true;
				disMissDialog();
				
				// Once invitenum reaches maxinvitenum, the stored quantity is decremented, pushed
				// to EYOUSDKCaller, saved and broadcast. A missing value starts at -1 and becomes
				// -2. e.g. 10/10 triggers this but 9/10 does not.
				int maxInviteNum = Integer.valueOf(msg.getData().getString("maxinvitenum"));// 最大邀请数
					int inviteNum = Integer.valueOf(msg.getData().getString("invitenum")); // 邀请数
					if (inviteNum >= maxInviteNum) {
						SharedPreferences sp = InviteGiftActivity.this.getSharedPreferences("MyCount", MODE_PRIVATE);
						int quantity = sp.getInt("quantity", -1);
						quantity -= 1;
						EYOUSDKCaller.setQuantity(String.valueOf(quantity), "");
						SharedPreferences.Editor editor = sp.edit();
						editor.putInt("quantity",quantity);
						editor.commit();
						Intent intent = new Intent("com.zalbezo.gift");
						intent.putExtra("new_invite", "1");
						sendBroadcast(intent);
					}
				System.out.println("保存成功");
				// Reloads with no id; because saveInvite is now true, the status-2 reply fills the
				// list instead of confirming again.
				requestData(null);
				break;
			}
		}

	}

	/**
	 * 解析从服务器端返回的结果
	 * 
	 * @param result
	 */
	private void parseResult(String result) {
		// An empty response only closes the dialog, and no message is posted.
		if (TextUtils.isEmpty(result)) {
			disMissDialog();
			return;
		}
		try {
			JSONObject jObj = new JSONObject(result);
			// optString returns an empty string for missing keys, so a reply without a known
			// Status matches no branch and posts nothing.
			String status = jObj.optString("Status");
			String code = jObj.optString("Code");
			if ("0".equals(status)) {
				Message msg = handler.obtainMessage();
				msg.obj = code;
				msg.what = DIALOG_DISMISS;
				handler.sendMessage(msg);
			} else if ("1".equals(status)) {// 无活动,或无已邀请活动返回
				handler.sendEmptyMessage(NO_ACTIVITY);
			} else if ("2".equals(status)) { // 有邀请活动内容
				// A status-2 reply during an unconfirmed save only reports the new counts to
				// SAVE_INVITE_SUCCESS.
				if (isInvite && !saveInvite) {
					String maxInviteNum = jObj.optString("maxinvitenum");// 最大邀请数
					String inviteNum = jObj.optString("invitenum"); // 邀请数
					Message msg = handler.obtainMessage();
					msg.what = SAVE_INVITE_SUCCESS;
					Bundle bundle = new Bundle();
					bundle.putString("maxinvitenum", maxInviteNum);
					bundle.putString("invitenum", inviteNum);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					// inviteMap is replaced, once filled, before LOAD_INVITE_DATA is posted. This is
					// what lets the handler read the new counts when it processes that message.
					HashMap<String, String> newInviteMap = new HashMap<String, String>();
					newInviteMap.put("id", jObj.optString("id"));
					newInviteMap.put("explain", jObj.optString("explain"));
					newInviteMap
							.put("maxinvitenum", jObj.optString("maxinvitenum"));
					newInviteMap.put("invitenum", jObj.optString("invitenum"));
					newInviteMap.put("invitelang", jObj.optString("invitelang"));
					inviteMap = newInviteMap;

					// Each data entry becomes a flat string map, with the top-level invitelang
					// copied into every row for the adapter.
					List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
					JSONArray array = jObj.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.optJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("targetnum", obj.optString("targetnum"));
						map.put("packcomtent", obj.optString("packcomtent"));
						map.put("targetlogo", obj.optString("targetlogo"));
						map.put("complete", obj.optString("complete"));
						map.put("invitelang", jObj.optString("invitelang"));
						list.add(map);
					}
					Message msg = handler.obtainMessage();
					msg.obj = list;
					msg.what = LOAD_INVITE_DATA;
					handler.sendMessage(msg);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is reported as DIALOG_DISMISS with no obj, which closes the dialog
			// without a toast.
			handler.sendEmptyMessage(DIALOG_DISMISS);
		}

	}

	/**
	 * Can be called more than once; it only acts on a dialog that is still showing.
	 */
	private void disMissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 通过通讯code改变主界面内容
	 * 
	 * @param code
	 */
	private void switchCode(String code) {
		// An empty code closes the dialog without a toast.
		if (TextUtils.isEmpty(code)) {
			disMissDialog();
			return;
		}

		Toast.makeText(InviteGiftActivity.this, code, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each lifecycle callback calls super first and then forwards to uiHelper so the Facebook SDK
	 * tracks this activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

}
