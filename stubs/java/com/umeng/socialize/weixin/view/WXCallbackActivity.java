// Stand-in for the Umeng social SDK's WeChat callback activity, the base class of
// com.mp.ju.wxapi.WXEntryActivity. Without the WeChat SDK there is no callback to handle, so it is a
// plain Activity.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
