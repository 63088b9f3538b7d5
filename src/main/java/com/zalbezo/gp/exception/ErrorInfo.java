/*
 * Builds multi-line text reports for logging errors. Each report starts with the current time, the
 * user name stored under "username" in the "MyCount" preferences, the package name and version
 * name, and five device lines from Build. It then ends with either a given error text or, in the
 * payment overload, fifteen labelled payment fields produced by setLog.
 */
package com.zalbezo.gp.exception;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class ErrorInfo {

	Context mContext;

	/**
	 * Opened once in the constructor; getUserName reads it each time a report is built, so a name
	 * saved later still shows up.
	 */
	SharedPreferences preferences;

	public ErrorInfo(Context context) {
		mContext = context;
		preferences = mContext.getSharedPreferences("MyCount",
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取当前应用版本信息
	 * 
	 * @return
	 */
	private String getVersionInfo() {
		// Kept as the result when the package lookup throws, so a report always has a version
		// line.
		String versionName = "版本号未知";
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionName = "包名= " + pi.packageName + "\n" + "版号号 = "
					+ pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 获取手机型号信息
	 * 
	 * @return
	 */
	private String getMobileInfo() {
		// Each of the five lines ends with a newline, so the '\n' that getLog adds after it leaves
		// a blank line.
		StringBuffer sb = new StringBuffer();
		// Build 类 该类封装了设备的信息
		sb.append("brand: " + Build.BRAND).append("\n");
		sb.append("model: " + Build.MODEL).append("\n");
		sb.append("device: " + Build.DEVICE).append("\n");
		sb.append("display: " + Build.DISPLAY).append("\n");
		sb.append("release: " + Build.VERSION.RELEASE).append("\n");
		return sb.toString();
	}

	/**
	 * 此刻错误发生的时间、日期
	 * 
	 * @return
	 */
	private String getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		// Uses the 24-hour clock and the device's default time zone; a new formatter per call
		// avoids sharing one between threads.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = formatter.format(calendar.getTime());
		return date;
	}

	/**
	 * 登录的用户名
	 * 
	 * @return
	 */
	private String getUserName() {

		// Falls back to "no username" when no name has been saved.
		String username = preferences.getString("username", "no username");
		return "用户名= " + username;
	}

	/**
	 * 组装日志信息
	 * 
	 * @param errorLog
	 * @return
	 */
	public String getLog(String errorLog) {
		// Sections are joined by '\n' in a fixed order: time, user, version, device, then the
		// caller's text.
		return new StringBuilder("\n").append(getCurrentTime())
				.append('\n').append(getUserName()).append('\n')
				.append(getVersionInfo()).append('\n').append(getMobileInfo())
				.append('\n').append(errorLog).toString();
	}

	/**
	 * 组装日志信息 专用于支付错误
	 * 
	 * @return
	 */
	public String getLog(String uid, String lnid, String coorederid,
			String mode, String coin, String product, String amount,
			String sku, String clientid, String isPayment,
			String requestStatus, String reason, String serverid,
			String transactionId, String other) {
		// Same header as the single-text overload, with the payment block after it and two
		// trailing newlines to separate it from the next report.
		return new StringBuilder("\n").append(getCurrentTime())
				.append('\n').append(getUserName()).append('\n')
				.append(getVersionInfo()).append('\n').append(getMobileInfo())
				.append('\n')
				.append(setLog(uid, lnid, coorederid, mode, coin, product,
						amount, sku, clientid, isPayment, requestStatus,
						reason, serverid, transactionId, other)).append('\n').append('\n').toString();
	}

	/**
	 * 将支付参数逐行拼接成日志文本
	 * 
	 * @return
	 */
	private String setLog(String uid, String lnid, String coorederid,
			String mode, String coin, String product, String amount,
			String sku, String clientid, String isPayment,
			String requestStatus, String reason, String serverid,
			String transactionId, String other) {
		// One "name= value" line per parameter, in parameter order; a null value is appended as
		// the text "null".
		StringBuffer sb = new StringBuffer();
		sb.append("uid= ").append(uid).append('\n');
		sb.append("lnid= ").append(lnid).append('\n');
		sb.append("coorederid= ").append(coorederid).append('\n');
		sb.append("mode= ").append(mode).append('\n');
		sb.append("coin= ").append(coin).append('\n');
		sb.append("product= ").append(product).append('\n');
		sb.append("amount= ").append(amount).append('\n');
		sb.append("sku= ").append(sku).append('\n');
		sb.append("clientid= ").append(clientid).append('\n');
		sb.append("isPayment= ").append(isPayment).append('\n');
		sb.append("requestStatus= ").append(requestStatus).append('\n');
		sb.append("reason= ").append(reason).append('\n');
		sb.append("serverid= ").append(serverid).append('\n');
		sb.append("transactionId= ").append(transactionId).append('\n');
		sb.append("other= ").append(other).append('\n');
		return sb.toString();
	}
}
