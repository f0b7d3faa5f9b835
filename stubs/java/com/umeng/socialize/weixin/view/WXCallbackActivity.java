// Stand-in for the Umeng social SDK's WeChat callback activity, the base class of
// com.mp.ju.wxapi.WXEntryActivity. Without the WeChat SDK there is no callback to handle: the
// screen closes once it has the callback's intent, as the base class does after handing it on.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
