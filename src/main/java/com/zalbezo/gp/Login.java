package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ThreadTask;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面：登录成功后把 Access_token、Uid、Username 返回给启动的页面
 */
@SuppressLint("HandlerLeak")
public class Login extends Activity {

	/**
	 * setResult uses this code instead of RESULT_OK, so the caller must test for 100.
	 */
	public static final int LOGIN_RESULTCODE = 100;

	private EditText edtUsername;
	private EditText edtPsw;
	private String clientId;
	private String clientSecret;
	private String username;
	private String password;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		clientId = getIntent().getStringExtra("CLIENT_ID");
		// The extra keys must match those the starting page puts in, spelled "CLIENT_ID" and
		// "RLIENT_SECRET".
		clientSecret = getIntent().getStringExtra("RLIENT_SECRET");
		sp = getSharedPreferences(ZalbeZoUtil.PREFERENCES, MODE_PRIVATE);
		try {
			setContentView(MResource.getIdByName(this, "layout", "login"));
			edtUsername = (EditText) findViewById(MResource.getIdByName(this, "id", "edt_username"));
			edtPsw = (EditText) findViewById(MResource.getIdByName(this, "id", "edt_psw"));
			Button btnLogin = (Button) findViewById(MResource.getIdByName(this, "id", "btn_login"));
			btnLogin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The username is trimmed; the password is sent as typed.
					login(edtUsername.getText().toString().trim(), edtPsw.getText().toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 自动登录：开关打开且记住了账号时直接登录
		if (sp.getBoolean("auto_login", false) && !TextUtils.isEmpty(sp.getString("username", ""))) {
			// Runs after the views are set up; an empty saved password stops at the check in
			// login.
			login(sp.getString("username", ""), sp.getString("password", ""));
		}
	}

	private void login(String username, String password) {
		// Empty input never reaches the network.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			toast("username_pwd_not_null");
			return;
		}
		// Kept so parseResult can save exactly what was sent once the server accepts it.
		this.username = username;
		this.password = password;
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("username", username);
		map.put("password", password);
		map.put("Client_id", clientId);
		map.put("Client_secret", clientSecret);
		new ThreadTask(map, ZalbeZoUtil.LOGIN, handler, null).executePost();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == ThreadTask.REQUEST_SUCCESS) {
				parseResult((String) msg.obj);
			} else if (msg.what == ThreadTask.REQUEST_EXCEPTION) {
				toast("network_error");
			}
		}
	};

	private void parseResult(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			// Only Status "1" counts as success; other replies are told apart by Code.
			if ("1".equals(jo.optString("Status"))) {
				// The server's Username goes to "MyCount"; the typed credentials go to the SDK
				// preferences for auto-login.
				getSharedPreferences("MyCount", MODE_PRIVATE).edit()
						.putString("username", jo.optString("Username")).commit();
				sp.edit().putString("username", username).putString("password", password).commit();
				// Turns auto-login on, so the next start logs in without the form.
				ZalbeZoUtil.setAutoLoginStauts(true);
				Intent data = new Intent();
				data.putExtra("Access_token", jo.optString("Access_token"));
				data.putExtra("Uid", jo.optString("Uid"));
				data.putExtra("Username", jo.optString("Username"));
				setResult(LOGIN_RESULTCODE, data);
				finish();
			} else if ("1001".equals(jo.optString("Code"))) {
				toast("the_user_name_is_not_registered");
			} else if ("1002".equals(jo.optString("Code"))) {
				toast("password_is_error");
			} else {
				// Codes other than 1001 and 1002 are shown raw.
				Toast.makeText(this, jo.optString("Code"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * name is a string resource name; a missing one is only logged.
	 */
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
