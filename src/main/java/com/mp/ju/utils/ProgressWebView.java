/*
 * WebView that adds a thin horizontal ProgressBar as a child and shows page-load progress through
 * its own WebChromeClient, hiding the bar once loading reaches 100.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebView with a thin loading bar along its top, driven by its own WebChromeClient.
 */
public class ProgressWebView extends WebView {

	private ProgressBar progressbar;

	@SuppressWarnings("deprecation")
	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// 3 dp in pixels; e.g. density 2.0 gives 6 px, and the int cast truncates any fraction.
		int height = (int) (3 * context.getResources().getDisplayMetrics().density);
		// WebView's absolute LayoutParams (width, height, x, y) pin the bar at 0,0 across the full
		// width.
		progressbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height, 0, 0));
		addView(progressbar);
		// Calling setWebChromeClient again would replace this client, and the bar would stop
		// updating.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					progressbar.setVisibility(GONE);
				} else {
					progressbar.setVisibility(VISIBLE);
					progressbar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
