/*
 * Checks the launcher screen's six buttons and the tracking events that launching, pausing and
 * resuming the screen send.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.immortaldreamx.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OpenAppTest extends AppTestBase {

	@Test
	public void launcherShowsTheSixButtons() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// The ids and words are paired by index, so both arrays must keep the same order.
		int[] ids = { R.id.button1, R.id.button2, R.id.button3, R.id.button11, R.id.button12, R.id.button17 };
		String[] words = { "登录", "谷歌支付", "MOLPay支付", "查询礼包数量", "礼包中心", "关闭自动登录" };
		for (int i = 0; i < ids.length; i++) {
			Button button = (Button) activity.findViewById(ids[i]);
			assertEquals(words[i], button.getText().toString());
			assertEquals(View.VISIBLE, button.getVisibility());
		}
	}

	@Test
	public void launchPauseAndResumeReachTheTrackingService() {
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		// setup() already resumes once, so the expected list holds resume, then pause, then resume
		// again, after the launch event. startHost clears EVENTS, so the list holds only this
		// test's events.
		controller.pause().resume();
		String name = TestActivity.class.getName();
		assertEquals(Arrays.asList("launch:com.zalbezo.immortaldreamx", "resume:" + name, "pause:" + name, "resume:" + name),
				AppsFlyerLib.EVENTS);
	}
}
