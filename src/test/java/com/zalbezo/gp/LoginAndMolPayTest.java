/*
 * Signs in through the Login screen that button1 starts for a result, against the account added
 * before each test. It checks the result, the toast, the stored username and the EYOUService
 * start, then auto sign-in and its switch-off through button17. It also checks refused sign-ins
 * and the MOLPay page that button3 loads.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.zalbezo.gp.service.EYOUService;
import com.zalbezo.immortaldreamx.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LoginAndMolPayTest extends AppTestBase {

	private TestActivity activity;

	@Before
	public void openApp() {
		// The account must exist before the activity is built. The backend's login answer returns
		// Uid 9001 for it, together with a random access token.
		backend.addAccount("player1", "secret1", "9001");
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
	}

	/** button1, as the user presses it: the Login screen started for result. */
	private Login startLogin() {
		activity.findViewById(R.id.button1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Robolectric only records the request, so the Login screen is built from the recorded
		// intent.
		return Robolectric.buildActivity(Login.class, intent).setup().get();
	}

	private void signIn(Login login, String username, String password) {
		((EditText) login.findViewById(R.id.edt_username)).setText(username);
		((EditText) login.findViewById(R.id.edt_psw)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void signInReturnsTheAccountAndAutoSignInUntilSwitchedOff() throws Exception {
		Login login = startLogin();
		signIn(login, "player1", "secret1");
		// Login finishes only after the backend's answer has been handled, so the test polls
		// isFinishing.
		await(login::isFinishing);
		ShadowActivity shadowLogin = shadowOf(login);
		assertEquals(Login.LOGIN_RESULTCODE, shadowLogin.getResultCode());
		assertEquals("9001", shadowLogin.getResultIntent().getStringExtra("Uid"));
		assertFalse(shadowLogin.getResultIntent().getStringExtra("Access_token").isEmpty());
		// Robolectric does not route activity results by itself. receiveResult delivers Login's
		// result to the launcher, and the asserts that follow expect its toast, stored username
		// and started service.
		shadowOf(activity).receiveResult(new Intent(activity, Login.class), shadowLogin.getResultCode(), shadowLogin.getResultIntent());
		assertEquals("player1", toast());
		assertEquals("player1", app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).getString("username", null));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(EYOUService.class.getName(), service.getComponent().getClassName());
		assertEquals("9001", service.getStringExtra("lnid"));

		// the next sign-in goes through without input
		Login again = startLogin();
		// signIn is not called here: the stored account makes the new Login finish by itself.
		await(again::isFinishing);
		assertEquals("9001", shadowOf(again).getResultIntent().getStringExtra("Uid"));

		// after button17 the form waits for input
		activity.findViewById(R.id.button17).performClick();
		// The count is taken after button17, so the equality check at the end shows that the new
		// form sent no request.
		int requests = backend.requests.size();
		Login form = startLogin();
		// Gives a possible auto sign-in time to run before checking that the form stays open.
		Thread.sleep(300);
		idle();
		assertFalse(form.isFinishing());
		assertEquals(requests, backend.requests.size());
	}

	@Test
	public void refusedSignInsShowTheirMessageAndStay() throws Exception {
		Login login = startLogin();
		signIn(login, "player1", "");
		// The empty password is refused in the app, with no /user/login request.
		assertEquals("用户名和密码不能为空", toast());
		assertFalse(backend.requests.contains("/user/login"));

		// The backend answers code 1002 for a wrong password and 1001 for an unknown username. The
		// test expects a different toast for each.
		signIn(login, "player1", "wrong");
		await(() -> "密码错误".equals(toast()));
		signIn(login, "nobody", "secret1");
		await(() -> "该用户名未注册".equals(toast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void molPayLoadsThePageOfTheOrder() {
		activity.findViewById(R.id.button3).performClick();
		MolPayActivity molPay = Robolectric.buildActivity(MolPayActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		String url = shadowOf((WebView) molPay.findViewById(R.id.web_molpay)).getLastLoadedUrl();
		// The page address is zalbezo_url followed by molpay/pay? and the order's fields as query
		// parameters.
		assertTrue(url, url.startsWith(app.getString(R.string.zalbezo_url) + "molpay/pay?"));
		assertTrue(url, url.contains("Uid=123") && url.contains("Lnid=4324") && url.contains("serverId=1"));
	}
}
