/*
 * Drives the gift center, starting from the launcher screen, against the backend that
 * configureGifts sets up. Each test opens GiftActivity from the intent that button12 starts and
 * switches tabs, whose embedded activities are looked up by tag in the LocalActivityManager.
 * Because the backend answers arrive from background work, the test then polls with await until
 * they show up in texts, toasts, badges and the MyCount preferences. Every test gets the share
 * event and two like gifts. Only the tests that set them get an invite activity and its targets.
 */
package com.zalbezo.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbezo.immortaldreamx.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GiftCenterTest extends AppTestBase {

	private GiftActivity gift;

	@Before
	public void configureGifts() {
		// This runs after AppTestBase.startHost has created the fresh backend, because JUnit 4
		// runs superclass @Before methods first. The third argument becomes the gift's "reach"
		// flag, sent as "1" or "0".
		backend.setShareEvent(true);
		backend.addLikeGift("点赞礼包", "给游戏主页点赞", false);
		backend.addLikeGift("人气礼包", "主页点赞满1000", true);
	}

	/** button12 of the launcher screen; the like tab opens when the window first has focus. */
	private void openGiftCenter() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		activity.findViewById(R.id.button12).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric only records the started intent, so the test builds the GiftActivity from it
		// itself. windowFocusChanged(true) is the step that opens the like tab.
		gift = Robolectric.buildActivity(GiftActivity.class, intent).setup().windowFocusChanged(true).get();
	}

	/**
	 * The tab button's click creates or switches to the embedded activity. getActivity gives null
	 * for a tag that has not been started yet.
	 */
	private Activity tab(int button, String tag) {
		gift.findViewById(button).performClick();
		return gift.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Builds row 0's view straight from the adapter and clicks its invite image. That opens the
	 * inviteFriends dialog, whose view is a plain EditText.
	 */
	private void invite(Activity invite, String friend) {
		ListView list = (ListView) invite.findViewById(R.id.invite_listview);
		list.getAdapter().getView(0, null, list).findViewById(R.id.img_invite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(friend);
		// On OK, the dialog splits the text on whitespace and commas into ids and hands them to
		// the page's callback.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void inviteTabCountsSavesAndRewardsInvites() throws Exception {
		// Sets maxinvitenum to 2 with targets at 1 and 2 invites. The count text "(n/2)" and the
		// progress maximum of 2 come from these values.
		backend.setInviteActivity("7", "邀请3位好友得钻石", 2, "人");
		backend.addInviteTarget(1, "100钻石", "");
		backend.addInviteTarget(2, "300钻石", "");
		openGiftCenter();
		Activity invite = tab(R.id.btn_invite, "invite");
		TextView count = (TextView) invite.findViewById(R.id.tv_invite_friends);
		// invitenum is 0 here because no invite has been saved for this role yet.
		await(() -> "已邀请(0/2)位好友".equals(count.getText().toString()));
		ProgressBar progress = (ProgressBar) invite.findViewById(R.id.invite_progressbar);
		assertEquals(2, progress.getMax());
		assertEquals(2, ((ListView) invite.findViewById(R.id.invite_listview)).getAdapter().getCount());

		invite(invite, "fb-1");
		await(() -> "已邀请(1/2)位好友".equals(count.getText().toString()));
		assertEquals(1, progress.getProgress());
		// The backend's invited.add gives false for a repeated id, so it answers only
		// {"Status":"1"}. The invite count stays at 1, a toast is shown, and the badge stays
		// hidden.
		invite(invite, "fb-1");
		await(() -> "该好友已经邀请过了".equals(toast()));
		assertEquals(View.GONE, gift.findViewById(R.id.img_new_invite).getVisibility());

		// With two saved invites, the quantity answer reports Invite "0" because 2 is no longer
		// below maxinvitenum 2. The test expects the stored count to drop by exactly one.
		int before = app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).getInt("quantity", -1);
		invite(invite, "fb-2");
		await(() -> "已邀请(2/2)位好友".equals(count.getText().toString()));
		assertEquals(before - 1, app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).getInt("quantity", -1));
		assertEquals(View.VISIBLE, gift.findViewById(R.id.img_new_invite).getVisibility());

		// The direction button starts ActionDirectionActivity. Its text must be the explain value
		// set by setInviteActivity above.
		invite.findViewById(R.id.img_activite_direction).performClick();
		Intent direction = shadowOf(gift).getNextStartedActivity();
		ActionDirectionActivity page = Robolectric.buildActivity(ActionDirectionActivity.class, direction).setup()
				.windowFocusChanged(true).get();
		assertEquals("邀请3位好友得钻石", ((TextView) page.findViewById(R.id.tv_direction)).getText().toString());
	}

	@Test
	public void withoutInviteActivityTheUserIsTold() throws Exception {
		// With no invite activity set, the invite answer is only {"Status":"1"}. The app must show
		// the toast and start no page.
		openGiftCenter();
		tab(R.id.btn_invite, "invite");
		await(() -> "暂无邀请好友活动".equals(toast()));
		assertNull(shadowOf(gift).getNextStartedActivity());
	}

	@Test
	public void likeAndShareStoreTheirGiftAndShowBadges() throws Exception {
		openGiftCenter();
		// No tab click is needed here because the focus change in openGiftCenter already opened
		// the like tab.
		Activity like = gift.getLocalActivityManager().getActivity("like");
		ListView likes = (ListView) like.findViewById(R.id.like_listview);
		// The adapter stays null until the like answer arrives, so it is null-checked first. The
		// count of 2 matches the two gifts from configureGifts.
		await(() -> likes.getAdapter() != null && likes.getAdapter().getCount() == 2);
		like.findViewById(R.id.like_view).performClick();
		await(() -> gift.findViewById(R.id.img_new_like).getVisibility() == View.VISIBLE);
		assertTrue(app.getSharedPreferences("MyCount", Activity.MODE_PRIVATE).getBoolean("isLiked", false));

		Activity share = tab(R.id.btn_share, "share");
		await(() -> backend.requests.contains("/facebook/share"));
		// Runs the handling that the share answer posted before checking the sent mark. That mark
		// is "0" while the role is not yet in sharedRoles.
		idle();
		assertEquals(View.GONE, share.findViewById(R.id.img_gift_has_sended).getVisibility());
		// The share request with saveshare=1 adds the role to sharedRoles, so the answer then
		// reports sended "1".
		share.findViewById(R.id.img_share_gift).performClick();
		await(() -> "分享成功".equals(toast()));
		assertEquals(View.VISIBLE, share.findViewById(R.id.img_gift_has_sended).getVisibility());
		await(() -> gift.findViewById(R.id.img_new_share).getVisibility() == View.VISIBLE);
	}
}
