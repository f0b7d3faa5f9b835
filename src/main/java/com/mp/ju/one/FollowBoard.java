/*
 * Background task that follows or unfollows the collection identified by ctid, choosing the
 * operation from the tag of the given TextView. The view must carry a non-null tag, because
 * getTag().toString() is called on the worker thread. doInBackground sends a GET with formhash in
 * the query and returns the response's data.result stringified. onPostExecute only calls super, so
 * the view itself is not changed here.
 */
package com.mp.ju.one;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowBoard extends AsyncTask<String, String, String>{
	boolean Net = true;
	private String formhash = "", ctid = "";;
	private Context context;
	private TextView text;
	private JSONParser jp;
	public FollowBoard(Context context, String ctid, String formhash, TextView view){
		jp = new JSONParser(context);
		this.context = context;
		this.formhash = formhash;
		this.ctid = ctid;
		this.text = view;
	}
	@Override
	protected String doInBackground(String... args) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	String result = "";
    	String FollowBoradUrl = "";
    	// Tag "1" means follow, anything else means unfollow
    	if(text.getTag().toString().equals("1"))
    		FollowBoradUrl = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=follow&op=follow&ctid=" + ctid + "&formhash=" + formhash + "&androidflag=1";
    	else
            FollowBoradUrl = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=follow&op=unfo&ctid=" + ctid + "&formhash=" + formhash + "&androidflag=1";
		JSONObject json = jp.makeHttpRequest(FollowBoradUrl, "GET", params);
		// No response gives null. A response without data.result keeps the initial "", since the
		// JSONException is only logged.
		if (json == null) {
			Net = false;
			result = null;
		} else{
			try {
				String succeed = json.getJSONObject("data").get("result").toString();
				result = succeed;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    }
}
