package com.zalbezo.gp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ZalbeZoUtil;

/**
 * MOLPay 网页支付
 */
public class MolPayActivity extends Activity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(MResource.getIdByName(this, "layout", "activity_molpay"));
			webView = (WebView) findViewById(MResource.getIdByName(this, "id", "web_molpay"));
			progressBar = (ProgressBar) findViewById(MResource.getIdByName(this, "id", "web_progress"));
		} catch (Exception e) {
			e.printStackTrace();
			// Without the views nothing below can run, so the page stays blank.
			return;
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides at 100 and shows again when the next page starts loading.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		Intent intent = getIntent();
		Uri.Builder builder = Uri.parse(ZalbeZoUtil.MOLPAY).buildUpon();
		// Key names are case-sensitive and must match the extras set by the caller.
		for (String key : new String[] { "Lnid", "Uid", "Client_id", "serverId", "Ctext" }) {
			builder.appendQueryParameter(key, intent.getStringExtra(key));
		}
		webView.loadUrl(builder.build().toString());
	}
}
