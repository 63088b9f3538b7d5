/*
 * Hosts three gift tabs (like, share, invite) as embedded child activities, swapping each child's
 * window decor view into one shared container. onCreate sets up the image loader, the views and
 * their click handlers, then reads the user and server identifiers from the launching intent. On
 * first window focus it measures the title bar, opens the like tab and repositions the container.
 * The tab buttons later start their child through the same LocalActivityManager under a per-tab
 * id, forwarding the measured size and identifiers. While the screen is resumed, a broadcast
 * receiver shows new-gift markers for whichever tabs a broadcast names.
 */
package com.zalbezo.gp;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalbezo.gp.utils.MResource;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 礼包三个选项的整体Activity类
 * 可以跳转到三个选项的Activity中
 * Activity功能实现都在该Activity中的子Activity中实现，
 * */
public class GiftActivity extends ActivityGroup {
	/**
	 * Button控件对象，俺钮用于切换到“点赞”Activity的按钮控件对象
	 * */
	private Button btnLike;
	/**
	 * Button控件对象，俺钮用于切换到“分享”Activity的按钮控件对象
	 * */
	private Button btnShare;
	/**
	 * Button控件对象，俺钮用于切换到“邀请”Activity的按钮控件对象
	 * */
	private Button btnInvite;
	/**
	 * 显示各个子Activity的容器控件对象
	 * */
	private LinearLayout giftLayout;
	/**
	 * 将容器控件对象中的子控件显示在另一个容器中
	 * */
	private LocalActivityManager manager;
	/**
	 * 使俺钮触发时不再重复触发，因为一开始页面实例就会自动触发一个。
	 * */
	private boolean isRuning;
	/**
	 * 返回上一个活动的Button控件对象
	 * */
	private Button btnCancel;
	/**
	 * 大控件共同容器控件的对象
	 * */
	private LinearLayout giftTitle;
	/**
	 * 三个新礼包的标识 图片控件对象
	 * */
	private ImageView imgNewLike,imgNewShare,imgNewInvite;
	/**
	 * 三个事件的标识的广播对象
	 * */
	private GiftReceiver receiver;
	
	//**********************用户信息，与服务器交换数据信息变量************************
	/**
	 * 用户UID
	 * */
	private String uid;
	/**
	 * 用户RoleId
	 * */
	private String roleid;
	/**
	 * 用户服务器ID
	 * */
	private String serverid;	
	/**
	 * 服务器Client_secret字符串信息
	 * */
	private String Client_secret;
	/**
	 * Size of the title bar, measured on first window focus and forwarded to the share and invite
	 * children; both stay 0 until then.
	 */
	private int width,height;
	
	/**
	 * 创建Activity管理子Activity的打开
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Content is set only after the no-title request because Android refuses window features
		// requested once content exists.
		try {
			setContentView(MResource.getIdByName(this, "layout", "activity_gift"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//ImageLoader初始化方法
		initImageLoader(this);
		//调用初始化控件方法
		initView();
		// Runs after initView so the identifiers are in place before the first focus event hands
		// them to the like child.
		obtainIntent();
	}
	/**
	 * 获取传递过来的数据信息的方法
	 * */
	private void obtainIntent(){
		// The receiver has to exist here because onResume, which registers it, always follows
		// onCreate.
		receiver = new GiftReceiver();
		Intent intent = getIntent();
		// A missing extra comes back as null and is forwarded as null to the children.
		uid = intent.getStringExtra("uid");
		roleid = intent.getStringExtra("roleid");
		serverid = intent.getStringExtra("serverid");
		Client_secret = intent.getStringExtra("Client_secret");
	}
	
	/**
	 * 获取控件对象的方法
	 * */
	private void initView(){
		try {
			imgNewLike = (ImageView) findViewById(MResource.getIdByName(this, "id", "img_new_like"));
			imgNewShare = (ImageView) findViewById(MResource.getIdByName(this, "id", "img_new_share"));
			imgNewInvite = (ImageView) findViewById(MResource.getIdByName(this, "id", "img_new_invite"));
			giftTitle = (LinearLayout) findViewById(MResource.getIdByName(this, "id", "gift_title"));
			giftLayout = (LinearLayout) findViewById(MResource.getIdByName(this, "id", "gift_layout"));
			btnLike = (Button) findViewById(MResource.getIdByName(this, "id", "btn_like"));
			btnShare = (Button) findViewById(MResource.getIdByName(this, "id", "btn_share"));
			btnInvite = (Button) findViewById(MResource.getIdByName(this, "id", "btn_invite"));
			btnCancel = (Button) findViewById(MResource.getIdByName(this, "id", "btn_cancel"));
			
			// Each tab handler follows the same steps: give its own button the click drawable and
			// the other two the normal ones, start the child under its tab id, then replace the
			// container's content with that child's decor view.
			btnLike.setOnClickListener(new View.OnClickListener() {
				//点赞按钮的点击事件方法
				@Override
				public void onClick(View v) {
					try {
						//切换按钮的背景图片，换上点赞选中背景
						btnLike.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "like_gift_click"));
						btnShare.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "share_gift_normal"));
						btnInvite.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "invite_gift_normal"));
						//获得窗口管理实例，实现子Activity的创建以及销毁管理
						manager = GiftActivity.this.getLocalActivityManager();
						//实例化“点赞”Activity的Intent
						Intent intent = new Intent(GiftActivity.this, LikeGiftActivity.class);
						//使用窗口管理实例打开对应的Activity
						Window subOne = manager.startActivity("like", intent);
						//获取控件对象
						View viewone = subOne.getDecorView();
						//打开容器控件，并切换子控件
						giftLayout.removeAllViews();
						// The container was just emptied, so it shows only this tab's view.
						giftLayout.addView(viewone);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			});
			
			btnShare.setOnClickListener(new View.OnClickListener() {
				//分享按钮的点击事件方法
				@Override
				public void onClick(View v) {
					try {
						//切换按钮的背景图片，换上分享选中背景
						btnLike.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "like_gift_normal"));
						btnShare.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "share_gift_click"));
						btnInvite.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "invite_gift_normal"));
						//获得窗口管理实例，实现子Activity的创建以及销毁管理
						manager = GiftActivity.this.getLocalActivityManager();
						// Share and invite children receive the title size and all four
						// identifiers; width and height are 0 if the button is pressed before the
						// first focus event has run.
						Intent intent = new Intent(GiftActivity.this, ShareGiftActivity.class);
						intent.putExtra("width", width);
						intent.putExtra("height", height);
						
						intent.putExtra("Client_secret", Client_secret);
						intent.putExtra("uid", uid);
						intent.putExtra("serverid", serverid);
						intent.putExtra("roleid", roleid);
						Window subOne = manager.startActivity("share", intent);
						View viewone = subOne.getDecorView();
						giftLayout.removeAllViews();
						giftLayout.addView(viewone);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}
			});
			
			btnInvite.setOnClickListener(new View.OnClickListener() {
				//邀请俺钮的点击触发事件方法
				@Override
				public void onClick(View v) {
					try {
						//切换按钮的背景图片，换上邀请选中背景
						btnLike.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "like_gift_normal"));
						btnShare.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "share_gift_normal"));
						btnInvite.setBackgroundResource(MResource.getIdByName(GiftActivity.this, "drawable", "invite_gift_click"));
						//获得窗口管理实例，实现子Activity的创建以及销毁管理
						manager = GiftActivity.this.getLocalActivityManager();
						Intent intent = new Intent(GiftActivity.this, InviteGiftActivity.class);
						//传递给子Activity的参数
						intent.putExtra("width", width);
						intent.putExtra("height", height);
						intent.putExtra("Client_secret", Client_secret);
						intent.putExtra("uid", uid);
						intent.putExtra("serverid", serverid);
						intent.putExtra("roleid", roleid);
						Window subOne = manager.startActivity("invite", intent);
						View viewone = subOne.getDecorView();
						giftLayout.removeAllViews();
						giftLayout.addView(viewone);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				//返回上一个Activity的点击触发事件方法
				@Override
				public void onClick(View v) {
					GiftActivity.this.finish();
				}
			});
		} catch (Exception e) {
			// A failure while wiring views is printed and swallowed, so any buttons after the
			// failing step are left without listeners.
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * 初始化配置或调度UIL.
	 */
	public void initImageLoader(Context context) {
		// Configures the shared ImageLoader singleton with lowered thread priority, one cached
		// size per image in memory, disk-cache files named by MD5 of the image URI, and
		// newest-first task order with debug logging.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * 首次获得焦点时打开“点赞”子Activity并调整容器布局
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// isRuning makes this a one-time setup, because focus comes back after dialogs or task
		// switches. Without the flag, the like tab would be restarted and the container laid out
		// again each time.
		if (!isRuning && hasFocus) {
			// Measured here because sizes are 0 until the first layout pass, which has finished by
			// the time the window takes focus.
			width = giftTitle.getWidth();
			height = giftTitle.getHeight();
			
			manager = this.getLocalActivityManager();
			Intent intent = new Intent();
			intent.setClass(GiftActivity.this, LikeGiftActivity.class);
			intent.putExtra("width", giftTitle.getWidth());
			intent.putExtra("height", giftTitle.getHeight());
			intent.putExtra("Client_secret", Client_secret);
			intent.putExtra("uid", uid);
			intent.putExtra("serverid", serverid);
			intent.putExtra("roleid", roleid);
			// Uses the same "like" id as the like button handler, so both address one child slot
			// in the manager.
			Window subOne = manager.startActivity("like", intent);
			View viewone = subOne.getDecorView();
			giftLayout.removeAllViews();
			giftLayout.addView(viewone);
			// 更改布局中控件位置
			try {
				// Pins the container beneath the title and aligns its left and right edges with
				// the title, so its width matches the tab bar. These rules only take effect when
				// the container's parent is a RelativeLayout.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
						(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW,
						MResource.getIdByName(GiftActivity.this, "id", "gift_title"));
				params.addRule(RelativeLayout.ALIGN_LEFT, 
						MResource.getIdByName(this, "id", "gift_title"));
				params.addRule(RelativeLayout.ALIGN_RIGHT, 
						MResource.getIdByName(this, "id", "gift_title"));
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				giftLayout.setLayoutParams(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRuning = true;
		}
	}
	/**
	 * 重写Activity得到焦点触发事件
	 */
	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause keeps the receiver registered only while
		// this screen is in front, so markers update only then.
		super.onResume();
		//实例化广播过滤器
		IntentFilter filter = new IntentFilter();
		//设置广播过滤的Action
		filter.addAction("com.zalbezo.gift");
		//向系统注册广播
		this.registerReceiver(receiver, filter);
	}
	
	/**
	 * 重写Activity失去焦点触发事件
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws; the lifecycle always runs
		// onResume before onPause, so the pair stays balanced.
		this.unregisterReceiver(receiver);
	}
	
	/**
	 * 定义一个系统广播
	 */
	class GiftReceiver extends BroadcastReceiver{
		/**
		 * 实现广播的方法
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//判断字符串是否为空
			if(!TextUtils.isEmpty(intent.getStringExtra("new_share"))){
				//显示分享一个新的礼包
				imgNewShare.setVisibility(View.VISIBLE);
			}
			// Each extra is tested on its own, so one broadcast can reveal any mix of markers. An
			// absent or empty extra leaves its marker as it was, and this class never hides a
			// marker once it is shown.
			if(!TextUtils.isEmpty(intent.getStringExtra("new_invite"))){
				//显示邀请一个新的礼包
				imgNewInvite.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(intent.getStringExtra("new_like"))){
				//显示点赞一个新的礼包
				imgNewLike.setVisibility(View.VISIBLE);
			}			
		}
	}
}
