/*
 * In-app browser. onCreate sets the title from the intent and enables JavaScript. Links are kept
 * inside this WebView, pages with certificate errors are cancelled, and load errors show in a
 * toast. Downloads go to another app through ACTION_VIEW. Back, by button or by the system key,
 * closes with the reverse slide.
 */
package com.mp.ju.they;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.ProgressWebView;

/**
 * In-app browser: shows the "title" extra in the title bar and loads the "url" extra.
 */
public class ShowLink extends Activity {
	private ProgressWebView show_link_web;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_link);
		// Called right after setContentView in onCreate, so the opening slide replaces the default
		// transition.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		((TextView) findViewById(R.id.show_link_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.show_link_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		show_link_web = (ProgressWebView) findViewById(R.id.show_link_web);
		show_link_web.getSettings().setJavaScriptEnabled(true);
		show_link_web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops loading a page whose certificate check fails, with no prompt to
				// the user.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation in this view instead
				// of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// description comes from the WebView and is shown as is.
				Toast.makeText(ShowLink.this, "显示页面出错! " + description, Toast.LENGTH_SHORT).show();
			}
		});
		// 下载交给外部应用打开
		show_link_web.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength) {
				// Only http and https URLs are handed on; a null URL or any other scheme is
				// dropped with no message.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		show_link_web.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
}
