/*
 * Sends one GET that likes (state "0") or unlikes (any other state) thread tid through forum.php's
 * threadlikecp module. Its JSON reply is discarded, and doInBackground returns null.
 */
package com.mp.ju.they;

import android.content.Context;
import android.os.AsyncTask;

import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoLikeByNote extends AsyncTask<String, String, String> {

	private JSONParser jp;
	private String state = "0";
	private String tid = "";
	private String formhash = "";

	public DoLikeByNote(Context context, String state, String tid,
			String formhash) {
		this.jp = new JSONParser(context);
		this.state = state;
		this.tid = tid;
		this.formhash = formhash;
	}

	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		String url = "";
		// Only the exact string "0" likes; any other value unlikes, and a null state would throw
		// here.
		if (state.equals("0")) {
			// 点赞
			url = CommonUtil.SERVER_IP + "forum.php?mod=threadlikecp&op=like&tid="
					+ tid + "&formhash=" + formhash + "&androidflag=1";
		} else {
			// 取消赞
			url = CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlikecp&op=unlike&tid=" + tid 
					+ "&formhash=" + formhash + "&androidflag=1";
		}
		// Fire-and-forget: the caller is not told whether the server accepted the request.
		jp.makeHttpRequest(url, "GET", params2);
		return null;
	}

}
