/*
 * Sends one GET that adds (state "0") or removes (any other state) a userlike entry for user fuid
 * through home.php's spacecp action. Its JSON reply is discarded, and doInBackground returns null.
 */
package com.mp.ju.they;

import android.content.Context;
import android.os.AsyncTask;

import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class DoLikeByPerson extends AsyncTask<String, String, String> {

	private JSONParser jp;
	private String state = "0";
	private String fuid = "";
	private String formhash = "";

	public DoLikeByPerson(Context context, String state, String fuid,
			String formhash) {
		this.jp = new JSONParser(context);
		this.state = state;
		this.fuid = fuid;
		this.formhash = formhash;
	}

	@Override
	protected String doInBackground(String... params) {
		List<NameValuePair> params2 = new ArrayList<NameValuePair>();
		String url = "";
		// Only the exact string "0" adds; any other value deletes, and a null state would throw
		// here.
		if (state.equals("0")) {
			url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=userlike&op=add&fuid=" + fuid
					+ "&formhash=" + formhash + "&androidflag=1";
		} else {
			url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=userlike&op=del&fuid=" + fuid
					+ "&formhash=" + formhash + "&androidflag=1";
		}
		// Fire-and-forget: the caller is not told whether the request succeeded.
		jp.makeHttpRequest(url, "GET", params2);
		return null;
	}

}
