/*
 * A test screen that drives the SDK by hand. Buttons open the login screen, start a Google Play
 * purchase, open the MolPay and gift screens, query the share/invite/like count and switch off
 * auto login. onCreate sets things up in order: it loads the layout by name, registers
 * GameSDKCallee with EYOUSDKCaller so replies appear as toasts, creates the payment object and
 * then wires the buttons. onActivityResult handles a successful login by updating mLnid, starting
 * the service and re-querying the count. Every other result goes to the payment object. onDestroy
 * releases the payment object and stops EYOUService.
 */
package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zalbezo.gp.callback.EYOUSDKCaller;
import com.zalbezo.gp.callback.SDKCallback;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.service.PayListener;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LanucherMonitor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.util.Random;

/**
 * 生命周期监听：
 * 		1)、onPause()中添加 
 * 				LanucherMonitor.onPauseTrack (TestActivity.this);
 * 		2)、onResume()中添加
 * 				LanucherMonitor.onResumeTrack (TestActivity.this);
 */
@SuppressLint("SimpleDateFormat")
public class TestActivity extends Activity implements OnPayListener {
	/**
	 * Tags the launch of the Login screen, so onActivityResult can tell its result apart from
	 * results meant for the payment object.
	 */
	private static final int TESTACTIVITY_REQUESTCODE = 1;
	public String josn;
	/**
	 * mUid and mLnid are sample ids sent with purchases, MolPay and gifts; after a login, mLnid
	 * takes the returned "Uid" extra, so later button presses send that value.
	 */
	private String mUid = "123";
	private String mLnid = "4324";
	private Button button1;
	private Button button2;
	private Button button3;
	/**
	 * Created in onCreate, fed every activity result not claimed by the login branch, and released
	 * in onDestroy.
	 */
	private EyouGmPay pay;
	private Button button11;
	private Button button12;
	private Button button17;

	public static final int LOGIN_STATU = 1;
	public static final int REGISTE_STATU = 2;
	boolean flag;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay ahead of the layout load.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// The layout id is resolved by name at run time through MResource; if the lookup
			// throws, the stack trace is only printed and onCreate carries on.
			setContentView(MResource.getIdByName(this, "layout",
					"activity_test"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ZalbeZoUtil.getInstance(this);
		new LanucherMonitor(this);

		// Registering the callee here means replies from every later getFacebookActivityQuantity
		// call end up as toasts, because EYOUSDKCaller calls its stored callback directly.
		GameSDKCallee callee = new GameSDKCallee();
		// 初始化EYOUSDKCaller接口

		EYOUSDKCaller.getInstance(this, callee);
		
		pay = new EyouGmPay(this);// 支付
		// This anonymous listener does nothing, so the activity's own onClose toast is not what
		// pay calls.
		pay.setOnCloseListener(new OnPayListener() {

			@Override
			public void onClose() {
				
			}
		});
		// "MyCount" is the same preferences file that EYOUSDKCaller writes "quantity" to and
		// ErrorInfo reads "username" from.
		preferences = getSharedPreferences("MyCount",
				Activity.MODE_PRIVATE);

		try {

			// All six lookups share one try block, so the first lookup that throws skips the rest.
			button1 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button1"));
			button2 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button2"));
			button3 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button3"));

			button11 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button11"));

			button12 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button12"));

			button17 = (Button) findViewById(MResource.getIdByName(this, "id",
					"button17"));
		} catch (Exception e) {

			e.printStackTrace();
		}

		button17.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ZalbeZoUtil.setAutoLoginStauts(false);
			}
		});

		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The result comes back in onActivityResult under TESTACTIVITY_REQUESTCODE.
				Intent intent = new Intent(getApplicationContext(),
						Login.class);
				intent.putExtra("CLIENT_ID", ZalbeZoUtil.GAME_ID);
				intent.putExtra("RLIENT_SECRET", ZalbeZoUtil.CLIENT_SECRET);
				startActivityForResult(intent, TESTACTIVITY_REQUESTCODE);

			}
		});

		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sample purchase: game id, server "1", the current ids, an item label, "4.99"
				// "USD", an order label, a product id and an empty extra.
				pay.googlePlay(TestActivity.this, ZalbeZoUtil.GAME_ID, "1",
						mUid, mLnid, "300钻石",
						"4.99", "USD", "订单号", "com.zalbezo.syzg.30", "");
			}
		});

		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Started without a request code, so nothing from the MolPay screen comes back to
				// onActivityResult.
				Intent intent = new Intent(TestActivity.this,
						MolPayActivity.class);
				intent.putExtra("Lnid", mLnid);

				intent.putExtra("Uid", mUid);
				intent.putExtra("Client_id", ZalbeZoUtil.GAME_ID);

				intent.putExtra("serverId", "1");
				intent.putExtra("Ctext", "");
				TestActivity.this.startActivity(intent);
			}
		});

		/**
		 * 這裡查看分享接口
		 */

		button11.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The count arrives later, through GameSDKCallee.onComplete.
				EYOUSDKCaller.getFacebookActivityQuantity(TestActivity.this,
						mLnid, "1", "222");
			}
		});

		/**
		 * 这里进入礼包
		 */

		button12.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent mIntent = new Intent();
				mIntent.setClass(TestActivity.this, GiftActivity.class);
				mIntent.putExtra("Client_secret", ZalbeZoUtil.CLIENT_SECRET);
				mIntent.putExtra("uid", mUid);
				mIntent.putExtra("serverid", "1");
				mIntent.putExtra("roleid", "457");
				startActivity(mIntent);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result from the Login screen started with TESTACTIVITY_REQUESTCODE is handled here; every
		// other result goes to the payment object so its purchase flow can finish.
		if (requestCode == TESTACTIVITY_REQUESTCODE
				&& resultCode == Login.LOGIN_RESULTCODE) {

			// "Uid" from the login result becomes mLnid below.
			String Access_token = data.getStringExtra("Access_token");

			String Lnid = data.getStringExtra("Uid");

			String username = data.getStringExtra("Username");
			mLnid = Lnid;
			Toast.makeText(TestActivity.this, username, 1000).show();
			LogUtil.i("username: " + username);
			LogUtil.i("Access_token received: " + !TextUtils.isEmpty(Access_token));
			/**
			 * 登陆成功调用这个方法
			 */
			Random rand = new Random();
			// nextInt(1000) yields 0 to 999; for example 417 is passed as "417", together with
			// mLnid and "3".
			int rand_int1 = rand.nextInt(1000);
			System.out.println(rand_int1);
			PayListener.startEyouService(this, String.valueOf(rand_int1), mLnid, "3");
			// Uses the freshly returned Lnid, so the count query is made for the user who just
			// logged in.
			EYOUSDKCaller.getFacebookActivityQuantity(TestActivity.this,
					Lnid, "1", "222");

		} else {
			if (pay != null) {
				pay.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (pay != null) {
			pay.onDestroy();
		}
		// Stops the EYOUService that startEyouService launched after login; stopping a service
		// that isn't running has no effect.
		TestActivity.this
				.stopService(new Intent(TestActivity.this, EYOUService.class));

	}

	@Override
	protected void onResume() {

		super.onResume();

		LanucherMonitor.onResumeTrack(this);

	}

	@Override
	protected void onPause() {

		super.onPause();
		LanucherMonitor.onPauseTrack(this);
	}

	/**
	 * Item清单号码对应 itemId 
	 * 用于根据购买的Item quantity从清单中查询出itemId
	 */
	private String fromSkuGet(String quantity, String[] quantitys,
			String[] itemIds) {
		// Scans quantitys in order and returns the itemId at the first equal entry, or null when
		// none matches. For example, "30" with {"10","30"} and {"a","b"} gives "b". quantity must
		// be non-null, and itemIds needs an entry at each index that can match.
		String itemId = null;
		for (int i = 0; i < quantitys.length; i++) {
			if (quantity.equals(quantitys[i])) {
				itemId = itemIds[i];
				break;
			}
		}
		return itemId;
	}

	@Override
	public void onClose() {
		// Shown only where this activity is itself the registered OnPayListener; onCreate gives
		// pay a separate listener.
		Toast.makeText(this, "窗口关闭", 1000).show();
	}

	/**
	 * 回调接口
	 */
	class GameSDKCallee implements SDKCallback {

		/**
		 * Shows result when it is non-empty and error otherwise. For example, ("2", "") shows "2",
		 * while ("", text) shows the error text.
		 */
		@Override
		public void onComplete(String result, String error) {

			LogUtil.i("result: " + result + "  error: " + error);
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(TestActivity.this, error, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(TestActivity.this, result, Toast.LENGTH_LONG)
						.show();
			}
		}

	}
}
