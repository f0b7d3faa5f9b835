/*
 * Final registration step: shows users recommended by the server, all preselected, and lets the
 * user untick some before following the rest. GetUsers loads the list and a formhash, fills
 * mapList and the userids string, then installs the adapter and the submit listener. Taps in
 * NewAdapter toggle each row's "select" entry and add or remove that uid in userids. DoSubmit
 * posts the remaining ids and moves to IndexTab. The back arrow, the back key and a successful
 * submit all end by starting IndexTab.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRegisterFour extends Activity{
	
	private ImageView new_register_four_back;
	private TextView new_register_four_submit;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private ListView new_register_four_listview;
	private RelativeLayout new_register_four_pro;
	
	/**
	 * userids holds the selected uids as "#uid," tokens, for example "#5,#12,". The leading "#"
	 * keeps removal exact: removing "#5," cannot match inside "#15,", whereas a bare "5," would.
	 */
	private String formhash = "",userids = "";
	
	/**
	 * Holds one map per recommended user, with keys uid, username, company, position, select ("1"
	 * or "0") and userphoto. GetUsers, NewAdapter and the row click handlers all share it.
	 */
	private List<Map<String, String>> mapList = new ArrayList<Map<String,String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_four);
		
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
		// With no connection nothing loads, the progress view stays visible and the submit button
		// never gets a listener.
		if(commonUtil.isNetworkAvailable()){
			new GetUsers().execute();
		}
	}
	
	private void initAttr() {
		
		new_register_four_back = (ImageView) findViewById(R.id.new_register_four_back);
		new_register_four_submit = (TextView) findViewById(R.id.new_register_four_submit);
		new_register_four_listview = (ListView) findViewById(R.id.new_register_four_listview);
		new_register_four_pro = (RelativeLayout) findViewById(R.id.new_register_four_pro);
		
		new_register_four_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(NewRegisterFour.this, IndexTab.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super finishes this activity, and then IndexTab is started, the same target as the back
		// arrow.
		super.onBackPressed();
		
		Intent intent = new Intent(NewRegisterFour.this, IndexTab.class);
		startActivity(intent);
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	class DoSubmit extends AsyncTask<String, String, String>{
		boolean Net = true;
		
		protected String doInBackground(String... args) {
			
			// Strips the markers, so "#5,#12," becomes "5,12," with its trailing comma kept; if
			// nothing is selected, an empty string is sent.
			String ids = userids.replaceAll("#", "");
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("fuids", ids));
			
			String url = CommonUtil.SERVER_IP+"forum.php?mod=likeuserrecommend&op=add&androidflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			
			// Only a missing response counts as failure. The JSON body is not checked, so any
			// reply moves on to IndexTab.
			if(json == null){
				Net = false;
			}
			
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				Intent intent = new Intent(NewRegisterFour.this, IndexTab.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**
	 * Fetches the recommendations. Each user starts selected, so userids first lists every uid in
	 * list order.
	 */
	class GetUsers extends AsyncTask<String, String, String>{
		boolean Net = true;
		
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String url = CommonUtil.SERVER_IP+"forum.php?mod=likeuserrecommend&op=get&androidflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// This response supplies the formhash that DoSubmit posts.
					formhash = data.getString("formhash");
					JSONArray list = data.getJSONArray("list");
					for(int i = 0;i<list.length();i++){
						JSONObject reply = list.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("uid", reply.getString("uid"));
						map.put("username", reply.getString("username"));
						map.put("company", reply.getString("company"));
						map.put("position", reply.getString("position"));
						map.put("select", "1");
						map.put("userphoto", CommonUtil.getImageUrl(reply.getString("uid"), "middle"));
						
						mapList.add(map);
						
						// Kept in step with select="1" above. A JSONException partway through
						// leaves the users already read in both mapList and userids.
						userids += "#"+reply.getString("uid")+",";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				new_register_four_pro.setVisibility(View.GONE);
				
				NewAdapter newAdapter = new NewAdapter();
				new_register_four_listview.setAdapter(newAdapter);
				
				// The submit listener is attached only after a successful load, so tapping submit
				// before then does nothing.
				new_register_four_submit.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						if(commonUtil.isNetworkAvailable()){
							new DoSubmit().execute();
						}
					}
				});
				
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}

	class NewAdapter extends BaseAdapter{

		public int getCount() {
			return mapList.size();
		}

		public Object getItem(int arg0) {
			return mapList.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) { 
				holder = new ViewHolder(); 
				convertView = LayoutInflater.from(NewRegisterFour.this).inflate(R.layout.new_register_four_item, null); 
				holder.new_register_four_item_photo = (ImageView) convertView.findViewById(R.id.new_register_four_item_photo);
				holder.new_register_four_item_select = (ImageView) convertView.findViewById(R.id.new_register_four_item_select);
				holder.new_register_four_item_title = (TextView) convertView.findViewById(R.id.new_register_four_item_title);
				holder.new_register_four_item_message = (TextView) convertView.findViewById(R.id.new_register_four_item_message);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); 
			}
			
			// Reset to the placeholder first, because a recycled row still shows the previous
			// user's photo until the loader finishes.
			holder.new_register_four_item_photo.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(mapList.get(position).get("userphoto").toString(), holder.new_register_four_item_photo);
			holder.new_register_four_item_title.setText(mapList.get(position).get("username").toString());
			holder.new_register_four_item_message.setText(mapList.get(position).get("company").toString()+"·"+mapList.get(position).get("position").toString());

			// The view tag mirrors the map's select value, so the click handler can read the row's
			// state straight from the view.
			if(mapList.get(position).get("select").toString().equals("1")){
				holder.new_register_four_item_select.setImageResource(R.drawable.four_on);
				holder.new_register_four_item_select.setTag("1");
			}else{
				holder.new_register_four_item_select.setImageResource(R.drawable.four_off);
				holder.new_register_four_item_select.setTag("0");
			}
			
			final ViewHolder holder1 = holder;
			// The listener is replaced on every bind, so it always refers to this recycled row's
			// current position and holder.
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					
					if(holder1.new_register_four_item_select.getTag().toString().equals("1")){
						holder1.new_register_four_item_select.setImageResource(R.drawable.four_off);
						holder1.new_register_four_item_select.setTag("0");
						mapList.get(position).put("select", "0");
						// Removes this row's token; for example, taking "#12," out of "#5,#12,"
						// leaves "#5,".
						userids = userids.replace("#"+mapList.get(position).get("uid")+",", "");
					}else{
						holder1.new_register_four_item_select.setImageResource(R.drawable.four_on);
						holder1.new_register_four_item_select.setTag("1");
						mapList.get(position).put("select", "1");
						// Re-selecting appends at the end, so the order in userids follows tap
						// order, not list order.
						userids += "#"+mapList.get(position).get("uid")+",";
					}
				}
			});
			
			return convertView;
		}
		public final class ViewHolder {  
			ImageView new_register_four_item_photo,new_register_four_item_select;
			TextView new_register_four_item_title,new_register_four_item_message;
		}
	}
}
