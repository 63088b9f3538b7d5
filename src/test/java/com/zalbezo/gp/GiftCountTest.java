package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.zalbezo.immortaldreamx.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GiftCountTest extends AppTestBase {

	@Test
	public void countOfOpenGiftsLessTheStoredLike() throws Exception {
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
		startBackend("another-secret");
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.button11).performClick();
		await(() -> "Client_id与Client_secret不匹配".equals(toast()));
	}
}
