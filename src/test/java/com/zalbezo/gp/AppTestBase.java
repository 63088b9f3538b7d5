package com.zalbezo.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.backend.BackendServer;
import com.zalbezo.gp.callback.EYOUSDKCaller;
import com.zalbezo.gp.db.DBDao;
import com.zalbezo.gp.db.DatabaseManager;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.immortaldreamx.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for each test: the device's SDK-sandbox flags off, the SDK's process-wide state
 * fresh (as in a new process), and the backend stand-in on the address of the zalbezo_url setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;
	protected BackendServer backend;

	@Before
	public void startHost() throws Exception {
		// Every SDK-sandbox flag reads false for the rest of the test.
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
				new com.android.sdksandbox.flags.CustomFeatureFlags((name, flag) -> false));
		// Static fields outlive a test in this JVM, so they are cleared here and each test sets up
		// the SDK as a new process would.
		ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(EYOUSDKCaller.class, "mSDKCallback", null);
		ZalbeZoUtil.PAY_STATE = 0;
		// The event list is static, so it is cleared here; OpenAppTest compares the whole list
		// against its own events.
		AppsFlyerLib.EVENTS.clear();
		app = RuntimeEnvironment.getApplication();
		// The backend starts with the app's own secret; a test that calls startBackend with
		// another secret replaces this server.
		startBackend(app.getString(R.string.zalbezo_client_secret));
	}

	protected void startBackend(String clientSecret) throws Exception {
		// The old server is stopped first because the new one binds the same port from
		// zalbezo_url.
		if (backend != null) {
			backend.stop();
		}
		backend = new BackendServer(app.getString(R.string.zalbezo_id), clientSecret, "YOUR_SIGN_KEY");
		backend.start(app.getString(R.string.zalbezo_url));
	}

	@After
	public void stopHost() {
		backend.stop();
	}

	protected void installPlayStore() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.vending";
		// After this, the package manager reports the Play Store as installed.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Rows in the payment table. */
	protected static int rows() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = DBDao.queryDB(db);
		int count = cursor.getCount();
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/** The text of the latest toast, or null. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/** Runs what the main looper holds. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work included), or fails after 10 s. */
	protected void await(Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit. The sleep lets background threads such as HTTP
		// calls finish between looper runs.
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached");
	}
}
