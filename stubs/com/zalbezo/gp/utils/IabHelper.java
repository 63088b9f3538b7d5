package com.zalbezo.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Stand-in for Google Play in-app billing. It answers on the main thread, as the store does, and
 * unpaid: setup succeeds, nothing is owned, and a purchase flow ends as cancelled by the user
 * (-1005); a sku that the game does not sell (zalbezo_sku) is unavailable (4). Only a test's own call to {@link #setPaid(String)} makes a sku paid: its next flow then
 * returns a Purchase (state 0), which the inventory lists until consumeAsync takes it. No signing
 * key is made, so the purchase carries no valid signature.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> paid = new HashSet<String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is ignored here, so no purchase signature is ever checked, unlike the billing
	 * sample's helper, which verifies each purchase against it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/**
	 * A test's own call: the next purchase flow of this sku is paid.
	 */
	public static synchronized void setPaid(String sku) {
		paid.add(sku);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(owned);
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (paid.remove(sku)) {
				try {
					JSONObject json = new JSONObject();
					json.put("orderId", "GPA." + System.currentTimeMillis());
					json.put("packageName", context.getPackageName());
					json.put("productId", sku);
					json.put("purchaseTime", System.currentTimeMillis());
					json.put("purchaseState", 0);
					json.put("developerPayload", "");
					purchase = new Purchase(json.toString(), "");
					owned.put(sku, purchase);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		final Purchase result = purchase;
		final boolean available = Arrays.asList(ZalbeZoUtil.SKU).contains(sku);
		handler.post(new Runnable() {
			public void run() {
				if (!available) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
				} else if (result == null) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
				} else {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), result);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean consumed;
		synchronized (IabHelper.class) {
			consumed = owned.remove(purchase.getSku()) != null;
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, consumed
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(8, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/**
	 * Always false here, even for the purchase flow's own request code, which the billing sample's
	 * helper handles and answers true for.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(null);
	}
}
