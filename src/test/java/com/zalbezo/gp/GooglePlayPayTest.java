/*
 * Covers the Google Play purchase flow, started by button2 or by EyouGmPay.googlePlay, with the
 * Play Store package installed in the shadow package manager. IabHelper.setPaid decides whether a
 * purchase comes back paid. The checks read toasts, payment-table rows through rows(), and the
 * backend's request paths and error logs.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.zalbezo.gp.utils.IabHelper;
import com.zalbezo.immortaldreamx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GooglePlayPayTest extends AppTestBase {

	private TestActivity openAppWithPlayStore() throws Exception {
		// The store must be installed before the activity is built, because the activity checks
		// for it at start (see withoutThePlayStoreTheUserIsTold). idle then runs the setup work
		// posted to the main looper.
		installPlayStore();
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		idle();
		return activity;
	}

	@Test
	public void unpaidPurchaseIsCancelledAndItsRowRemoved() throws Exception {
		TestActivity activity = openAppWithPlayStore();
		activity.findViewById(R.id.button2).performClick();
		// With no setPaid, the purchase ends cancelled. Its row is removed, and the backend is
		// never called.
		await(() -> "User canceled.".equals(toast()) && rows() == 0);
		assertTrue(backend.requests.isEmpty());
	}

	@Test
	public void paidPurchaseRefusedByTheOrderCheckIsConsumedAndRemoved() throws Exception {
		IabHelper.setPaid("com.zalbezo.syzg.30");
		TestActivity activity = openAppWithPlayStore();
		activity.findViewById(R.id.button2).performClick();
		// The backend's google check answers status "0" when the RSA/SHA1 signature of data does
		// not verify against key, or when any of them fails to decode.
		await(() -> "订单验证失败".equals(toast()));
		await(() -> rows() == 0);
		assertEquals("[/google/check]", backend.requests.toString());
		final boolean[] owned = { true };
		// The one-element array lets the callback write a result that the await condition reads.
		// An empty owned list shows that the purchase was consumed.
		new IabHelper(app, "").queryInventoryAsync((result, inventory) -> owned[0] = !inventory.getAllOwnedSkus().isEmpty());
		await(() -> !owned[0]);
	}

	@Test
	public void withoutThePlayStoreTheUserIsTold() throws Exception {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals("设备未安装谷歌商店", toast());
		activity.findViewById(R.id.button2).performClick();
		assertEquals("谷歌支付初始化失败", toast());
	}

	@Test
	public void failedPurchaseReachesTheErrorLogWithTheOrder() throws Exception {
		TestActivity activity = openAppWithPlayStore();
		EyouGmPay pay = new EyouGmPay(activity);
		idle();
		// The sku com.zalbezo.none leads to a failed purchase. Its log must carry the order fields
		// in the form "name= value" followed by a newline.
		pay.googlePlay(activity, "YOUR_GAME_ID", "1", "123", "4324", "900钻石", "14.99", "USD", "order-9", "com.zalbezo.none", "");
		await(() -> backend.errorLogs.size() == 1);
		String log = backend.errorLogs.get(0);
		assertTrue(log, log.contains("coorederid= order-9\n") && log.contains("sku= com.zalbezo.none\n") && log.contains("amount= 14.99\n"));
	}

	@Test
	public void missingOrderFieldStopsThePayment() throws Exception {
		TestActivity activity = openAppWithPlayStore();
		EyouGmPay pay = new EyouGmPay(activity);
		idle();
		// The third argument is empty, so the parameter check stops the payment before any row is
		// written.
		pay.googlePlay(activity, "YOUR_GAME_ID", "1", "", "4324", "300钻石", "4.99", "USD", "order-1", "com.zalbezo.syzg.30", "");
		// There is no later state to poll for, so a fixed wait gives background work its time
		// before idle runs what it posted.
		Thread.sleep(500);
		idle();
		assertEquals("请检查参数类型是否正确", toast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals(0, rows());
	}
}
