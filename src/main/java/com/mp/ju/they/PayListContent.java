/*
 * Shows a paged list of reward records fetched from the server, with a summary line giving the
 * record count and total amount. The "type" extra picks the query: "1" lists rewards the user
 * received (buyer fields), and any other value adds rewardtype=2 and uses the rewarder fields.
 * Each GetPayList task first moves the shared page counter and requests one page in the
 * background. It then parses the page into row maps and, on the UI thread, either replaces the
 * adapter (reload) or appends to it (load-more). The background step writes page, formhash,
 * nextpage, statnum and statpricesum, which onPostExecute reads.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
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

public class PayListContent extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{
	private RelativeLayout pay_list_content_pro;
	private TextView pay_list_content_all;
	private DragListViewFooterGone pay_list_content_listview;
	
	private CommonUtil commonUtil = new CommonUtil(this);
	
	private JSONParser jp = new JSONParser(this);
	/**
	 * Tells GetPayList what to do: DRAG_INDEX reloads from page 1 and replaces the adapter, while
	 * DRAG_MORE fetches the next page and appends it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	
	private PayListContentAdapter payListContentAdapter;
	/**
	 * One-based page number. A load-more that fails is undone: after page 3, a failed load-more
	 * goes 3 to 4 and back to 3.
	 */
	private int page = 1;
	private String uid = "";
	private String formhash = "";
	/**
	 * Server flag read after each load: "0" means there is no further page, and any other value
	 * keeps load-more enabled.
	 */
	private String nextpage = "0";
	private String type = "1";
	private String statnum = "";
	private String statpricesum = "";
	
	private String noticeid = "";
	private String noticetype = "";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_list_content);
		initAttr();
	}
	
	private void initAttr(){
		pay_list_content_pro = (RelativeLayout) findViewById(R.id.pay_list_content_pro);
		pay_list_content_all = (TextView) findViewById(R.id.pay_list_content_all);
		pay_list_content_listview = (DragListViewFooterGone) findViewById(R.id.pay_list_content_listview);
		pay_list_content_listview.setOnRefreshListener(this);
		
		// Both values are read only when a noticeid extra exists. Otherwise they stay empty and
		// are sent as empty query values.
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		
		uid = this.getSharedPreferences("userinfo", 0).getString("uid", "");
		// The first load happens only when a type extra is supplied. Without it, nothing is
		// fetched until onResume sees a changed uid or the user pulls to refresh.
		if(getIntent().getStringExtra("type")!=null){
			type = getIntent().getStringExtra("type");
			if(commonUtil.isNetworkAvailable()){
				new GetPayList(DRAG_INDEX).execute();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = this.getSharedPreferences("userinfo", 0);
		// Reloads only when the stored uid differs from the one last used. On the first resume
		// after initAttr they already match, so no second request is sent.
		if(!uid.equals(sp.getString("uid", ""))){
			uid = sp.getString("uid", "");
			if(commonUtil.isNetworkAvailable()){
				new GetPayList(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetPayList(DRAG_INDEX).execute();
		}else{
			// Without a network the pull-to-refresh indicator must still be ended, or it would
			// stay visible.
			pay_list_content_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetPayList(DRAG_MORE).execute();
		}
	}
	
	/**
	 * Background loader for one page; the index passed in selects reload or append behaviour.
	 */
	class GetPayList extends AsyncTask<String, String, String>{
		private int index;
		/**
		 * Set to false only when the request returns null, which selects the failure branch in
		 * onPostExecute.
		 */
		boolean Net = true;
		/**
		 * Rows from this request only. Each map carries tid, subject, special, extprice, paytime,
		 * uid, userimage, username and message, which the adapter reads.
		 */
		private List<Map<String, Object>> mapList;
		
		public GetPayList(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			String url = "";
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The two URLs differ only by rewardtype=2; uid, noticeid, noticetype and page are
			// appended to both.
			if(type.equals("1")){
				url = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+uid+"&do=threadorder&view=me&from=space&androidflag=1&noticeid="+noticeid+"&noticetype="+noticetype+"&page="+page;
			}else{
				url = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+uid+"&do=threadorder&rewardtype=2&view=me&from=space&androidflag=1&noticeid="+noticeid+"&noticetype="+noticetype+"&page="+page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response is treated as a network failure; onPostExecute then only ends the
			// list's refresh or load-more.
			if(json == null){
				Net = false;
				if(index == DRAG_MORE){
					page--;
				}
			}else{
				try {
					// Each key read here must exist. A missing key throws JSONException, which is
					// caught below with Net still true, so only the rows parsed before the failure
					// are shown.
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					statnum = data.getString("statnum");
					statpricesum = data.getString("statpricesum");
					JSONArray list = data.getJSONArray("list");
					for(int i=0;i<list.length();i++){
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						
						map.put("tid", c.get("tid"));
						map.put("subject", c.get("subject"));
						map.put("special", c.get("special"));
						map.put("extprice", c.get("extprice"));
						map.put("paytime", c.get("paytime"));
						// For example, buyer "A" with extprice 5 gives "A赞赏了我 ￥5", and rewarder
						// "B" in the other mode gives "赞赏了B ￥5".
						if(type.equals("1")){
							map.put("uid", c.get("buyeruid"));
							map.put("userimage", CommonUtil.getImageUrl(c.get("buyeruid").toString(), "middle"));
							map.put("username", c.get("buyerusername"));
							map.put("message", c.get("buyerusername") + "赞赏了我 ￥" + c.get("extprice"));
						}else{
							map.put("uid", c.get("rewarduid"));
							map.put("userimage", CommonUtil.getImageUrl(c.get("rewarduid").toString(), "middle"));
							map.put("username", c.get("rewardusername"));
							map.put("message", "赞赏了" + c.get("rewardusername") + " ￥" + c.get("extprice"));
						}

						mapList.add(map);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Only a reload updates the summary line and builds a new adapter with the latest
				// formhash.
				if(index == DRAG_INDEX){
					//赞赏了我
					if(type.equals("1")){
						pay_list_content_all.setText(Html.fromHtml("获得赞赏 <font color='#ed4c2a'>"+statnum+"</font> 次，共 <font color='#ed4c2a'>"+statpricesum+"</font> 元"));
					//我赞赏的
					}else{
						pay_list_content_all.setText(Html.fromHtml("赞赏 <font color='#ed4c2a'>"+statnum+"</font> 次，共 <font color='#ed4c2a'>"+statpricesum+"</font> 元"));
					}
					PayListContent.this.getSharedPreferences("userinfo", 0);
					pay_list_content_pro.setVisibility(View.GONE);
					payListContentAdapter = new PayListContentAdapter(PayListContent.this, mapList, formhash);
					pay_list_content_listview.setAdapter(payListContentAdapter);
					pay_list_content_listview.onRefreshComplete();
					
					// A nextpage of "0" passes true, and any other value passes false.
					if(nextpage.equals("0")){
						pay_list_content_listview.onLoadMoreComplete(true);
					}else{
						pay_list_content_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appends into the adapter's public list, so a reload must have created the
					// adapter first.
					payListContentAdapter.mList.addAll(mapList);
					payListContentAdapter.notifyDataSetChanged();
					
					if(nextpage.equals("0")){
						pay_list_content_listview.onLoadMoreComplete(true);
					}else{
						pay_list_content_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// On failure this ends whichever indicator is active, then calls setNetworkMethod.
				if(index == DRAG_INDEX){
					pay_list_content_listview.onRefreshComplete();
				}else{
					pay_list_content_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}
		
	}
	
}
