// Stand-in for the Zhuge IO analytics client (com.zhuge.analysis.stat.ZhugeSDK): no such SDK is served,
// and nothing may be sent out, so every call records nothing and sends nothing.
package com.zhuge.analysis.stat;

import org.json.JSONObject;

import android.content.Context;

public class ZhugeSDK {

	private static final ZhugeSDK instance = new ZhugeSDK();

	public static ZhugeSDK getInstance() {
		return instance;
	}

	public void init(Context context) {
	}

	public void identify(Context context, String uid, JSONObject properties) {
	}

	public void onEvent(Context context, String event) {
	}

	public void onEvent(Context context, String event, JSONObject properties) {
	}

	public void flush(Context context) {
	}
}
