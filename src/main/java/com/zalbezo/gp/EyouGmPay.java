/*
 * Wraps an in-app purchase on Android. The caller constructs it, forwards activity results and
 * calls googlePlay, and the class then walks one order through these steps: an inventory check, a
 * local pay row, the purchase, a server-side receipt check, a delivery request and consumption.
 * Each asynchronous step (billing callbacks, background threads doing database writes or HTTP
 * posts) reports back by posting a message to one MyHandler, whose switch picks the next step. The
 * order's details live in instance fields set by googlePlay and read by the later steps, so a
 * second googlePlay call before the first finishes overwrites them. The pay row is inserted before
 * purchase, updated after the receipt check, and deleted once the item is consumed or the purchase
 * is cancelled.
 */
package com.zalbezo.gp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.exception.ErrorInfo;
import com.zalbezo.gp.exception.PushExceptionLog;
import com.zalbezo.gp.service.PayListener;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.IabHelper;
import com.zalbezo.gp.utils.IabResult;
import com.zalbezo.gp.utils.Inventory;
import com.zalbezo.gp.utils.JSONParseUtil;
import com.zalbezo.gp.utils.LanucherMonitor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MD5Utils;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.Purchase;
import com.zalbezo.gp.utils.RequestTask;
import com.zalbezo.gp.utils.ThreadTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 支付流程：RC_REQUEST  支付成功   添加数据库   服务器发送成功  删除数据库当前数据 
 */
@SuppressLint({ "NewApi", "ShowToast", "HandlerLeak", "SimpleDateFormat" })  @TargetApi(9)
public class EyouGmPay {
	
	// Used for toasts, resource lookups, the package manager and the billing helper; held for the
	// object's lifetime.
	private Context context;
	
	
	// Last purchase returned by the purchase flow; consumption after the delivery request uses
	// this field, not a message payload.
	private Purchase mPurchase;
	
	// Order details copied in by googlePlay; they feed the error logs, the pay row and the
	// delivery request, so they must be set before any later step runs.
	private String uid;
	private String lnid;
	private String product;
	private String coOrderId;
	private String amount;
	private String Client_id;
	private String serverId;
	private String Ctext;
	
	private Activity activity;
	private Dialog dialog;
	private String sku;
	private String coin;
	
	// Becomes true only when billing setup reports success; googlePlay refuses to start while it
	// is false, and nothing in this class resets it.
	private boolean iap_is_ok = false;
	// Request code handed to launchPurchaseFlow; the helper matches it when onActivityResult
	// forwards the result.
	static final int RC_REQUEST = 10001;
	static final int PAYACTIVITY_ALIREQUEST = 1000;
	// Message code for a receipt check that could not be decided: a non-200 reply, an unknown
	// status or an exception.
	static final int GOOGLE_CHECK_ORDER = 2000;
	// One-element holder for the sku to buy; googlePlay fills slot 0 and PAY_INSERT launches the
	// purchase with it.
	private String[] skus = new String[1];
	
	private MyHandler handler;
	// Billing order id and receipt fields captured in the purchase callback; insertDb stores
	// whatever they hold at that moment, and the update methods later overwrite them encrypted.
	private String transactionId ="";     			//订单ID
	private String encodeTransactionId = "";
	private String signture ="";						//签名
	private String originalJson ="";					//json
	boolean mIsPremium = false;
	boolean mSubscribedToInfiniteGas = false;
	
	// Handler codes posted by the database threads: PAY_DEL after the delete on cancel, PAY_UPDATE
	// after an error update, PAY_INSERT after the pre-purchase insert.
	static final int PAY_DEL = 10002;
	static final int PAY_UPDATE = 10003;
	static final int PAY_INSERT = 10004;

	// Carries a logcat dump from getLog after a failed insert or update.
	private static final int ERROR_OPERATE_DB = 2020;// 数据库操作错误
	
	private static final int REQUEST_CODE_PAYMENT = 1;
	private static final int REQUEST_CODE_MOL = 2;
	IabHelper  mHelper;
	// Pay mode sent as Mode in the delivery request; 1 selects the consume path and makes the
	// update methods write the receipt columns.
	private int payStyle;

	// Receives onClose when onBack runs, which is how the flow tells the caller it is finished.
	private OnPayListener onPayListener;


	/**
	 * 初始化
	 * @param context
	 */
	public EyouGmPay(Context context){
		// Order matters here: the database manager must be ready before any background thread
		// opens it. init must run before googlePlay, because it creates the handler and starts
		// billing setup, which completes asynchronously.
		this.context = context;
		DatabaseManager.initializeInstance(context);
		// Shared static flag set to 1 here; onDestroy and the owned-items branch reset it to 0.
		ZalbeZoUtil.PAY_STATE = 1;
		payStyle = 1;
		init(context);
	}
	
	/**
	 * 关闭对话框回调
	 * @param onPayListener
	 */
	public void setOnCloseListener(OnPayListener onPayListener){
		this.onPayListener = onPayListener;
	}
	
	private void init(Context context){
			// The handler is created on the constructing thread, so its messages run on that
			// thread's looper; that thread needs a looper, as the main thread has.
			handler = new MyHandler();
			LogUtil.i("base64EncodedPublicKey=  " + ZalbeZoUtil.base64EncodedPublicKey);
		
			// Without the store package no helper is created, so mHelper stays null and iap_is_ok
			// stays false.
			if(isInstallGoogleStore()){
				mHelper = new IabHelper(context, ZalbeZoUtil.base64EncodedPublicKey);
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

					@Override
					public void onIabSetupFinished(IabResult result) {
						//服务初始化成功
						if (result.isSuccess()) {
							// A failed setup leaves the flag false with no retry; googlePlay then
							// shows the initialization failure toast.
							iap_is_ok = true;
						}
					}
				});
		
			}
	}
	
	/**
	 * 判断是否安装谷歌商店
	 * @return
	 */
	private boolean  isInstallGoogleStore(){
		// Collects every installed package name and looks for com.android.vending; when it is
		// absent, a toast is shown and false is returned.
		boolean isInstall = false;
		List<String> packages = new ArrayList<String>();
		List<PackageInfo> appList = getAllApps(context);
		for (int i = 0; i < appList.size(); i++) {
				PackageInfo pinfo = appList.get(i);
				packages.add(pinfo.packageName);
		}
		if(!packages.contains("com.android.vending")){
			//设备上未安装谷歌商店
			try {
				Toast.makeText(context, MResource.getIdByName(context,
						"string", "the_device_is_not_installed_google_play_store"), 
						Toast.LENGTH_SHORT).show();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			isInstall = true;
		}
		return isInstall;
	}
	
	/**
	 * 谷歌支付接口
	 * @param activity
	 * @param Client_id    主键  
	 * @param serverId     服务器id
	 * @param uid          用户id
	 * @param lnid         角色id
	 * @param product      商品名称
	 * @param amount       商品金额
	 * @param coin         商品值
	 * @param coOrderId    订单号
	 * @param sku          谷歌商品信息   
	 * @param Ctext   		备用字段             
	 */
	public void googlePlay(Activity activity, String Client_id, String serverId, String uid, 
			String lnid, String product, String amount, String coin, String coOrderId, String sku, String Ctext){
		// All arguments are stored before they are validated, so even a rejected call replaces the
		// previous order's fields.
		this.sku = sku;
		LogUtil.i("sku: "+sku);
		skus[0] = sku;
		this.coin = coin;
		this.product = product;
		this.uid = uid;
		this.lnid = lnid;
		this.amount = amount;
		this.coOrderId = coOrderId;
		this.Client_id = Client_id;
		this.serverId = serverId;
		this.Ctext = Ctext;
		this.activity = activity;
		LogUtil.d("uid:" +uid+ " lind:"+lnid+ " serverid:"+serverId+ " coOrderId:"+coOrderId+ " amount:"+amount+ " product:"+product);
		
		// Rejects the call if any of uid, lnid, serverId, coOrderId or amount is null or empty;
		// product, coin, Client_id and Ctext are not checked.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(lnid) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(coOrderId) || TextUtils.isEmpty(amount)) {
			Toast.makeText(context, "请检查参数类型是否正确", Toast.LENGTH_SHORT).show();
			return;
		}
		
		LogUtil.d("iap_is_ok" + iap_is_ok);
		// A null or empty sku is rejected separately, with a resource message.
		if (skus[0] == null || "".equals(skus[0])) {
			try {
				Toast.makeText(context, MResource.getIdByName(context, "string", 
						"params_is_error"), Toast.LENGTH_SHORT).show();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		
		// Checks owned items first; the purchase itself starts only after the listener finds none
		// and the pay row is inserted.
		if (iap_is_ok) {
			mHelper.queryInventoryAsync(mGotInventoryListener);
			LogUtil.i("调用查询方法");
		} else {
			try {
				Toast.makeText(context, MResource.getIdByName(context, "string", 
						"google_play_initialization_failure"),Toast.LENGTH_SHORT).show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 检查谷歌支付
	 */
	private void googlePay(final Purchase purchase){
		// Sends the receipt to the order-check URL on a new thread and maps its reply to a handler
		// message. A null purchase is only reported to the exception log, and the flow stops
		// there.
		if(purchase == null){
			LogUtil.i("正常支付： 查询谷歌订单是否正确，purchase为空  ");
			ErrorInfo mErrorInfo = new ErrorInfo(context);
			String errorLog = mErrorInfo.getLog(uid,lnid, coOrderId,
					"1", coin, product, amount, sku, Client_id,
					"isPaying", "2", "正常支付： 查询谷歌订单是否正确，purchase为空  " + (purchase == null), serverId,transactionId,"");
			PushExceptionLog.sendExceptionLog(errorLog);
		}else{
			LogUtil.v("检查谷歌订单是否正确");
			// Form fields are the purchase signature, its raw JSON and the public key; the String
			// cast below relies on all three values being strings.
			final HashMap<String,Object>	 map = new HashMap<String,Object>();
			map.put("signture",purchase.getSignature());
			map.put("data", purchase.getOriginalJson());
			map.put("key", ZalbeZoUtil.base64EncodedPublicKey);
			new Thread(){
				public void run() {
					super.run();
					ArrayList<NameValuePair> pair = new ArrayList<NameValuePair>();
					for (Map.Entry<String, Object> param : map.entrySet()) {
						pair.add(new BasicNameValuePair(param.getKey(), (String) param.getValue()));
					}
					
					HttpClient httpClient = null;
					try {
						httpClient = new DefaultHttpClient();
						HttpPost httpPost = new HttpPost(ZalbeZoUtil.GOOGLE_ORDER_CHECK);
						httpPost.setEntity(new UrlEncodedFormEntity(pair, "utf-8"));
						HttpResponse reponse = httpClient.execute(httpPost);
						// Status 0 posts message 0 (receipt rejected), and status 1 posts message
						// 1 with the purchase. Any other status, a non-200 code or an exception
						// posts GOOGLE_CHECK_ORDER; for example, a 500 reply goes there without
						// the body being read.
						if(reponse.getStatusLine().getStatusCode() == 200){
							String json = EntityUtils.toString(reponse.getEntity(), "utf-8");
							String status = new JSONObject(json).optString("status");
							if("0".equals(status)){
								handler.sendEmptyMessage(0);
								LogUtil.e("谷歌订单不正确");
							}else if("1".equals(status)){
								Message msg = handler.obtainMessage();
								msg.what = 1;
								msg.obj = purchase;
								handler.sendMessage(msg);
								LogUtil.e("谷歌订单正确");
							}else{
								handler.sendMessage(handler.obtainMessage(GOOGLE_CHECK_ORDER, purchase));
							}
						}else{
							handler.sendMessage(handler.obtainMessage(GOOGLE_CHECK_ORDER, purchase));
						}
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("检查谷歌订单错误: "+e.getMessage());
						//网络连接错误
						Message msg = handler.obtainMessage();
						msg.what = GOOGLE_CHECK_ORDER;
						msg.obj = purchase;
						handler.sendMessage(msg);
						
					}finally{
						// Shuts down the client's connections whether or not the request
						// succeeded.
						if(httpClient != null){
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 跳转支付后回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The host activity must forward its results here, or the purchase listener never fires.
		// After onDestroy, mHelper is null and this does nothing.
		if (mHelper != null)
			mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 页面销毁
	 */
	public void onDestroy() {
		LogUtil.i("PayActivity  onDestroy");
		// Clears the shared state flag and releases the billing helper; the inventory listener
		// sees the null helper and stops.
		ZalbeZoUtil.PAY_STATE = 0;
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}


	// 回调函数，查询手机上当前游戏是否有未消耗的商品
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult result,	Inventory inventory) {
						
						// Stops if onDestroy already released the helper.
						if (mHelper == null) return;
						
						if (result.isFailure()) {
							LogUtil.v("查询失败 " + result.getMessage());
							Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
							
							ErrorInfo mErrorInfo = new ErrorInfo(context);
							String errorLog = mErrorInfo.getLog(uid,lnid, coOrderId,
									"1", coin, product, amount, sku, Client_id,
									"before Paying", "1", "正常支付： 执行onQueryInventoryFinished异常： "+ result.getMessage(), serverId,"no transactionId","");
							PushExceptionLog.sendExceptionLog(errorLog);
						} else {
							// Any owned sku means an earlier purchase was never consumed, so no
							// new purchase starts. Instead the state flag is cleared and
							// PayListener is asked about this uid, lnid and serverId.
							int unComsumeSize = inventory.getAllOwnedSkus().size();
							LogUtil.d("未消耗商品数量："+unComsumeSize );
							if (unComsumeSize >0 ) {
								ZalbeZoUtil.PAY_STATE = 0;
								try {
									Toast.makeText(context,context.getResources().getString(MResource.getIdByName(context,
											"string", "you_have_noconsume_order")),Toast.LENGTH_LONG).show();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								PayListener payListener = new PayListener(context);
								payListener.payStatusListener(uid,lnid,serverId);
								
							} else if(unComsumeSize == 0){
								// With nothing owned, inserts the pre-purchase pay row; a
								// successful insert posts PAY_INSERT, which launches the purchase.
								insertDb("1",  "before Paying",  "1",  "before pay");
							}
						}
					}
				};

	/**
	 * Handler 处理支付流程消息
	 */
	class MyHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each case is one step of the pay flow, posted by a background thread, a billing
			// callback or RequestTask.
			switch (msg.what) {
			case ThreadTask.REQUEST_SUCCESS: //请求成功
				requestResult((String) msg.obj);
				break;
			case ThreadTask.REQUEST_EXCEPTION:  
				LogUtil.i("提交数据网络连接错误，正在重新请求");
				try {
					Toast.makeText(context, MResource.getIdByName(context, "string", "network_error_request_again"), Toast.LENGTH_LONG).show();
				} catch (Resources.NotFoundException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Retries the delivery request up to twice more. Case 1 sets payCount to 1 before
				// the first request. First failure: 1 < 3, so it retries and payCount becomes 2.
				// Second failure: 2 < 3, so it retries and payCount becomes 3. Third failure: 3 <
				// 3 is false, so after three requests the row is marked with request status 3 and
				// the flow closes via PAY_UPDATE.
				if(payCount < 3){
					payCallback(payStyle);
					payCount ++ ;
				}else{
					if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}
					LogUtil.i("已经支付成功，但由于网络连接不成功，导致没有加元宝");
					try {
						Toast.makeText(context, 
								MResource.getIdByName(context, "string", 
										"request_network_error"), 
								Toast.LENGTH_LONG).show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				
					exceptionupdateDb(coOrderId, uid, lnid,
							String.valueOf(payStyle),  "isPaying", "3", "提交服务器请求发货网络连接异常");
					
				}
				break;
			// Receipt check returned status 0. The reason is recorded, and the purchase is
			// consumed if both the helper and the purchase exist; the consume listener then
			// deletes the row and closes.
			case 0: //链接错误
				
					LogUtil.i("链接错误 ");
					try {
						Toast.makeText(context,  
								MResource.getIdByName(context, "string",
										"link_error"), Toast.LENGTH_SHORT).show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					LogUtil.i("正常支付:链接错误  " );
					googleReason = "链接错误(刷单原因)";
					
					if(mHelper != null && mPurchase != null){
						LogUtil.e("states 0 执行消耗之前 ");
						mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
						LogUtil.e("states 0 执行消耗之后 ");
					}
				break;
			// Receipt verified. The row is updated to request status 2 with the encrypted receipt
			// before the first delivery request, and payCount starts at 1 for the retry count in
			// REQUEST_EXCEPTION.
			case 1:  //Google订单正确
				Purchase purchase = (Purchase) msg.obj;
				if(purchase != null){
					updateDb(coOrderId, uid, lnid,
							"1",  "isPaying", "2", "谷歌支付完成，准备请求服务器发送元宝");
				}
				payCount = 1;
				payCallback(1);
				break;
			case 2: //弹出Toast
				// Shows the text carried in obj and closes the dialog.
				String string = (String) msg.obj;
				Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				break;
				
			case GOOGLE_CHECK_ORDER:  //检查Google订单错误
				LogUtil.i("检查谷歌订单网络连接错误");
				
				// Receipt check undecided. The row is marked with request status 3;
				// exceptionupdateDb then posts PAY_UPDATE, which closes via onBack.
				Purchase uncheckedPurchase = (Purchase) msg.obj;
				if(uncheckedPurchase != null){
					exceptionupdateDb(coOrderId, uid, lnid,"1", "isPaying", "3", "检查订单网络异常");
				}
				
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
					}
				
				try {
					Toast.makeText(context, 
							MResource.getIdByName(context, "string", "network_error_and_you_have_unconsumed_order"), Toast.LENGTH_LONG).show();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			
			case PAY_DEL:   //删除数据库信息后关闭
				onBack();
				break;
			case PAY_INSERT:
				// Launches the purchase only for pay mode 1. Any exception from the helper, for
				// example a null helper after onDestroy, shows a toast and leaves the inserted row
				// in place.
				if (payStyle == 1) {
					try {
						mHelper.launchPurchaseFlow(activity, skus[0], RC_REQUEST,
								mPurchaseFinishedListener);
						
					}catch (Exception e) {
						try {
							Toast.makeText(context, 
									MResource.getIdByName(context, "string", "checking_unconsume_order"), 
									Toast.LENGTH_LONG).show();
						} catch (Resources.NotFoundException e1) {
							e1.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
								
						e.printStackTrace();
					}
			    }
						
				break;
			case PAY_UPDATE:
				 onBack();
			     break;
				
			case ERROR_OPERATE_DB:// 数据库操作异常
				String errorLog = (String) msg.obj;
				// Dismisses the dialog only when the carried text is empty.
				if (TextUtils.isEmpty(errorLog)) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 回调函数，当购买完成后执行，检查购买的结果
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// Runs after the billing flow returns. It records the purchase fields, then either removes
		// the row and closes on a user cancel with no purchase, logs other failures, or on success
		// sends a purchased item to the receipt check.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.i("谷歌支付结果: "+purchase);
			payStyle = 1;
			// Captured even when the result is a failure, so the later update methods store these
			// values.
			if (purchase != null) {
				mPurchase = purchase;
				transactionId  = purchase.getOrderId();     			//订单ID
				signture = purchase.getSignature();						//签名
				originalJson = purchase.getOriginalJson();					//json
			}
			
			if (result.isFailure()) {
				LogUtil.i("response: "+result.getResponse());
				// Only a user cancel with no purchase removes the row, after which paydelDb posts
				// PAY_DEL to close. Other failures keep the row; they only log and toast.
				if(result.getResponse()==IabHelper.IABHELPER_USER_CANCELLED){
					if (purchase == null) {
						paydelDb(aes(coOrderId));
					}else{
						LogUtil.i("正常支付： 支付失败，result.getResponse()状态： "+ result.getResponse());
						
						ErrorInfo mErrorInfo = new ErrorInfo(context);
						String errorLog = mErrorInfo.getLog(uid,lnid, coOrderId,
								"1", coin, product, amount, sku, Client_id,
								"isPaying", "2", "正常支付： 支付失败，result.getResponse()状态： "+ result.getResponse(), serverId,transactionId,"谷歌key: "+ZalbeZoUtil.base64EncodedPublicKey);
						PushExceptionLog.sendExceptionLog(errorLog);
					}
				}else{
					LogUtil.i("正常支付： 支付失败，result.getResponse()状态： "+ result.getResponse());
					
					ErrorInfo mErrorInfo = new ErrorInfo(context);
					String errorLog = mErrorInfo.getLog(uid,lnid, coOrderId,
							"1", coin, product, amount, sku, Client_id,
							"isPaying", "2", "正常支付： 支付失败，result.getResponse()状态： "+ result.getResponse(), serverId,transactionId,"谷歌key: "+ZalbeZoUtil.base64EncodedPublicKey);
					PushExceptionLog.sendExceptionLog(errorLog);
				}
				
				if(purchase == null){
					Toast.makeText(context,result.getMessage(),Toast.LENGTH_SHORT).show();
					LogUtil.i("支付失败 : " + result.getMessage());
				}else{
					int purchaseState = purchase.getPurchaseState();
					if (purchaseState == 0) {
						try {
							Toast.makeText(context,
									context.getString(MResource.getIdByName(context,
											"string", "pay_error"))
											+ purchaseState,Toast.LENGTH_SHORT).show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						LogUtil.i("正常支付： 支付失败，purchase.getPurchaseState()状态： "+ purchaseState);
					}else{
						LogUtil.i("其他情况");
						try {
							Toast.makeText(context,
									context.getString(MResource.getIdByName(context,"string", "pay_error")) + purchaseState,
									Toast.LENGTH_SHORT).show();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// Shows the progress dialog while the receipt check and delivery request run;
				// requestResult and onBack dismiss it.
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				int purchaseState = purchase.getPurchaseState();
				LogUtil.i("支付成功  " + purchaseState);
				// Purchase state 0 goes to the receipt check; any other state is only reported to
				// the exception log.
				if (purchaseState == 0) {
					googlePay(purchase);
				}else{
					LogUtil.i("其他情况");
					
					ErrorInfo mErrorInfo = new ErrorInfo(context);
					String errorLog = mErrorInfo.getLog(uid,lnid, coOrderId,
							"1", coin, product, amount, sku, Client_id,
							"isPaying", "2", "正常支付： 支付成功，purchase.getPurchaseState()出现其他状态： "+ purchaseState, serverId,transactionId,"");
					PushExceptionLog.sendExceptionLog(errorLog);
				}
				
			}
		}
	};

	/**
	 * 询问服务器支付成功
	 */
	private int payCount;
	// Builds the delivery request from the order fields plus Success 1, Isfix 0 and the billing
	// order id as Gorid. spliceParam joins them into one Orderinfo value, which RequestTask posts
	// to SECOND_REQUEST. The reply comes back to the handler as REQUEST_SUCCESS or
	// REQUEST_EXCEPTION.
	private void payCallback(int payMode) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Success", "1");
		map.put("Mode", String.valueOf(payMode));
		map.put("Coin", coin);
		map.put("Product", product);
		map.put("Uid", uid);
		map.put("Amount", amount);
		map.put("Coorderid", coOrderId);
		map.put("Sku", sku);
		map.put("Lnid", lnid);
		map.put("Client_id", Client_id);
		map.put("Isfix", "0");
		map.put("Gorid", transactionId);
		map.put("ServerId", serverId);
		map.put("Ctext", Ctext);
		
		LogUtil.v("ServerId: "+serverId);
		
		String Orderinfo = ZalbeZoUtil.spliceParam(map);
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("Orderinfo", Orderinfo);
		RequestTask task = new RequestTask(context, param, false, null,
				ZalbeZoUtil.SECOND_REQUEST, handler);
		task.execute("");
	}

	/**
	 * 处理请求返回数据
	 * @param data
	 */
	private void requestResult(String data) {
		// A null or blank reply closes the flow without touching the pay row or consuming.
		if(data == null || "".equals(data.trim())){
			try {
				Toast.makeText(context, MResource.getIdByName(context, "string", 
						"request_order_error"), Toast.LENGTH_LONG).show();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			onBack();
			return;
		}
		LogUtil.v("payStyle: "+payStyle);
		
		try {
			LogUtil.v("服务器返回数据 : "+data);
			JSONObject jo = new JSONObject(data);
			HashMap<String,String> requestStatus = JSONParseUtil.requestParse(jo);
			// Status 1 means delivered. The payment is tracked; then, for mode 1, the purchase is
			// consumed only if its developer payload is non-null, and the consume listener deletes
			// the row and closes. Other modes delete the row directly.
			if (requestStatus.get("Status").equals("1")) { //充值成功
					Toast.makeText(context,
							MResource.getIdByName(context, "string",
									"successful_recharge"), Toast.LENGTH_SHORT)
							.show();

					googleReason = "充值发货成功";
					LanucherMonitor.payTrack(context, uid+"_"+serverId+"_"+lnid, amount, "googlePay");

				if(payStyle == 1){
					LogUtil.v("请求成功    mPurchase是否为空: "+(mPurchase == null));
					LogUtil.v("请求成功    mHelper是否为空: "+(mHelper == null));
					if(mHelper != null && mPurchase!= null){
						if (verifyDeveloperPayload(mPurchase)) {
							mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
						}
					}
				}else {
					delDb(aes(coOrderId));
					onBack();
				}
			} else if (requestStatus.get("Code").equals("401")) { // 参数缺失
				Toast.makeText(context, requestStatus.get("Code"), 
						Toast.LENGTH_LONG).show();
				LogUtil.i("参数缺失");
				onBack();
				
			} else if (requestStatus.get("Code").equals("402")) { // 解密失败
				Toast.makeText(context, requestStatus.get("Code"), Toast.LENGTH_LONG).show();
				LogUtil.i("解密失败");
				onBack();
				
			} else if (requestStatus.get("Code").equals("403")) { // 推送失败
				Toast.makeText(context, requestStatus.get("Code"), 
						Toast.LENGTH_LONG).show();
				LogUtil.i("推送失败 (服务器端)");
				onBack();
				
			} else if (requestStatus.get("Code").equals("406")) { // 解密失败
				Toast.makeText(context, requestStatus.get("Code"), 
						Toast.LENGTH_LONG).show();
				LogUtil.i("解密失败 (缺少参数)");
				onBack();
				
			} else if (requestStatus.get("Code").equals("407")) { // 订单产生失败
				Toast.makeText(context, requestStatus.get("Code"), 
						Toast.LENGTH_LONG).show();
				LogUtil.i("订单产生失败");
				onBack();
				
			} else if (requestStatus.get("Code").equals("409")) { // 服务器已加元宝
				Toast.makeText(context, requestStatus.get("Code"), 
						Toast.LENGTH_LONG).show();
				LogUtil.i("服务端已加过元宝");
				googleReason = "服务端已加过元宝";
				if(payStyle == 1){
					if(mHelper != null && mPurchase!= null){
						LogUtil.i("执行consumeAsync 之前");
						mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
						LogUtil.i("执行consumeAsync 之后");
					}
				}else {
					delDb(aes(coOrderId));
					onBack();
				}
		} else if (requestStatus.get("Code").equals("466")) { // 订单黑名单
			Toast.makeText(context, requestStatus.get("Code"), 
								Toast.LENGTH_LONG).show();
			LogUtil.i("黑名单支付失败");
			googleReason = "黑名单";
			if(payStyle == 1){
				if(mHelper != null && mPurchase!= null){
					LogUtil.i("执行consumeAsync 之前");
					mHelper.consumeAsync(mPurchase,mConsumeFinishedListener);
					LogUtil.i("执行consumeAsync 之后");
				}
			}else {
				delDb(aes(coOrderId));
				onBack();
			}
		}else {
			// Any other code just closes. If Status is not 1 and Code is absent, get returns null
			// and the equals call throws into the catch, which also closes.
			onBack();
		}
		} catch (Exception e) {
			e.printStackTrace();
			onBack();
		}finally{
			// Runs after every branch, including exceptions, so the dialog is closed once a reply
			// has been handled.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * 回调函数，当消费完成之后执行的响应事件
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			LogUtil.v("PayActivity 消费结果 "+result.getMessage());
			LogUtil.i("正常支付：  消费是否成功 ： "+result.isSuccess());
			// The row is deleted only on a successful consume. onBack runs either way, so a failed
			// consume leaves both the row and the owned item.
			if (result.isSuccess()) {
				delDb(aes(coOrderId));
				LogUtil.v("PayActivity 消费成功");
			} else {
				LogUtil.v("PayActivity 消费失败");
			}
			onBack();
		}
	};

	/**
	 * 页面关闭回调
	 */
	private void onBack() {
		// Ends the flow: closes the dialog and notifies the caller through onClose.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(onPayListener != null){
			onPayListener.onClose();
		}
	}

	// Accepts any purchase whose developer payload is non-null; it gates consumption after a
	// status 1 reply.
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct. It will be the same
		 * one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase and verifying it here
		 * might seem like a good approach, but this will fail in the case where the user purchases an item
		 * on one device and then uses your app on a different device, because on the other device you will
		 * not have access to the random string you originally generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different between them, so that one user's
		 *  purchase can't be replayed to another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app wasn't the one who initiated the
		 *  purchase flow (so that items purchased by the user on one device work on other devices owned by the user).
		 * 
		 * Using your own server to store and verify developer payloads across app installations is recommended.
		 */

		return payload != null;
	}

	// Reason text set by the handler and requestResult at each outcome.
	private String googleReason = "";
	
	/**
	 * googlePay 正常支付前  插入数据库中
	 */
	private void insertDb(final String mode,final String ispay, final String requestStatus,final String reason){
		// Inserts the pre-purchase row on a background thread. Success posts PAY_INSERT to launch
		// the purchase; failure only dumps logcat, so no purchase starts.
		new Thread() {
			@Override
			public void run() {
				super.run();
				ContentValues values = new ContentValues();
				values.put("uid", uid);
				values.put("lnid", lnid);
				// The order id is stored encrypted, and its MD5 goes into encode_coorderid. delDb
				// and the update methods recompute md5Sign(aes(coOrderId)), so they find this row
				// only if aes gives the same output for the same input.
				String aescoOrderId = aes(coOrderId);
				values.put("coorderid", aescoOrderId);
				values.put("encode_coorderid", MD5Utils.md5Sign(aescoOrderId));
				values.put("mode", mode);
				values.put("coin", coin);
				values.put("product", product);
				// The amount is stored encrypted, while coin, product and sku stay plain.
				values.put("amount", aes(amount));
				values.put("sku", sku);
				values.put("clientid", Client_id);
				values.put("serverid", serverId);
				
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				// These hold whatever the purchase callback last captured; before the first
				// purchase that is the empty initial value.
				values.put("transaction_id", transactionId);
				values.put("encode_transaction_id", encodeTransactionId);
				values.put("originaljson", originalJson);
				values.put("signture", signture);
				values.put("Ctext", Ctext);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(calendar.getTime());
				values.put("current_time", strDate);
				// Each open is paired with closeDatabase at the end of the same thread.
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				
				long id = DBDao.insertPay(db, values);
				if (id > 0) {
					LogUtil.i("插入数据库成功: " + id);
					handler.sendEmptyMessage(PAY_INSERT);
				} else {
					LogUtil.i("插入数据库失败");
					
					getLog("写入数据失败");
				}

				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}

	/**
	 * 删除数据库的数据  商品被消耗时进行删除
	 * @param coorderid
	 */
	private void delDb(final String coorderid) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// Callers pass the already encrypted id, so only MD5 is applied here, matching
				// encode_coorderid.
				int del = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (del > 0) {
					LogUtil.i("删除数据成功: " + del);
				} else {
					LogUtil.i("删除数据库失败: ");
				}
				
				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}
	
	/**
	 * 删除数据库的数据后关闭支付
	 * @param coorderid
	 */
	private void paydelDb(final String coorderid) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// Same delete as delDb; callers likewise pass the encrypted id.
				int del = DBDao.delPay(db, MD5Utils.md5Sign(coorderid));
				if (del > 0) {
					LogUtil.i("删除数据成功: " + del);
				} else {
					LogUtil.i("删除数据库失败: ");
				}
				
				DatabaseManager.getInstance().closeDatabase();
				// Posted whether or not the delete matched a row, so the cancel path closes either
				// way.
				handler.sendEmptyMessage(PAY_DEL);
			}
		}.start();
	}
	
	
	/**
	 *  谷歌回调 (支付后) 更新数据库信息
	 *  isPayment isPaying
	 */
	private void updateDb(final String coorderid, final String uid, final String lnid, final String mode, 
			final String ispay, final String requestStatus, final String reason) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				ContentValues values = new ContentValues();
				values.put("mode", mode);
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				// For mode 1, the receipt fields are rewritten encrypted, and the MD5 of the
				// encrypted transaction id is stored as encode_transaction_id.
				if(payStyle == 1){
					String aes_transactionId = aes(transactionId);
					values.put("transaction_id", aes_transactionId);      //订单ID
					values.put("encode_transaction_id", MD5Utils.md5Sign(aes_transactionId));      //订单ID
					values.put("originaljson", aes(originalJson));        //json
					values.put("signture", aes(signture));               //签名
				}
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(calendar.getTime());
				values.put("current_time", strDate);
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				// Rows are matched on uid, lnid and the MD5 of the encrypted order id. Unlike
				// delDb, this method takes the plain order id and encrypts it itself.
				int update = DBDao.updataPayResult(db, values, new String[]{uid, lnid, MD5Utils.md5Sign(aes(coorderid))});
				if (update > 0) {
					LogUtil.i("修改数据成功: " + update);
				} else {
					LogUtil.i("修改数据库失败: ");
					getLog("修改数据失败");
				}

				DatabaseManager.getInstance().closeDatabase();
			}
		}.start();
	}
	
	// Same update as updateDb, but it then posts PAY_UPDATE so the flow closes. It is used when
	// the receipt check or the delivery request could not complete.
	private void exceptionupdateDb(final String coorderid, final String uid, final String lnid, final String mode, 
			final String ispay, final String requestStatus, final String reason) {

		new Thread() {
			@Override
			public void run() {
				super.run();
				ContentValues values = new ContentValues();
				values.put("mode", mode);
				values.put("isPayment", ispay);
				values.put("requestStatus", requestStatus);
				values.put("reason", reason);
				if(payStyle == 1){
					String aes_transactionId = aes(transactionId);
					values.put("transaction_id", aes_transactionId);      //订单ID
					values.put("encode_transaction_id", MD5Utils.md5Sign(aes_transactionId));      //订单ID
					values.put("originaljson", aes(originalJson));        //json
					values.put("signture", aes(signture));               //签名
				}
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strDate = sdf.format(calendar.getTime());
				values.put("current_time", strDate);
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				int update = DBDao.updataPayResult(db, values, new String[]{uid, lnid, MD5Utils.md5Sign(aes(coorderid))});
				if (update > 0) {
					LogUtil.i("修改数据成功: " + update);
				} else {
					LogUtil.i("修改数据库失败: ");
					getLog("修改数据失败");
				}

				DatabaseManager.getInstance().closeDatabase();
				
				handler.sendEmptyMessage(PAY_UPDATE);
			}
		}.start();
	}

	/**
	 * 抓取logcat日志并交给Handler
	 */
	private void getLog(String message) {
		Process process;
		try {
			// Dumps the current logcat buffer and exits; the given message is prepended as the
			// first line. An IOException drops the message.
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			String line = "";
			log.append(message).append('\n');
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append('\n');
			}
			bufferedReader.close();
			process.destroy();
			// Posted as ERROR_OPERATE_DB with the whole dump as obj.
			Message msg = handler.obtainMessage();
			msg.obj = log.toString();
			msg.what = ERROR_OPERATE_DB;
			handler.sendMessage(msg);
		} catch (IOException e) {

		}
	}
	
	
	/**
	 * 获取手机上安装的应用程序
	 */
	public static List<PackageInfo> getAllApps(Context context) {
		// Copies the list returned for flag 0 into a new list.
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		PackageManager pManager = context.getPackageManager();
		// 获取手机内所有应用
		List<PackageInfo> paklist = pManager.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			apps.add(pak);
		}
		return apps;
	}

	// Encrypts any string with AESEncode, not only order ids; returns an empty string if
	// construction or encryption throws.
	private String aes(String coorderid){
		String sign_string = "";
		AESEncode aes;
		try {
			aes = new AESEncode();
			sign_string = aes.encrypt(coorderid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign_string;
	}

	 
	 
}
