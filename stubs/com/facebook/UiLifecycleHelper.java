package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK: the lifecycle helper the gift pages keep, and the like, share and
 * friend-invite calls they make. It answers as the signed-in user would: a like or a share is done,
 * and the friend invite is a plain dialog in which friend ids are typed; it hands back the ids
 * entered (none when cancelled).
 */
public class UiLifecycleHelper {

	public interface Callback {
		void onComplete(List<String> ids);
	}

	/**
	 * Every lifecycle method here is empty, so the status callback is never called; Facebook's
	 * helper keeps the session and reports its state changes.
	 */
	public UiLifecycleHelper(Activity activity, Object statusCallback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/** Likes the page with this id; hands back the id. */
	public static void like(Context context, String objectId, Callback callback) {
		callback.onComplete(Collections.singletonList(objectId));
	}

	/** Shares the link; hands back the new post's id. */
	public static void share(Context context, String link, Callback callback) {
		callback.onComplete(Collections.singletonList(String.valueOf(System.currentTimeMillis())));
	}

	/** Asks for the friends to invite; hands back their ids, none when cancelled. */
	public static void inviteFriends(Context context, final Callback callback) {
		Activity activity = (Activity) context;
		final EditText input = new EditText(context);
		new AlertDialog.Builder(activity.getParent() != null ? activity.getParent() : activity)
				.setTitle("Invite friends (ids)").setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						List<String> ids = new ArrayList<String>();
						for (String id : Arrays.asList(input.getText().toString().trim().split("[\\s,]+"))) {
							if (!id.isEmpty()) {
								ids.add(id);
							}
						}
						callback.onComplete(ids);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onComplete(new ArrayList<String>());
					}
				}).show();
	}
}
