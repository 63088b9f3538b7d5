package com.zalbezo.gp.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalbezo.gp.InviteGiftActivity;
import com.zalbezo.gp.utils.MResource;

import java.util.HashMap;
import java.util.List;

/**
 * 邀请礼包列表：每行一个邀请目标，未完成的可邀请 Facebook 好友
 */
public class InviteGiftAdapter extends BaseAdapter {

	private Context context;
	private List<HashMap<String, String>> list;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Handler handler;

	public InviteGiftAdapter(Context context, List<HashMap<String, String>> list, ImageLoader imageLoader,
			DisplayImageOptions options, Handler handler) {
		this.context = context;
		this.list = list;
		this.imageLoader = imageLoader;
		this.options = options;
		this.handler = handler;
	}

	/**
	 * Replaces the list reference rather than its contents, then redraws.
	 */
	public void setData(List<HashMap<String, String>> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Read outside the try, so a bad position throws out of getView.
		HashMap<String, String> map = list.get(position);
		try {
			// Rows are recycled; every view below is set again, so nothing carries over from an
			// earlier row.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						MResource.getIdByName(context, "layout", "invite_list_item"), parent, false);
			}
			imageLoader.displayImage(map.get("targetlogo"),
					(ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "img_invite_item")), options);
			((TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_people_count")))
					.setText(map.get("targetnum") + map.get("invitelang"));
			((TextView) convertView.findViewById(MResource.getIdByName(context, "id", "tv_invite_comtent")))
					.setText(map.get("packcomtent"));
			ImageView imgInvite = (ImageView) convertView.findViewById(MResource.getIdByName(context, "id", "img_invite"));
			boolean complete = "1".equals(map.get("complete"));
			imgInvite.setImageResource(MResource.getIdByName(context, "drawable", complete ? "img_invite_sended" : "img_invite"));
			// Completed rows get a null listener so a recycled row cannot keep an earlier row's
			// one.
			imgInvite.setOnClickListener(complete ? null : new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UiLifecycleHelper.inviteFriends(context, new UiLifecycleHelper.Callback() {
						@Override
						public void onComplete(List<String> ids) {
							// One message per invited id; the activity handles them as
							// SAVE_INVITE_FRIENDS.
							for (String id : ids) {
								Message msg = handler.obtainMessage(InviteGiftActivity.SAVE_INVITE_FRIENDS, id);
								handler.sendMessage(msg);
							}
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
