/*
 * Empty subclass inheriting all its behavior from WXCallbackActivity.
 */
package com.mp.ju.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity  extends WXCallbackActivity{


}
