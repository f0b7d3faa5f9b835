/*
 * Shows another user's profile read-only. onCreate reads the "uid" extra, binds the views and,
 * when a network is available, starts GetInfoList. Its doInBackground fills this activity's string
 * fields from the profile JSON, and its onPostExecute copies them into the views on the UI thread.
 * Those fields are the only state shared between the task, the views and the click listener. The
 * avatar tap uses avatarbig and avatarbig_width, so it only opens the image browser after a
 * successful load has stored a nonzero width.
 */
package com.mp.ju.me;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherInfo extends Activity {
	private ImageView other_info_back,other_info_photo;
	private RelativeLayout other_info_photo_layout,other_info_intro_layout,other_info_company_layout,other_info_posi_layout;
	private TextView other_info_name,other_info_intro,other_info_company,other_info_posi;
	
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);

	/**
	 * Each field holds an empty or "0" value until GetInfoList overwrites it, so views and the
	 * avatar check act as "no data" if the request fails.
	 */
	private String formhash = "";
	private String submitType = "";
	private String uid = "";
	private String username = "";
	private String avatarbig = "";
	/**
	 * Kept as a string and compared with "0", so any value other than exactly "0" enables the
	 * avatar tap.
	 */
	private String avatarbig_width = "0";
	private String bio = "";
	private String company = "";
	private String posi = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_info);
		// Slides in from the right; every exit path below applies the reverse pair.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		initAttr();

		// Without a network no request is made and the layout keeps its defaults; nothing here
		// retries later.
		if(commonUtil.isNetworkAvailable()){
			new GetInfoList().execute();
		}

	}

	private void initAttr() {
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");

		other_info_back = (ImageView) findViewById(R.id.other_info_back);
		other_info_photo = (ImageView) findViewById(R.id.other_info_photo);
		other_info_photo_layout = (RelativeLayout) findViewById(R.id.other_info_photo_layout);
		other_info_intro_layout = (RelativeLayout) findViewById(R.id.other_info_intro_layout);
		other_info_company_layout = (RelativeLayout) findViewById(R.id.other_info_company_layout);
		other_info_posi_layout = (RelativeLayout) findViewById(R.id.other_info_posi_layout);

		other_info_name = (TextView) findViewById(R.id.other_info_name);
		other_info_intro = (TextView) findViewById(R.id.other_info_intro);
		other_info_company = (TextView) findViewById(R.id.other_info_company);
		other_info_posi = (TextView) findViewById(R.id.other_info_posi);
		
		// A single listener class serves both views and dispatches on the view id.
		other_info_photo_layout.setOnClickListener(new DoClickListener());
		other_info_back.setOnClickListener(new DoClickListener());
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ZhugeSDK.getInstance().onEvent(this, "个人中心页点击系统退出个人资料页按钮");
        // Set after super.onBackPressed so the closing transition replaces the default one.
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
    }
    
    class DoClickListener implements View.OnClickListener{
		public void onClick(View v) {
        	switch(v.getId()){
        	case R.id.other_info_back:
        		ZhugeSDK.getInstance().onEvent(OtherInfo.this, "个人中心页点击退出个人资料页按钮");
        		OtherInfo.this.finish();
        		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
        		break;
        	case R.id.other_info_photo_layout:
        		// Example: a load that returned width "640" opens the browser at index 0 over a
        		// one-element array holding avatarbig; before loading, or with width "0", the tap
        		// does nothing.
        		if(!avatarbig_width.equals("0")){
        			commonUtil.imageBrower(0, new String[]{avatarbig});
        		}
                break;
            default:
                break;
        	}
        }
    }
	
	class  GetInfoList extends AsyncTask<String, String, String> {
		/**
		 * Cleared only when the parser returns null; parse errors leave it true.
		 */
		boolean Net = true;

		protected String doInBackground(String... args) {
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // The request carries no body parameters; the uid travels in the query string of a
	        // GET.
	        String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid="+uid+"&from=space&androidflag=1";
	        JSONObject json = jp.makeHttpRequest(url, "GET", params);
	        
	        if (json == null) {
	        	Net = false;
	        } else {
                 try {
                	 // Reads happen in order, so a JSONException at any getter keeps the values
                	 // already assigned, leaves the later fields at their defaults and still lets
                	 // onPostExecute render them.
                	 JSONObject data = json.getJSONObject("data");
                	 formhash = data.getString("formhash");
                	 username = data.getString("username");
                	 avatarbig = data.getString("avatarbig");
                	 avatarbig_width = data.getString("avatarbig_width");
                	 JSONObject profile = data.getJSONObject("profile");
                	 JSONObject company_object = profile.getJSONObject("company");
                	 company = company_object.getString("value");
                	 JSONObject position = profile.getJSONObject("position");
                	 posi = position.getString("value");
                	 JSONObject bio_object = profile.getJSONObject("bio");
                	 bio = bio_object.getString("value");
	           	  } catch (JSONException e) {
			  		 e.printStackTrace();
				  }
	        }
            // The result is not used; onPostExecute reads the fields directly.
            return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Shows the placeholder first; the photo is then loaded from the "middle" size URL
				// built from uid, not from avatarbig.
				other_info_photo.setImageResource(R.drawable.noavatar_small);
				ImageLoader.getInstance(OtherInfo.this).addTask(CommonUtil.getImageUrl(uid,"middle"), other_info_photo);
				other_info_name.setText(username);
				
				// "0" and "" both count as missing and hide the whole row, e.g. bio "0" removes
				// the intro layout. The same rule applies to company and position.
				if(bio.equals("0")||bio.equals("")){
					other_info_intro_layout.setVisibility(View.GONE);
				}else{
					other_info_intro.setText(bio);
				}   
				
				if(company.equals("0")||company.equals("")){
					other_info_company_layout.setVisibility(View.GONE);
				}else{
					other_info_company.setText(company);
				}  
				
				if(posi.equals("0")||posi.equals("")){
					other_info_posi_layout.setVisibility(View.GONE);
				}else{
					other_info_posi.setText(posi);
				}  
			}else{
				// Runs only when no JSON came back at all.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
