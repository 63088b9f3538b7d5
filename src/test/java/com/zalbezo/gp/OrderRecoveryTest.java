/*
 * Writes payment rows straight into the table as the pay flow stores them, then starts EYOUService
 * as PayListener does. It checks which backend calls follow, which orders get delivered and which
 * rows remain.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.gp.service.PayListener;
import com.zalbezo.gp.utils.AESEncode;
import com.zalbezo.gp.utils.MD5Utils;
import com.zalbezo.gp.utils.ZalbeZoUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Unfinished orders of uid 123 / lnid 4324 on server 1, recovered by EYOUService as after a sign-in. */
public class OrderRecoveryTest extends AppTestBase {

	@Before
	public void startSdk() {
		// startHost resets DatabaseManager's instance to null, so it must be set up again before
		// writeRow or rows() calls getInstance.
		ZalbeZoUtil.getInstance(app);
		DatabaseManager.initializeInstance(app);
	}

	/** A row as EyouGmPay writes it, for an order paid but not yet delivered (requestStatus 2). */
	private void writeRow(String mode, String coOrderId) throws Exception {
		AESEncode aes = new AESEncode();
		ContentValues values = new ContentValues();
		values.put("uid", "123");
		values.put("lnid", "4324");
		// The order id, amount, transaction id, JSON and signature are stored AES-encrypted.
		// encode_coorderid is the MD5 of the encrypted id.
		values.put("coorderid", aes.encrypt(coOrderId));
		values.put("encode_coorderid", MD5Utils.md5Sign(aes.encrypt(coOrderId)));
		values.put("mode", mode);
		values.put("coin", "USD");
		values.put("product", "300钻石");
		values.put("amount", aes.encrypt("4.99"));
		values.put("sku", "com.zalbezo.syzg.30");
		values.put("clientid", ZalbeZoUtil.GAME_ID);
		values.put("serverid", "1");
		values.put("isPayment", "isPaying");
		values.put("requestStatus", "2");
		values.put("transaction_id", aes.encrypt("GPA.1"));
		values.put("originaljson", aes.encrypt("{\"orderId\":\"GPA.1\"}"));
		values.put("signture", aes.encrypt("c2lnbg=="));
		values.put("Ctext", "");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		DBDao.insertPay(db, values);
		DatabaseManager.getInstance().closeDatabase();
	}

	private void startService() {
		PayListener.startEyouService(app, "123", "4324", "1");
		// Robolectric only records the service start, so the service is built from that intent and
		// its onStartCommand is run by hand.
		Robolectric.buildService(EYOUService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void undeliveredGooglePlayOrderIsDeliveredAgain() throws Exception {
		installPlayStore();
		writeRow("1", "order-1");
		startService();
		// Trace: order-1 is not delivered, so /pay/check answers Code 102. /pay/deliver then adds
		// the order, and the tracking event carries the encrypted amount. The row stays in the
		// table.
		await(() -> backend.isDelivered("order-1") && AppsFlyerLib.EVENTS.contains("purchase:" + new AESEncode().encrypt("4.99")));
		assertEquals("[/pay/check, /pay/deliver]", backend.requests.toString());
		assertEquals(1, rows());
	}

	@Test
	public void deliveredGooglePlayOrderIsRemoved() throws Exception {
		installPlayStore();
		// Marking order-2 delivered makes /pay/check answer Code 100. The test expects the toast
		// for an already delivered order and the row to be removed.
		backend.markDelivered("order-2");
		writeRow("1", "order-2");
		startService();
		await(() -> "该订单已经发放过了".equals(toast()) && rows() == 0);
	}

	@Test
	public void otherPayOrderIsDeliveredAndRemoved() throws Exception {
		// Mode "2" is tested without the Play Store installed. The order is checked, delivered and
		// its row removed.
		writeRow("2", "order-3");
		startService();
		await(() -> backend.isDelivered("order-3") && rows() == 0);
		assertTrue(backend.requests.contains("/pay/check"));
	}
}
