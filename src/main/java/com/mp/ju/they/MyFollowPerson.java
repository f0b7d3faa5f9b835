/*
 * Shows a paged list of people for a user id. A type of "1" requests the server's "liking" view,
 * and any other type requests the "liker" view. Each page is fetched by the inner GetPerson task,
 * which turns the JSON list into maps for MyFollowPersonAdapter. The first load builds a new
 * adapter, and later loads append to that adapter's list, so load-more relies on a first load
 * having succeeded. The fields page, formhash and nextpage are shared: the background task writes
 * them and onPostExecute reads them.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewNoRefresh;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowPerson extends Activity implements DragListViewNoRefresh.OnRefreshLoadingMoreListener {
	
	private ImageView my_follow_person_back;
	private RelativeLayout my_follow_person_pro;
	private DragListViewNoRefresh my_follow_person_listview;
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * DRAG_INDEX resets to page 1 and replaces the adapter, while DRAG_MORE advances the page and
	 * appends to the existing adapter.
	 */
	private int DRAG_INDEX = 1,DRAG_MORE = 2;
	
	/**
	 * Each successful response overwrites both values, and a nextpage of "0" is treated as the
	 * last page.
	 */
	private String formhash = "",nextpage = "";
	private int page = 1;
	
	private String uid = "";
	
	private MyFollowPersonAdapter myFollowPersonAdapter;
    private String type = "1";
    private TextView my_follow_person_title;
    private String me = "";

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_follow_person);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		this.initAttr();
	}
	
	private void initAttr(){
        // The caller must supply the "type" extra, because it is compared with equals() below
        // without a null check.
        this.type = this.getIntent().getStringExtra("type");
        if(this.getIntent().getStringExtra("me") != null){
            this.me = this.getIntent().getStringExtra("me");
        }

		this.my_follow_person_back = (ImageView)this.findViewById(R.id.my_follow_person_back);
        this.my_follow_person_pro = (RelativeLayout)this.findViewById(R.id.my_follow_person_pro);
		this.my_follow_person_listview = (DragListViewNoRefresh)this.findViewById(R.id.my_follow_person_listview);
		this.my_follow_person_listview.setOnRefreshListener(this);
        this.my_follow_person_title = (TextView)this.findViewById(R.id.my_follow_person_title);

        if(this.type.equals("1")){
            this.my_follow_person_title.setText("关注");
        }else{
            this.my_follow_person_title.setText("粉丝");
        }

		this.my_follow_person_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Whether "me" is empty picks one of two sets of analytics event names, and type
                // then picks the follow or fan variant.
                if(me.equals("")){
                    if(type.equals("1")){
                        ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "个人中心页点击退出关注的人按钮");
                    }else{
                        ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "个人中心页点击退出粉丝按钮");
                    }
                }else{
                    if(type.equals("1")){
                        ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "我的页点击退出关注的人按钮");
                    }else{
                        ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "我的页点击退出粉丝按钮");
                    }
                }
				MyFollowPerson.this.finish();
				MyFollowPerson.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// Without a "uid" extra, the list shows the logged-in user from the "userinfo"
		// preferences, which gives "" when nobody is stored.
		if(this.getIntent().getStringExtra("uid")==null){
			this.uid = this.getSharedPreferences("userinfo", 0).getString("uid", "");
		}else{
			this.uid = this.getIntent().getStringExtra("uid");
		}
		
		// With no network, no request is made and the progress layout stays visible.
		if(this.commonUtil.isNetworkAvailable()){
			new GetPerson(DRAG_INDEX).execute();
		}
	}
	
	public void onBackPressed() {
		// The analytics event is still logged after super.onBackPressed() has requested the
		// finish.
		super.onBackPressed();

        if(me.equals("")){
            if(type.equals("1")){
                ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "个人中心页点击系统退出关注的人按钮");
            }else{
                ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "个人中心页点击系统退出粉丝按钮");
            }
        }else{
            if(type.equals("1")){
                ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "我的页点击系统退出关注的人按钮");
            }else{
                ZhugeSDK.getInstance().onEvent(MyFollowPerson.this, "我的页点击系统退出粉丝按钮");
            }
        }

		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	protected void onResume() {
		super.onResume();
		// This applies only when showing the stored user: if the stored uid changed since the last
		// load, the list reloads from page 1. For example, a uid of "" at creation followed by a
		// login that stores "42" triggers a reload here. Right after onCreate the values match, so
		// no second request is made.
		if(this.getIntent().getStringExtra("uid")==null){
			SharedPreferences sp = this.getSharedPreferences("userinfo", 0);
			if(!this.uid.equals(sp.getString("uid", ""))){
				this.uid = sp.getString("uid", "");
				if(this.commonUtil.isNetworkAvailable()){
					new GetPerson(DRAG_INDEX).execute();
				}
			}
		}
		MobclickAgent.onResume(this);
        ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class GetPerson extends AsyncTask<String, String, String>{

		/**
		 * Set to false only when the HTTP request returns null; a JSON parse error still counts as
		 * a success.
		 */
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;

		public GetPerson(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			// Example: at page 3, a DRAG_MORE request asks for page 4, and if that request returns
			// null the page is stepped back to 3 so a retry asks for page 4 again.
			if(this.index==DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}

            // A fresh list is made on every run, so a failed or unparsable response yields an
            // empty list rather than stale rows.
            mapList = new ArrayList<Map<String,Object>>();


			List<NameValuePair> value = new ArrayList<NameValuePair>();
            String url;

            if(type.equals("1")){
                url = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+uid+"&do=likeuser&viewtype=liking&androidflag=1&page="+page;
            }else{
                url = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+uid+"&do=likeuser&viewtype=liker&androidflag=1&page="+page;
            }

			JSONObject json = jp.makeHttpRequest(url, "GET", value);
			if(json==null){
				Net = false;
				if(this.index==DRAG_MORE){
					page--;
				}
			}else{
				// If a JSONException is thrown midway, the maps added before it are kept, and
				// formhash and nextpage may already be updated.
				try {
					JSONObject datajson = json.getJSONObject("data");
					formhash = datajson.get("formhash").toString();
					nextpage = datajson.get("nextpage").toString();
					
					JSONArray jsonarray = datajson.getJSONArray("list");
					for(int i=0;i<jsonarray.length();i++){
						JSONObject j = jsonarray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("uid", j.get("uid"));
						map.put("username", j.get("username"));
						map.put("company", j.get("company"));
						map.put("position", j.get("position"));
						map.put("bio", j.get("bio"));
						map.put("isfollow", j.get("isfollow"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The result is unused; the output reaches onPostExecute through the fields mapList,
			// formhash and nextpage.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// The first page hides the progress layout and builds a new adapter that carries
				// the latest formhash for follow actions.
				if(this.index==DRAG_INDEX){
					my_follow_person_pro.setVisibility(View.GONE);
					myFollowPersonAdapter = new MyFollowPersonAdapter(MyFollowPerson.this, 
										mapList, formhash);
					my_follow_person_listview.setAdapter(myFollowPersonAdapter);
					my_follow_person_listview.onRefreshComplete();
					// Passes true to onLoadMoreComplete when the server reports nextpage "0", and
					// false otherwise.
					if(nextpage.equals("0")){
						my_follow_person_listview.onLoadMoreComplete(true);
					}else{
						my_follow_person_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appends directly into the adapter's public list, which requires an adapter
					// created by an earlier DRAG_INDEX load.
					myFollowPersonAdapter.mList.addAll(mapList);
					myFollowPersonAdapter.notifyDataSetChanged();
					if(nextpage.equals("0")){
						my_follow_person_listview.onLoadMoreComplete(true);
					}else{
						my_follow_person_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// A null response in either mode goes to the network-settings handling instead of
				// touching the list.
				commonUtil.setNetworkMethod();
			}
		}
	
	}

	/**
	 * Called by the list when it wants another page; it does nothing when the network is
	 * unavailable.
	 */
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetPerson(DRAG_MORE).execute();
		}
	}
}
