/*
 * Shows a gift's instruction text, passed in through the "direction" extra, inside a scroll view
 * sized to the measured layout. onCreate inflates a layout resolved by name through MResource, and
 * initView looks up the views and wires the back button. onWindowFocusChanged then resizes the
 * scroll view and fills in the text, because view sizes are only known after layout.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

/**
 * 礼包操作说明Activity类
 * */
public class ActionDirectionActivity extends Activity{
	/**
	 * 获取活动说明内容的TextView控件对象
	 * */
	private TextView tvDirection;
	/**
	 * 显示说明内容控件的整体布局对象
	 * */
	private RelativeLayout directionLayout;
	/**
	 * 返回上一个页面的Button控件对象
	 * */
	private Button btnCancel;
	private TextView tv1;
	/**
	 * ScrollView控件对象，是活动说明显示容器
	 * */
	private ScrollView scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The layout id is looked up by name at run time; if that lookup throws, the error is
			// only printed and no content view is set.
			setContentView(MResource.getIdByName(this, "layout", "gift_direction"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//调用初始化控件方法
		initView();
	}
	
	
	/**
	 * 获取控件对象
	 */
	private void initView(){
		try {
			tvDirection = (TextView) findViewById(MResource.getIdByName(this, "id", "tv_direction"));
			directionLayout = (RelativeLayout) findViewById(MResource.getIdByName(this, "id", "direction_layout"));
			btnCancel = (Button) findViewById(MResource.getIdByName(this, "id", "btn_cancel"));
			btnCancel.setOnClickListener(new View.OnClickListener() {
				/**
				 * 返回上一个页面事件
				 * */
				@Override
				public void onClick(View v) {
					ActionDirectionActivity.this.finish();
				}
			});
			tv1 = (TextView)findViewById(MResource.getIdByName(this, "id", "tv1"));
			scrollView = (ScrollView) findViewById(MResource.getIdByName(this, "id", "scroll_show_direction"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 获取控件的宽高，调整说明容器的大小并显示说明内容
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			try {
				// Sizes read 0 before the first layout pass, which is why this waits for window
				// focus. For example, a 600×800 container with a 100-high title gives a 580×700
				// scroll view placed below the title.
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						directionLayout.getWidth() - 20, directionLayout.getHeight() - tv1.getHeight());
				relativeParams.addRule(RelativeLayout.BELOW, MResource.getIdByName(this, "id", "tv1"));
				scrollView.setLayoutParams(relativeParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//获取传过来的说明内容，并显示。
			String str = getIntent().getStringExtra("direction");
			// This runs each time focus is regained; a null or empty extra leaves the current text
			// as it is.
			if(!TextUtils.isEmpty(str)){
				tvDirection.setText(str);
			}
		}
		}
}
