package com.zalbezo.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.zalbezo.gp.utils.MResource;

/**
 * 加载动画对话框
 */
public class LoadingDialog {

	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog;
		try {
			dialog = new Dialog(context, MResource.getIdByName(context, "style", "loading_dialog"));
		} catch (Exception e) {
			e.printStackTrace();
			dialog = new Dialog(context);
		}
		dialog.setContentView(new ProgressBar(context));
		// Back cannot close it; only a request handler's dismiss does.
		dialog.setCancelable(false);
		return dialog;
	}
}
