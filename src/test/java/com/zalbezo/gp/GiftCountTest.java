/*
 * Presses button11 of the launcher, which asks the backend how many gifts are open, and checks the
 * toast shown for a given backend state. The states are counted flags, a wrong secret, an HTTP
 * failure and a recreated screen.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.zalbezo.immortaldreamx.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GiftCountTest extends AppTestBase {

	@Test
	public void countOfOpenGiftsLessTheStoredLike() throws Exception {
		// Trace: the share event with no shared role gives Share 1, the invite activity with 0 of
		// 3 invites gives Invite 1, and one like gift gives Like 1. That makes three, less the
		// stored isLiked flag, so the expected toast and the stored quantity are 2.
		backend.setShareEvent(true);
		backend.setInviteActivity("7", "邀请说明", 3, "人");
		backend.addLikeGift("点赞礼包", "给游戏主页点赞", false);
		app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).edit().putBoolean("isLiked", true).commit();
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.button11).performClick();
		await(() -> "2".equals(toast()));
		assertEquals(2, app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).getInt("quantity", -1));
	}

	@Test
	public void refusedSecretShowsItsMessage() throws Exception {
		// Replaces the backend with one that expects another secret. checkClient therefore answers
		// code 403.
		startBackend("another-secret");
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.button11).performClick();
		await(() -> "Client_id与Client_secret不匹配".equals(toast()));
	}

	@Test
	public void failingServerIsReportedToTheGame() throws Exception {
		// Every answer now carries HTTP 500, whatever its body.
		backend.failStatus = 500;
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.button11).performClick();
		await(() -> "网络连接错误".equals(toast()));
	}

	@Test
	public void recreatedScreenGetsTheCount() throws Exception {
		// After recreate, controller.get() gives the new activity instance. Nothing is configured,
		// so all flags are "0".
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		controller.recreate();
		controller.get().findViewById(R.id.button11).performClick();
		await(() -> "0".equals(toast()));
		// The toast must use the recreated activity as its context, read here from the toast's
		// mContext field.
		assertSame(controller.get(), ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext"));
	}
}
