/*
 * Reconciles Google Play and other in-app payments when a game starts, for the user whose ids are
 * passed to payStatusListener. A worker thread checks whether the Play Store is installed. If it
 * is, IabHelper lists owned items, which are matched to local SQLite order rows; if not, only rows
 * stored for other payment modes are read. Rows are checked against the order-check server,
 * receipts are re-verified at GOOGLE_ORDER_CHECK, and orders are reported to SECOND_REQUEST, then
 * consumed on Google Play or deleted locally. Worker threads post integer-coded messages to
 * MyHandler, which starts most next steps, and the fields list, unConsume, googleOrderId and
 * consumeCount carry state between steps.
 */
package com.zalbezo.gp.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.model.PurchaseInfo;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.IabHelper;
import com.zalbezo.gp.utils.IabHelper.OnConsumeFinishedListener;
import com.zalbezo.gp.utils.IabHelper.QueryInventoryFinishedListener;
import com.zalbezo.gp.utils.IabResult;
import com.zalbezo.gp.utils.Inventory;
import com.zalbezo.gp.utils.JSONParseUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MD5Utils;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.Purchase;
import com.zalbezo.gp.utils.RequestTask;
import com.zalbezo.gp.utils.ThreadTask;
import com.zalbezo.gp.utils.UICallback;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner handler, callbacks and listeners are non-static and read and write this object's
 * fields directly, so one instance carries one reconciliation pass from start to disposal.
 */
@SuppressLint("HandlerLeak") public class PayListener {

	/**
	 * Created only after the Play Store is found installed; payListenerOnDestroy sets it back to
	 * null, and consume and the inventory callbacks check for null so that work stops after
	 * disposal.
	 */
	IabHelper mHelper;
	private Context mContext;
	private String uid, lnid, serverid;
	/**
	 * Counts finished consume callbacks; when it equals unConsume.size() the helper is disposed.
	 * It is never reset.
	 */
	private int consumeCount;
	private Thread thread;
	/**
	 * Set from the owned-item loop in mGotInventoryListener, so it ends as the order id of the
	 * last owned item; payCallback uses it for Gorid when no live Purchase is given.
	 */
	private String googleOrderId;

	private MyHandler handler;
	/**
	 * What-codes for MyHandler. The values 0, 1 and 2 are also posted directly by googlePay and
	 * the network-error paths, so any new code must not reuse them.
	 */
	private int UNCONSUME_WHAT = 1024;
	private int CONSUME_WHAT = 1023;
	private int OTHER_PAY = 1022;
	private int NOUNCONSUME_WHAT = 1021;
	private int UNINSTALL_PLAYSTORE = 1020;
	private int INSTALL_PLAYSTORE = 1019;
	private int ORDER_ERROR = 1018;
	private int ORDER_RIGHT = 1017;
	/**
	 * Appended after the sorted parameter values in appendPay before hashing, so the receiving
	 * server must hold the same value for the sign to match.
	 */
	String key = "YOUR_SIGN_KEY";

	//验证谷歌域名
	private String googleHost1 = "android.clients.google.com";
	/**
	 * Both hosts are resolved in vertifyGoogleOrder; if either address starts with "127", the
	 * receipt is treated as invalid without contacting the server.
	 */
	private String googleHost2 = "mtalk.google.com";

	public PayListener(Context mContext) {
		this.mContext = mContext;
		// Handler() binds to the Looper of the constructing thread, so the listener must be built
		// on a thread with a Looper; worker threads post here and the Toasts and IabHelper calls
		// run on that thread.
		handler = new MyHandler();
	}

	/**
	 * Entry point. Nothing happens unless all three ids are non-null, and the whole pass is
	 * skipped when ZalbeZoUtil.PAY_STATE is 1. The database must be initialized before any worker
	 * thread opens it.
	 */
	public void payStatusListener(String uid, String lnid, String serverid) {
		this.uid = uid;
		this.lnid = lnid;
		this.serverid = serverid;
		if (uid != null && lnid != null && serverid != null) {
			LogUtil.i("uid: " + uid + "  lnid: " + lnid + "  serverid: " + serverid);
			if (ZalbeZoUtil.PAY_STATE != 1) {
				//初始化数据库
				DatabaseManager.initializeInstance(mContext);
				// A fresh list for this pass; queryDb and queryNoUnConsumeGoods append to it, and
				// MyHandler later reads it.
				list = new ArrayList<PurchaseInfo>();
				//	提交未消费谷歌订单
				isInstallGoogleStore();
			}
		}
	}

	/**
	 * Runs on the worker thread started in mGotInventoryListener, once per owned item. Rows for
	 * the i-th owned sku whose stored key equals MD5 of the encrypted Google order id, and which
	 * belong to uid and lnid, are turned into PurchaseInfo objects and appended to list.
	 */
	private void queryDb(Inventory inventory, int i, String orderId) {
		LogUtil.d("启动游戏queryDb");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The lookup key is md5Sign(aes(orderId)), so a row is found only if it was saved under
		// the same encrypt-then-hash form of the same order id.
		Cursor cursor = DBDao.queryGooglePay(db, inventory.getAllOwnedSkus().get(i), MD5Utils.md5Sign(aes(orderId)), uid, lnid);

		// Index i here matches index i of getAllOwnedSkus, because unConsume was filled from that
		// list in the same order.
		LogUtil.d("启动游戏  未提交谷歌订单: " + unConsume.get(i).getOrderId());
		while (cursor.moveToNext()) {
			LogUtil.i("数据库找到数据: " + cursor.getString(cursor.getColumnIndex("product")));
			PurchaseInfo purchase = new PurchaseInfo();
			purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
			purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
			purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
			purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
			purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
			purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
			purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
			purchase.setEncode_coOrderId(cursor.getString(cursor.getColumnIndex("encode_coorderid")));

			purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
			purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
			purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
			// getColumnIndexOrThrow fails with IllegalArgumentException on a missing column, while
			// getColumnIndex returns -1 and the getString call then fails instead.
			purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
			//用新的订单
			String transactionId = aes(orderId);
			String encodeTransactionId = MD5Utils.md5Sign(transactionId);
			LogUtil.v("数据库加密transactionId： " + transactionId);
			LogUtil.v("数据库解密transactionId： " + dec(transactionId));

			purchase.setTransactionId(transactionId);
			purchase.setEncode_transactionId(encodeTransactionId);
			LogUtil.v("获取加密订单号: " + purchase.getTransactionId());
			LogUtil.v("获取解密订单号: " + dec(purchase.getTransactionId()));

			purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
			purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
			purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
			purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
			purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
			purchase.setCtext(cursor.getString(cursor.getColumnIndex("Ctext")));

			list.add(purchase);
		}

		// The cursor is closed before closeDatabase, which pairs with the openDatabase call above.
		if (cursor != null)
			cursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Used when Google reports no owned items. On a worker thread it loads the user's rows and
	 * keeps only those with requestStatus "2" or "3" whose signature, original JSON and
	 * transaction id all decrypt. If any are kept it posts NOUNCONSUME_WHAT; otherwise it disposes
	 * the helper and moves on to queryOtherPay.
	 */
	private void queryNoUnConsumeGoods() {

		new Thread() {
			@Override public void run() {
				super.run();

				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryNoUnconsumeGoodsButQueryGooglePay(db, uid, lnid);

				LogUtil.i("查询到的数量: " + cursor.getCount());
				while (cursor.moveToNext()) {
					LogUtil.i("数据库找到数据");
					PurchaseInfo purchase = new PurchaseInfo();
					String requestStatus = cursor.getString(cursor.getColumnIndex("requestStatus"));
					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));

					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));

					purchase.setTransactionId(cursor.getString(cursor.getColumnIndexOrThrow("transaction_id")));
					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
					purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
					purchase.setCtext(cursor.getString(cursor.getColumnIndex("Ctext")));

					// Status "1" rows are never added, so a row with status "1" and a valid
					// receipt is left in the database untouched.
					if ("1".equals(requestStatus)) {
						LogUtil.v("支付状态为1");
					} else if ("2".equals(requestStatus) || "3".equals(requestStatus)) {
						// dec returns "" when decryption fails, so any row with an undecryptable
						// signature, JSON or transaction id is dropped here.
						if (!"".equals(dec(purchase.getSignture()))
								&& !"".equals(dec(purchase.getOriginalJson()))
								&& !"".equals(dec(purchase.getTransactionId()))) {
							list.add(purchase);
						}
					}

				}
				if (cursor != null)
					cursor.close();
				DatabaseManager.getInstance().closeDatabase();

				if (list != null && list.size() > 0) {
					Message msg = handler.obtainMessage();
					msg.what = NOUNCONSUME_WHAT;
					handler.sendMessage(msg);
				} else {
					// No Google item remains to consume, so the helper is released before the
					// other-payment query starts.
					payListenerOnDestroy();
					// 检查其他支付方式
					queryOtherPay();
				}
			}
		}.start();

	}

	/**
	 * Replaces list with rows read by DBDao.queryOtherPay for uid and lnid. No receipt columns are
	 * read, because these rows are only checked and reported. OTHER_PAY is posted only when at
	 * least one row exists; otherwise the pass ends here.
	 */
	private void queryOtherPay() {

		new Thread() {
			@Override public void run() {
				super.run();
				LogUtil.i("查询其他支付方式");
				// Reassigning the field discards anything the Google path left in list.
				list = new ArrayList<PurchaseInfo>();
				//	只查其他支付数据
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryOtherPay(db, uid, lnid);

				LogUtil.i("其他支付方式数据库数量： " + cursor.getCount());
				while (cursor.moveToNext()) {
					PurchaseInfo purchase = new PurchaseInfo();
					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));

					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));
					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
					purchase.setCtext(cursor.getString(cursor.getColumnIndex("Ctext")));

					list.add(purchase);
				}
				if (cursor != null)
					cursor.close();
				DatabaseManager.getInstance().closeDatabase();
				if (list != null && list.size() != 0)
					handler.sendEmptyMessage(OTHER_PAY);
			}
		}.start();
	}

	//验证谷歌订单
	private void vertifyGoogleOrder(final Purchase purchase) {

		// Checks the receipt of an owned item that has no database row. Status "1" posts
		// ORDER_RIGHT, which leads to appendPay; status "0" or a loopback host address posts
		// ORDER_ERROR, which consumes the item; any exception posts 2. A non-200 reply or another
		// status posts nothing, so the item stays owned for a later pass.
		if (purchase != null) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("signture", purchase.getSignature());
			map.put("data", purchase.getOriginalJson());
			// The public key is sent as a form field with the signature and data, and the server
			// checks the signature against it.
			map.put("key", ZalbeZoUtil.base64EncodedPublicKey);

			new Thread() {
				@Override public void run() {
					super.run();
					try {
						InetAddress address1 = InetAddress.getByName(googleHost1);
						InetAddress address2 = InetAddress.getByName(googleHost2);
						String ip1 = address1.getHostAddress();
						String ip2 = address2.getHostAddress();
						if (!ip1.startsWith("127") && !ip2.startsWith("127")) {

							LogUtil.i("验证谷歌地址正确");
							ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
							for (HashMap.Entry<String, Object> entry : map.entrySet()) {
								pair.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
							}
							HttpClient client = new DefaultHttpClient();
							HttpPost post = new HttpPost(ZalbeZoUtil.GOOGLE_ORDER_CHECK);
							post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
							HttpResponse response = client.execute(post);
							if (response.getStatusLine().getStatusCode() == 200) {
								String result = EntityUtils.toString(response.getEntity(), "utf-8");
								JSONObject jo = new JSONObject(result);
								String status = jo.optString("status");
								if ("0".equals(status)) {
									LogUtil.i("验证谷歌订单错误");
									Message msg = handler.obtainMessage();
									msg.obj = purchase;
									msg.what = ORDER_ERROR;
									handler.sendMessage(msg);
								} else if ("1".equals(status)) {
									LogUtil.i("验证谷歌订单正确");
									Message msg = handler.obtainMessage();
									msg.obj = purchase;
									msg.what = ORDER_RIGHT;
									handler.sendMessage(msg);
								}
							}
						} else {
							LogUtil.i("验证谷歌地址错误 ip1: " + ip1 + " ip2: " + ip2);
							Message msg = handler.obtainMessage();
							msg.obj = purchase;
							msg.what = ORDER_ERROR;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						// What-code 2 makes MyHandler show the network_error Toast.
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}
			}.start();
		}

	}

	/**
	 * Reissues an owned Google purchase that has no local row. Amount and product come from the
	 * sku tables, a new coorder id is made, and the Google order id is sent as gid. The signed GET
	 * request goes to LOSS_BILL_URL, and the reply is handled by reissueResult.
	 */
	private void appendPay(final Purchase purchase) {
		String sku = purchase.getSku();
		// If the sku is not in ZalbeZoUtil.SKU, amount and product are null, and the null text
		// appears in both the sign input and the URL.
		String amount = fromSkuGet(sku, ZalbeZoUtil.SKU, ZalbeZoUtil.MONEY);
		String product = fromSkuGet(sku, ZalbeZoUtil.SKU, ZalbeZoUtil.PRODUCT);
		String coorderId = getCoorderId();
		String transactionId = purchase.getOrderId();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("gameid", ZalbeZoUtil.GAME_ID);
		map.put("userid", lnid);
		map.put("roleid", uid);
		map.put("serverid", serverid);
		map.put("androidfix", "1");
		map.put("amount", amount);
		map.put("product", product);
		map.put("sku", sku);
		map.put("coorderid", coorderId);
		map.put("gid", transactionId);
		map.put("mode", "1");

		// 按参数名排序后拼接参数值，再加上密钥做签名
		List<Entry<String, String>> info = new ArrayList<Entry<String, String>>(map.entrySet());
		Collections.sort(info, new Comparator<Map.Entry<String, String>>() {
			@Override public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				return (o1.getKey().compareTo(o2.getKey()));
			}
		});
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < info.size(); i++) {
			sb.append(info.get(i).getValue());
		}

		sb.append(key);

		String sign = MD5Utils.md5Sign(sb.toString());
		map.put("sign", sign);

		// The query string follows HashMap iteration order, not the sorted order, and the values
		// are appended as they are without URL encoding; the trailing "&" is removed below.
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("?");
		for (Entry<String, String> entry : map.entrySet()) {
			sbuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		sbuilder.deleteCharAt(sbuilder.length() - 1);
		String url = ZalbeZoUtil.LOSS_BILL_URL + sbuilder.toString();
		LogUtil.i("补单地址： " + url);

		// This Handler is created on the calling thread, which is MyHandler's thread, so
		// reissueResult and its Toast run there.
		new ThreadTask(url, new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == ThreadTask.REQUEST_SUCCESS) {
					String result = (String) msg.obj;
					reissueResult(result, purchase);
				} else if (msg.what == ThreadTask.REQUEST_EXCEPTION) {
					LogUtil.i("补单出现异常");
				}
			}
		}).executeGet();
	}

	/**
	 * Status "1" or Code "404" or "405" consumes the purchase with a null PurchaseInfo, so no row
	 * is deleted. Any other reply shows order_consume_failue and the item stays owned. Unparseable
	 * JSON is only logged.
	 */
	private void reissueResult(String result, Purchase purchase) {
		LogUtil.i("补单结果 ： " + result);
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.optString("Status");
			String code = jo.optString("Code");
			if (status.equals("1")) {
				consume(null, purchase);
			} else if (code.equals("405") || code.equals("404")) {
				consume(null, purchase);
			}else {
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "order_consume_failue"), Toast.LENGTH_SHORT).show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			LogUtil.i("补单json异常: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Looks up sku in skuArr and returns value at the same index, using the first match; null if
	 * nothing matches. Example: skuArr {"a","b"}, value {"0.99","4.99"}, sku "b" gives "4.99".
	 * value must be at least as long as the matched index, and sku must be non-null.
	 */
	private String fromSkuGet(String sku, String[] skuArr, String[] value) {

		String product = null;
		for (int i = 0; i < skuArr.length; i++) {
			if (sku.equals(skuArr[i])) {
				product = value[i];
				break;
			}
		}
		return product;
	}

	/**
	 * Example: with currentTimeMillis 5,000,999 the seconds part is 5000, giving
	 * GAME_ID_5000_lnid_serverid_uid. Two calls within one second for the same user give equal
	 * ids.
	 */
	private String getCoorderId() {

		String currentTime = String.valueOf(System.currentTimeMillis() / 1000);
		String coOrderId = ZalbeZoUtil.GAME_ID + "_" + currentTime + "_" + lnid + "_" + serverid + "_" + uid;
		LogUtil.i("订单 号: " + coOrderId);
		return coOrderId;
	}

	/**
	 * 解密，失败时返回空字符串
	 */
	private String dec(String str) {
		String content = "";
		try {
			AESEncode encode = new AESEncode();
			// Callers treat the empty result as failed decryption and skip or fall back on it.
			content = encode.decrypt(str);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * 加密，失败时返回空字符串
	 */
	private String aes(String coorderid) {
		String content = "";
		try {
			AESEncode encode = new AESEncode();
			content = encode.encrypt(coorderid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}

	/**
	 * Re-verifies a receipt on a worker thread, taking it from the live Purchase if one is given
	 * and otherwise from the decrypted stored row. Server status "0" posts what 0 and "1" posts
	 * what 1, both carrying info in the Bundle and any purchase in obj; exceptions post 2. A
	 * non-200 reply or another status posts nothing.
	 */
	private void googlePay(final PurchaseInfo info, final Purchase purchase) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (purchase != null) {
			map.put("signture", purchase.getSignature());
			map.put("data", purchase.getOriginalJson());
		} else if (info != null) {
			map.put("signture", dec(info.getSignture()));
			map.put("data", dec(info.getOriginalJson()));
		}
		map.put("key", ZalbeZoUtil.base64EncodedPublicKey);

		new Thread() {
			@Override public void run() {
				super.run();
				ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
				for (HashMap.Entry<String, Object> entry : map.entrySet()) {
					pair.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
				}
				try {
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(ZalbeZoUtil.GOOGLE_ORDER_CHECK);
					post.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
					HttpResponse response = client.execute(post);
					if (response.getStatusLine().getStatusCode() == 200) {
						String result = EntityUtils.toString(response.getEntity(), "utf-8");
						JSONObject jo = new JSONObject(result);
						String status = jo.optString("status");
						if ("0".equals(status)) {
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							// putSerializable stores the PurchaseInfo under "purchase", the key
							// MyHandler reads back, and may be null when only a Purchase was
							// given.
							bundle.putSerializable("purchase", info);
							msg.setData(bundle);
							msg.what = 0;
							if (purchase != null)
								msg.obj = purchase;
							handler.sendMessage(msg);
						} else if ("1".equals(status)) {
							Message msg = handler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putSerializable("purchase", info);
							msg.setData(bundle);
							msg.what = 1;
							if (purchase != null)
								msg.obj = purchase;
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	/**
	 * Does nothing unless the helper is alive, purchase is non-null and it has a developer
	 * payload. info is passed to GoogleConsumeListener so its database row is deleted once the
	 * consume succeeds.
	 */
	private void consume(PurchaseInfo info, Purchase purchase) {
		if (mHelper != null && purchase != null && verifyDeveloperPayload(purchase)) {
			LogUtil.v("开始消费");
			mHelper.consumeAsync(purchase, new GoogleConsumeListener(info));
		}
	}

	/**
	 * The row key is MD5 of the coorder id exactly as stored, that is, still encrypted; callers
	 * pass info.getCoOrderId() without decrypting it.
	 */
	private void delDb(String coOrderId) {

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		int del = DBDao.delPay(db, MD5Utils.md5Sign(coOrderId));
		if (del > 0) {
			LogUtil.i("删除数据成功: " + del);
		} else {
			LogUtil.i("删除数据失败 ");
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Reports a completed order to SECOND_REQUEST. Amount, coorder id and transaction id are
	 * decrypted first; the other fields are sent as stored. The server reply goes to requestResult
	 * with the same info and purchase.
	 */
	private void payCallback(final PurchaseInfo info, final Purchase purchase) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Success", "1");
		map.put("Mode", info.getMode());
		map.put("Coin", info.getCoin());
		map.put("Product", info.getProduct());
		map.put("Uid", info.getUid());
		map.put("Amount", dec(info.getAmount()));
		map.put("Coorderid", dec(info.getCoOrderId()));
		map.put("Sku", info.getSku());
		map.put("Lnid", info.getLnid());
		map.put("Client_id", info.getClient_id());
		map.put("Isfix", "1");
		map.put("Gorid", dec(info.getTransactionId()));
		map.put("ServerId", info.getServerId());
		map.put("Ctext", info.getCtext());

		LogUtil.v("提交订单：" + dec(info.getCoOrderId()));
		LogUtil.v("提交金额：" + dec(info.getAmount()));
		LogUtil.v("Ctext: " + info.getCtext());
		LogUtil.v("ServerId: " + info.getServerId());

		// Gorid set above is always overwritten. For mode "1" the live purchase order id wins,
		// then googleOrderId, then the decrypted stored id; for example, with purchase null and
		// googleOrderId set, googleOrderId is sent. Every other mode sends "".
		if (info.getMode().equals("1")) {
			if (purchase != null) {
				map.put("Gorid", purchase.getOrderId());
				LogUtil.v("谷歌订单：" + purchase.getOrderId());
			} else if (googleOrderId != null) {
				map.put("Gorid", googleOrderId);
				LogUtil.v("谷歌订单：" + googleOrderId);
			} else {
				map.put("Gorid", dec(info.getTransactionId()));
				LogUtil.v("谷歌订单：" + dec(info.getTransactionId()));
			}
		} else {
			map.put("Gorid", "");
		}
		// All fields are joined by ZalbeZoUtil.spliceParam into one Orderinfo value, and the
		// request is run by RequestTask with the callback below.
		String Orderinfo = ZalbeZoUtil.spliceParam(map);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("Orderinfo", Orderinfo);
		RequestTask task = new RequestTask(mContext, param, false, new UICallback() {
			@Override public void callback(Object result) {
				requestResult((String) result, info, purchase);
			}
		}, ZalbeZoUtil.SECOND_REQUEST, null);
		task.execute("");
	}

	/**
	 * Status "1" finishes the order: mode "1" consumes the Google item, other modes delete the
	 * row. Codes 409 and 466 finish it the same way after a Toast. Codes 401, 402, 403, 406 and
	 * 407 only show the code, so the row is tried again in a later pass. An empty reply posts 2.
	 */
	private void requestResult(String result, PurchaseInfo info, Purchase purchase) {
		if (result != null && !"".equals(result.trim())) {
			LogUtil.v("服务器返回数据 : " + result);
			try {
				JSONObject jo = new JSONObject(result);
				HashMap<String, String> map = JSONParseUtil.requestParse(jo);
				// If the parsed map lacks Status or Code, the equals call throws and the outer
				// catch only logs it.
				if (map.get("Status").equals("1")) {
					if (info != null && info.getMode().equals("1")) {
						if (mHelper != null && purchase != null)
							consume(info, purchase);
					} else if (info != null && !info.getMode().equals("1")) {
						delDb(info.getCoOrderId());
					}
					AppsFlyerLib.sendTrackingWithEvent(mContext, "purchase", info.getAmount());
				} else if (map.get("Code").equals("401")) {
					LogUtil.e("参数缺失");
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (map.get("Code").equals("402")) {
					LogUtil.e("解密失败");
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (map.get("Code").equals("403")) {
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.e("PayListener推送失败 (服务器端)");
				} else if (map.get("Code").equals("406")) {
					LogUtil.e("解密失败 (缺少参数)");
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (map.get("Code").equals("407")) {
					LogUtil.e("订单产生失败");
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.e("PayListener订单产生失败");
				} else if (map.get("Code").equals("409")) {
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.e("PayListener已经补过单");
					if (info.getMode().equals("1")) {
						if (mHelper != null && purchase != null)
							consume(info, purchase);
					} else {
						delDb(info.getCoOrderId());
					}
				} else if (map.get("Code").equals("466")) {
					try {
						Toast.makeText(mContext, map.get("Code"), Toast.LENGTH_LONG).show();
					} catch (NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.e("PayListener黑名单订单消费失败");
					if (info.getMode().equals("1")) {
						if (mHelper != null && purchase != null)
							consume(info, purchase);
					} else {
						delDb(info.getCoOrderId());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			LogUtil.i("服务器返回数据requestResult： " + result);
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * The host Activity must forward its onActivityResult here so IabHelper can finish any flow it
	 * started; it does nothing before setup or after disposal.
	 */
	public void payListenerActivityOnResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			LogUtil.i("PayListener  handleActivityResult");
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Disposes the Play billing connection and nulls the field, so later inventory and consume
	 * callbacks stop; a second call finds mHelper null and only logs.
	 */
	public void payListenerOnDestroy() {
		LogUtil.i("payListenerOnDestroy");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Any non-null payload passes; its content is not compared with anything.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload != null;
	}

	/**
	 * Lists installed packages on a worker thread and posts INSTALL_PLAYSTORE if the Play Store
	 * package com.android.vending is present, otherwise UNINSTALL_PLAYSTORE.
	 */
	private void isInstallGoogleStore() {

		new Thread() {
			@Override public void run() {
				super.run();
				List<String> packages = new ArrayList<String>();
				List<PackageInfo> appList = getAllApps(mContext);
				for (int i = 0; i < appList.size(); i++) {
					PackageInfo pinfo = appList.get(i);
					packages.add(pinfo.packageName);
				}
				if (!packages.contains("com.android.vending"))
					handler.sendEmptyMessage(UNINSTALL_PLAYSTORE);
				else
					handler.sendEmptyMessage(INSTALL_PLAYSTORE);
			}
		}.start();
	}

	/**
	 * getInstalledPackages with flag 0 returns basic package info only; the loop copies it into a
	 * new list.
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager packageManager = context.getPackageManager();
		//获取手机内所有应用
		List<PackageInfo> paklist = packageManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			apps.add(pak);
		}
		return apps;
	}

	/**
	 * Reads every row on a worker thread and skips rows with mode "2" or "3" whose requestStatus
	 * is "1". Each other row is mapped into a PurchaseInfo with its stored transaction id and its
	 * hash.
	 */
	private void queryDB() {
		new Thread() {
			@Override public void run() {
				super.run();

				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				Cursor cursor = DBDao.queryDB(db);
				while (cursor.moveToNext()) {
					String mode = cursor.getString(cursor.getColumnIndex("mode"));
					String requestStatus = cursor.getString(cursor.getColumnIndex("requestStatus"));
					if (!TextUtils.isEmpty(mode) && (mode.equals("2") || mode.equals("3")) && requestStatus.equals("1")) {
						if (mode.equals("2")) {
							System.out.println("mode==2 继续");
						} else if (mode.equals("3")) {
							System.out.println("mode==3 继续");
						}
						continue;
					} else {
						System.out.println("mode==1 查询补单数据");
					}
					PurchaseInfo purchase = new PurchaseInfo();
					purchase.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					purchase.setSku(cursor.getString(cursor.getColumnIndex("sku")));
					purchase.setServerId(cursor.getString(cursor.getColumnIndex("serverid")));
					purchase.setProduct(cursor.getString(cursor.getColumnIndex("product")));
					purchase.setLnid(cursor.getString(cursor.getColumnIndex("lnid")));
					purchase.setMode(cursor.getString(cursor.getColumnIndex("mode")));
					purchase.setCoOrderId(cursor.getString(cursor.getColumnIndex("coorderid")));
					purchase.setEncode_coOrderId(cursor.getString(cursor.getColumnIndex("encode_coorderid")));

					purchase.setCoin(cursor.getString(cursor.getColumnIndex("coin")));
					purchase.setClient_id(cursor.getString(cursor.getColumnIndex("clientid")));
					purchase.setAmount(cursor.getString(cursor.getColumnIndex("amount")));
					purchase.setPayStatus(cursor.getString(cursor.getColumnIndexOrThrow("requestStatus")));

					String transactionId = cursor.getString(cursor.getColumnIndexOrThrow("transaction_id"));
					String encodeTransactionId = cursor.getString(cursor.getColumnIndex("encode_transaction_id"));
					purchase.setTransactionId(transactionId);
					purchase.setEncode_transactionId(encodeTransactionId);

					purchase.setPayMent(cursor.getString(cursor.getColumnIndex("isPayment")));
					purchase.setReason(cursor.getString(cursor.getColumnIndex("reason")));
					purchase.setOriginalJson(cursor.getString(cursor.getColumnIndexOrThrow("originaljson")));
					purchase.setSignture(cursor.getString(cursor.getColumnIndexOrThrow("signture")));
					purchase.setCurrentTime(cursor.getString(cursor.getColumnIndex("current_time")));
				}

				if (cursor != null)
					cursor.close();
				DatabaseManager.getInstance().closeDatabase();

			}
		}.start();
	}

	/**
	 * Passes the same three ids to EYOUService as extras under uid, lnid and serverid.
	 */
	public static void startEyouService(Context mContext, String uid, String lnid, String serverId) {

		Intent mIntent = new Intent(mContext, EYOUService.class);
		mIntent.putExtra("uid", uid);
		mIntent.putExtra("lnid", lnid);
		mIntent.putExtra("serverid", serverId);
		mContext.startService(mIntent);

	}

	/**
	 * Runs on the constructing thread and routes each what-code to the next step.
	 */
	class MyHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For each matched row: if the coorder id is blank or does not decrypt, the owned
			// purchase for its sku is consumed at once; otherwise CHECK_ORDER is asked about the
			// decrypted id, and UnConsumeCallback handles the reply with the inventory.
			if (msg.what == UNCONSUME_WHAT) {
				if (list == null || list.size() == 0)
					return;
				Inventory inventory = (Inventory) msg.obj;
				LogUtil.i("需要提交数量 list.size: " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String coOrderId = list.get(i).getCoOrderId();
					if (coOrderId != null && !"".equals(coOrderId.trim())) {
						String deccoOrderId = dec(coOrderId);
						LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
						if ("".equals(deccoOrderId)) {
							if (inventory != null) {
								Purchase purchase = inventory.getPurchase(list.get(i).getSku());
								consume(list.get(i), purchase);
							}
						} else {
							PurchaseInfo info = list.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("gameId", ZalbeZoUtil.GAME_ID);
							map.put("coOrderId", deccoOrderId);
							RequestTask request = new RequestTask(mContext, map, false, new UnConsumeCallback(inventory, info),
									ZalbeZoUtil.CHECK_ORDER, null);
							request.execute("");
						}
					} else {
						if (inventory != null) {
							Purchase purchase = inventory.getPurchase(list.get(i).getSku());

							consume(list.get(i), purchase);
						}
					}
				}
			} else if (msg.what == NOUNCONSUME_WHAT) {
				// Same check for rows with no owned item, but rows without a usable coorder id are
				// skipped and stay in the database.
				LogUtil.i("NOUNCONSUME_WHAT list.size: " + list.size());
				for (int i = 0; i < list.size(); i++) {
					String coOrderId = list.get(i).getCoOrderId();
					if (coOrderId != null && !"".equals(coOrderId.trim())) {
						String deccoOrderId = dec(coOrderId);
						LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
						if (!"".equals(deccoOrderId)) {
							PurchaseInfo info = list.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("gameId", ZalbeZoUtil.GAME_ID);
							map.put("coOrderId", deccoOrderId);
							RequestTask request = new RequestTask(mContext, map, false, new NoUnConsumeCallback(info),
									ZalbeZoUtil.CHECK_ORDER, null);
							request.execute("");
						}
					}
				}

			} else if (msg.what == CONSUME_WHAT) {

				// Owned items with no local row each go through receipt verification.
				if (unConsume != null && unConsume.size() > 0) {
					for (Purchase purchase : unConsume) {
						LogUtil.v("需要消费的sku: " + purchase.getSku());
						LogUtil.v("有未消耗订单，数据库没有找到数据");
						vertifyGoogleOrder(purchase);
					}
				}
			} else if (msg.what == 0) {
				// googlePay's server rejected the receipt: a Toast is shown and the live purchase,
				// if any, is consumed, which deletes the row when info is present.
				LogUtil.i("链接错误 ");
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "link_error"), Toast.LENGTH_SHORT).show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				PurchaseInfo mPurchaseInfo = (PurchaseInfo) msg.getData().getSerializable("purchase");
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					consume(mPurchaseInfo, purchase);
				}

			} else if (msg.what == 1) {
				// The receipt passed, so the order is reported, with the live Purchase when
				// googlePay had one.
				LogUtil.i("订单正确 ");
				PurchaseInfo mPurchaseInfo = (PurchaseInfo) msg.getData().getSerializable("purchase");
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					payCallback(mPurchaseInfo, purchase);
				} else {
					payCallback(mPurchaseInfo, null);
				}

			} else if (msg.what == 2) {
				LogUtil.e("PayListener网络连接异常");
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "network_error"), Toast.LENGTH_LONG).show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == OTHER_PAY) {
				// Each other-mode row with a coorder id that decrypts is checked with CHECK_ORDER,
				// and OtherPayCallback handles the reply.
				if (list == null || list.size() <= 0)
					return;
				for (PurchaseInfo info : list) {
					String coOrderId = info.getCoOrderId();
					if (coOrderId != null && !"".equals(coOrderId.trim())) {
						String deccoOrderId = dec(coOrderId);
						LogUtil.v("游戏启动解密后的coOrderId为: " + deccoOrderId);
						if (!"".equals(deccoOrderId)) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("gameId", ZalbeZoUtil.GAME_ID);
							map.put("coOrderId", deccoOrderId);
							RequestTask request = new RequestTask(mContext, map, false, new OtherPayCallback(info),
									ZalbeZoUtil.CHECK_ORDER, null);
							request.execute("");
						}
					}
				}

			} else if (msg.what == UNINSTALL_PLAYSTORE) {
				LogUtil.i("设备没有安装谷歌商店");
				queryOtherPay();
			} else if (msg.what == INSTALL_PLAYSTORE) {
				LogUtil.i("设备安装了谷歌商店");
				// Setup failure falls back to other payments. The null check below covers disposal
				// that happened while setup was running.
				mHelper = new IabHelper(mContext, ZalbeZoUtil.base64EncodedPublicKey);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override public void onIabSetupFinished(IabResult result) {
						if (!result.isSuccess()) {
							queryOtherPay();
						} else if (mHelper != null) {
							LogUtil.v("开始查询商品");
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					}
				});
			} else if (msg.what == ORDER_ERROR) {
				// Consumed with a null PurchaseInfo because these items have no database row to
				// delete.
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					consume(null, purchase);
				}
			} else if (msg.what == ORDER_RIGHT) {
				if (msg.obj != null) {
					Purchase purchase = (Purchase) msg.obj;
					appendPay(purchase);
				}
			}
		}
	}

	/**
	 * Owned purchases from the last inventory query, in getAllOwnedSkus order; its size is the
	 * target for consumeCount.
	 */
	private List<Purchase> unConsume;
	/**
	 * Pending rows of the current pass, read by MyHandler on its own thread after the worker fills
	 * them.
	 */
	private List<PurchaseInfo> list;

	/**
	 * Handles the CHECK_ORDER reply for a row with no owned Google item. Status "1" with Code
	 * "102" reports the row if its pay status is "2" and re-verifies its stored receipt if it is
	 * "3". Code "101" shows a contact Toast, and "100" shows a Toast and deletes the row. Status
	 * "0" with "2001" shows an error Toast; other replies do nothing.
	 */
	class NoUnConsumeCallback implements UICallback {

		PurchaseInfo info;

		public NoUnConsumeCallback(PurchaseInfo info) {
			this.info = info;
		}

		@Override public void callback(Object result) {
			// An empty or null reply is treated as a network failure.
			if (result != null && !"".equals(String.valueOf(result).trim())) {
				LogUtil.i("检查是否提交过订单返回结果：" + result);
				parseResult(result);
			} else {
				handler.sendEmptyMessage(2);
			}
		}

		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					if (code.equals("102")) {
						if (info.getPayStatus().equals("2")) {
							payCallback(info, null);
						} else if (info.getPayStatus().equals("3")) {
							LogUtil.v("订单: " + info.getTransactionId());
							LogUtil.v("signture: " + info.getSignture());
							LogUtil.v("data: " + info.getOriginalJson());
							googlePay(info, null);
						}

					} else if (code.equals("101")) {
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "please_contact_customer"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (code.equals("100")) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "this_order_had_been_consumed"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						delDb(info.getCoOrderId());
					}
				} else if ("0".equals(status)) {
					if ("2001".equals(code)) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "program_error"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same reply handling as NoUnConsumeCallback, except that Code "102" always reports the row
	 * directly, since these rows carry no receipt to re-verify.
	 */
	class OtherPayCallback implements UICallback {
		PurchaseInfo info;

		public OtherPayCallback(PurchaseInfo info) {
			this.info = info;
		}

		@Override public void callback(Object result) {
			if (result != null && !"".equals(String.valueOf(result).trim())) {
				LogUtil.i("检查是否提交过订单返回结果：" + result);
				parseResult(result);
			} else {
				handler.sendEmptyMessage(2);
			}
		}

		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					if (code.equals("102")) {
						payCallback(info, null);
					} else if (code.equals("101")) {
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "please_contact_customer"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (code.equals("100")) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "this_order_had_been_consumed"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						delDb(info.getCoOrderId());
					}
				} else if ("0".equals(status)) {
					if ("2001".equals(code)) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "program_error"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the CHECK_ORDER reply for a row that has an owned Google item in inventory. With
	 * Status "1", Code "102" reports pay status "2" with the live purchase and re-verifies pay
	 * status "1" or "3" if the item is owned; Code "100" consumes the item, which deletes the row
	 * on success.
	 */
	class UnConsumeCallback implements UICallback {
		PurchaseInfo info;

		Inventory inventory;

		public UnConsumeCallback(Inventory inventory, PurchaseInfo info) {
			this.inventory = inventory;
			this.info = info;
		}

		@Override public void callback(Object result) {
			if (result != null && !"".equals(String.valueOf(result).trim())) {
				LogUtil.i("检查是否提交过订单返回结果：" + result);
				parseResult(result);
			} else {
				handler.sendEmptyMessage(2);
			}
		}

		private void parseResult(Object result) {
			try {
				JSONObject jo = new JSONObject((String) result);
				String status = jo.optString("Status");
				String code = jo.optString("Code");
				if ("1".equals(status)) {
					if (code.equals("102")) {
						Purchase purchase = inventory.getPurchase(info.getSku());
						if (info.getPayStatus().equals("2")) {
							LogUtil.v("已经支付完成");
							payCallback(info, purchase);
						} else if (info.getPayStatus().equals("3") || info.getPayStatus().equals("1")) {
							if (purchase != null) {
								LogUtil.v("检查订单");
								googlePay(info, purchase);
							}
						}
					} else if (code.equals("101")) {
						LogUtil.e("101 公司服务器没有提交到游戏服务器");
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "please_contact_customer"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (code.equals("100")) {
						Purchase purchase = inventory.getPurchase(info.getSku());
						consume(info, purchase);
					}
				} else if ("0".equals(status)) {
					if ("2001".equals(code)) {
						try {
							Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "program_error"),
									Toast.LENGTH_LONG).show();
						} catch (NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 有未消耗商品时先查数据库中对应订单，否则查询数据库中待提交的订单
	QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener() {
		// Results arriving after disposal are ignored, and a failed query is only logged, ending
		// the pass. Owned items are collected, then a worker thread matches each to database rows.
		// No match posts CONSUME_WHAT; any match posts UNCONSUME_WHAT with the inventory. With no
		// owned items, pending rows are read instead.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				LogUtil.v("启动游戏查询失败 " + result.getMessage());
			} else {
				int size = inventory.getAllOwnedSkus().size();
				LogUtil.d("启动游戏查询未消耗商品数量：" + size);
				if (size > 0) {
					unConsume = new ArrayList<Purchase>();
					for (int i = 0; i < size; i++) {
						LogUtil.d("未消耗商品sku：" + inventory.getAllOwnedSkus().get(i));
						unConsume.add(inventory.getPurchase(inventory.getAllOwnedSkus().get(i)));
						// Overwritten on each pass: with two owned items it ends as the second
						// item's order id.
						googleOrderId = unConsume.get(i).getOrderId();
					}
					// Database lookups run off the callback thread; the thread reads unConsume and
					// appends to list, both of which MyHandler later uses.
					thread = new Thread() {
						@Override public void run() {
							super.run();
							for (int i = 0; i < unConsume.size(); i++) {
								queryDb(inventory, i, unConsume.get(i).getOrderId());
							}
							if (list == null || list.size() == 0) {
								handler.sendEmptyMessage(CONSUME_WHAT);
							} else {
								for (int i = 0; i < list.size(); i++) {
									PurchaseInfo info = list.get(i);
									LogUtil.i("amount: " + dec(info.getAmount()) + "   getCoOrderId: "
											+ dec(info.getCoOrderId()) + "  getProduct: " + info.getProduct());
								}
								Message msg = handler.obtainMessage();
								msg.obj = inventory;
								msg.what = UNCONSUME_WHAT;
								handler.sendMessage(msg);
							}
						}
					};
					thread.start();
					LogUtil.i("thread id: " + thread.getId());
				} else {
					LogUtil.i("谷歌没有未消耗商品,查询数据库");
					queryNoUnConsumeGoods();
				}
			}
		}
	};

	//消耗商品监听回调事件
	OnConsumeFinishedListener mConsumeFinishedListener = new OnConsumeFinishedListener() {
		// Logs the outcome and counts it toward the same consumeCount used by
		// GoogleConsumeListener.
		@Override public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.i("PayListener 消费结果： " + result.getMessage());
			if (result.isSuccess()) {
				LogUtil.i("PayListener 消费成功");
			} else {
				LogUtil.i("PayListener 消费失败");
			}
			consumeCount++;
			// Equality is tested, so disposal happens only once, when the count first reaches the
			// number of owned items.
			if (consumeCount == unConsume.size()) {
				payListenerOnDestroy();
				LogUtil.v("PayListener mHelper.dispose()");
			}
		}
	};

	/**
	 * On a successful consume it shows a Toast and deletes the matching row when info is given.
	 * Success or failure, the count goes up, and the helper is disposed when it reaches
	 * unConsume.size(); a failed consume keeps the row for a later pass.
	 */
	class GoogleConsumeListener implements OnConsumeFinishedListener {
		PurchaseInfo info;

		public GoogleConsumeListener(PurchaseInfo info) {
			this.info = info;

		}

		@Override public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.i("PayListener 消费结果： " + result.getMessage());
			if (result.isSuccess()) {
				try {
					Toast.makeText(mContext, MResource.getIdByName(mContext, "string", "order_consume_success"), Toast.LENGTH_LONG)
							.show();
				} catch (NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				LogUtil.i("PayListener 消费成功");
				if (info != null) {
					delDb(info.getCoOrderId());
				}
			} else {
				LogUtil.i("PayListener 消费失败");
			}
			consumeCount++;
			if (consumeCount == unConsume.size()) {
				payListenerOnDestroy();
				LogUtil.v("PayListener mHelper.dispose()");
			}
		}
	}
}
