/*
 * Shows one investment institution's forum thread: a header with the institution's details, like
 * toggle, share and website link, a paged list of replies with their comments, and a list of
 * investment events. onCreate binds the views, then starts two AsyncTasks on the activity's
 * fields. GetTouZiDetailData fills shared String fields in the background, and its onPostExecute
 * calls initData to bind them to the header. It then sets or replaces the adapter on a page-1
 * load, or appends on a later page. GetJingLi fills jlList and builds the event rows. DragListView
 * drives reloads through onRefresh and onLoadMore, and onResume reloads when the static flag is
 * set.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.one.DetailLeftAdapter;
import com.mp.ju.one.DetailLeftCommentActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TouZiDetail extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	/**
	 * Public and static, so any class can set it; onResume clears it and reloads page 1 when it is
	 * true.
	 */
	public static boolean refereState=false;
	private DragListView touzi_detail_listview;
	private JSONParser jp=new JSONParser(this);
	private CommonUtil commonUtil=new CommonUtil(this);
	private DetailLeftAdapter detailLeftAdapter;
	/**
	 * page is the last page requested. DRAG_INDEX reloads from page 1 and DRAG_MORE asks for the
	 * next page. nextpage comes from the server; 0 means no further page.
	 */
	private int page=1,nextpage=0,DRAG_INDEX=1,DRAG_MORE=2;
	/**
	 * Written by GetTouZiDetailData on its background thread and read on the UI thread by initData
	 * and the click listeners; each stays "" until the first successful load, except tid, which
	 * comes from the launching Intent.
	 */
	private String tid="",pid="",fid="",uid="",formhash="",subject="",message="",image="";
	/**
	 * isliked is "1" when the current user has liked the thread; liketimes is the like count as
	 * text, and initData turns "" or "null" into "0".
	 */
	private String investmentwebsite="",investmentstage="",investmentfield="",isliked="",liketimes="";
	private ImageView touzi_detail_back,touzi_detail_share,touzi_detail_like_image,
	touzi_detail_image;
	private TextView touzi_detail_title,touzi_detail_message,touzi_detail_intro,
	touzi_detail_jieduan,touzi_detail_lingyu,touzi_item_link,touzi_detail_anli_more,
	touzi_detail_like_count,touzi_detail_header_comment_text;
	private LinearLayout touzi_detail_likeusers_layout,touzi_detail_jingli_layout,
	touzi_detail_jingli_list;
	private RelativeLayout touzi_detail_pro,touzi_detail_comment_layout,
	touzi_detail_like_layout;
	/**
	 * Filled by GetJingLi in the background and turned into header rows in its onPostExecute.
	 */
	private List<Map<String,String>> jlList = new ArrayList<Map<String,String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touzi_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// With no network neither task starts, so the header stays empty until a pull-to-refresh
		// succeeds.
		if(commonUtil.isNetworkAvailable()){
			GetTouZiDetailData getTouZiDetailData=new GetTouZiDetailData(DRAG_INDEX);
			getTouZiDetailData.execute();
			GetJingLi getJingli=new GetJingLi();
			getJingli.execute();
		}
	}
	private void initAttr() {
		tid=getIntent().getStringExtra("tid");
		// An empty uid means no logged-in user; the like handler in initData uses this to send the
		// user to LoginActivity instead.
		uid=this.getSharedPreferences("userinfo", 0).getString("uid", "");
		touzi_detail_back=(ImageView)findViewById(R.id.touzi_detail_back);
		touzi_detail_pro=(RelativeLayout)findViewById(R.id.touzi_detail_pro);
		touzi_detail_share=(ImageView)findViewById(R.id.touzi_detail_share);
		touzi_detail_listview=(DragListView)findViewById(R.id.touzi_detail_listview);
		touzi_detail_listview.setOnRefreshListener(this);
		touzi_detail_comment_layout=(RelativeLayout)findViewById(R.id.touzi_detail_comment_layout);
		touzi_detail_like_layout=(RelativeLayout)findViewById(R.id.touzi_detail_like_layout);
		touzi_detail_like_image=(ImageView)findViewById(R.id.touzi_detail_like_image);
		touzi_detail_like_count=(TextView)findViewById(R.id.touzi_detail_like_count);
		// Must come after touzi_detail_listview is looked up, because initHeader adds the header
		// view to it.
		initHeader();
		touzi_detail_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);		
			}
		});
	}
	private void initHeader() {
		// Inflated with no parent and added as a list header, so the institution details scroll
		// with the replies; this runs before any adapter is set in onPostExecute.
		View header=LayoutInflater.from(this).inflate(R.layout.touzi_detail_header, null);
		touzi_detail_image=(ImageView)header.findViewById(R.id.touzi_detail_image);
		touzi_detail_title=(TextView)header.findViewById(R.id.touzi_detail_title);
		touzi_detail_message=(TextView)header.findViewById(R.id.touzi_detail_message);
		touzi_item_link=(TextView)header.findViewById(R.id.touzi_item_link);
		touzi_detail_intro=(TextView)header.findViewById(R.id.touzi_detail_intro);
		touzi_detail_jieduan=(TextView)header.findViewById(R.id.touzi_detail_jieduan);
		touzi_detail_lingyu=(TextView)header.findViewById(R.id.touzi_detail_lingyu);
		touzi_detail_anli_more=(TextView)header.findViewById(R.id.touzi_detail_anli_more);
		touzi_detail_likeusers_layout=(LinearLayout)header.findViewById(R.id.touzi_detail_likeusers_layout);
		touzi_detail_jingli_layout=(LinearLayout)header.findViewById(R.id.touzi_detail_jingli_layout);
		touzi_detail_jingli_list=(LinearLayout)header.findViewById(R.id.touzi_detail_jingli_list);
		touzi_detail_header_comment_text=(TextView)header.findViewById(R.id.touzi_detail_header_comment_text);
		touzi_detail_listview.addHeaderView(header);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the reload so that a later resume does not reload again
		// unless the flag is set anew.
		if(refereState==true){
        	refereState=false;
        	if(commonUtil.isNetworkAvailable()){
    			GetTouZiDetailData getTouZiDetailData=new GetTouZiDetailData(DRAG_INDEX);
    			getTouZiDetailData.execute();
    		}
        }
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the exit animation matches the one used by the back button in
		// initAttr.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	/**
	 * Runs after every successful page-1 load, so listeners are attached again and the like state
	 * is reset from the latest server values each time.
	 */
	private void initData() {
		touzi_detail_comment_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TouZiDetail.this,DetailLeftCommentActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("hid_fid", fid);
				intent.putExtra("hid_tid", tid);
				intent.putExtra("hid_pid", pid);
				intent.putExtra("from","touzi");
				startActivity(intent);
			}
		});
		if(isliked.equals("1")){
			touzi_detail_like_image.setImageResource(R.drawable.isliked2);
			// The tag holds the current like state so the click handler can flip it without
			// re-reading isliked.
			touzi_detail_like_image.setTag("1");
		}else{
			touzi_detail_like_image.setImageResource(R.drawable.islike2);
			touzi_detail_like_image.setTag("0");
		}
		// Normalising to "0" keeps the Integer.parseInt calls in the click handler from failing on
		// "" or "null"; for example "null" shows 0 and one tap shows 1.
		if(liketimes.equals("")||liketimes.equals("null")){
			liketimes="0";
		}
		touzi_detail_like_count.setText(liketimes);
		touzi_detail_like_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(uid.equals("")){
					startActivity(new Intent(TouZiDetail.this,LoginActivity.class));
				}else{
					if(commonUtil.isNetworkAvailable()){
						// The UI is updated at once and the request is then sent with the state
						// from before the tap: "1" if it was liked, "0" if not. For example, liked
						// with 5 likes becomes unliked with 4, and DoLikeByNote receives "1".
						if(touzi_detail_like_image.getTag().toString().equals("1")){
							touzi_detail_like_image.setTag("0");
							touzi_detail_like_image.setImageResource(R.drawable.islike2);
							int count=Integer.parseInt(touzi_detail_like_count.getText().toString())-1;
							touzi_detail_like_count.setText(count+"");
							DoLikeByNote doLike=new DoLikeByNote(TouZiDetail.this,"1",tid,formhash);
							doLike.execute();
						}else{
							touzi_detail_like_image.setTag("1");
							touzi_detail_like_image.setImageResource(R.drawable.isliked2);
							int count=Integer.parseInt(touzi_detail_like_count.getText().toString())+1;
							touzi_detail_like_count.setText(count+"");
							DoLikeByNote doLike=new DoLikeByNote(TouZiDetail.this,"0",tid,formhash);
							doLike.execute();
						}
					}
				}
			}
		});
		// The placeholder is set first because ImageLoader loads the image asynchronously, so the
		// old picture is not left showing while the new one loads.
		touzi_detail_image.setImageResource(R.drawable.empty_photo);
		ImageLoader imageLoader=ImageLoader.getInstance();
		imageLoader.displayImage(image, touzi_detail_image);
		touzi_detail_title.setText(Html.fromHtml(subject));
		touzi_detail_message.setText(Html.fromHtml(investmentstage));
		// The website is wrapped in a font tag so that only the address is coloured, after a fixed
		// label.
		touzi_item_link.setText(Html.fromHtml("官网     <font color='#ed4c2a'>"+investmentwebsite+"</font>"));
		touzi_detail_intro.setText(Html.fromHtml(message));
		touzi_detail_jieduan.setText(Html.fromHtml(investmentstage));
		touzi_detail_lingyu.setText(Html.fromHtml(investmentfield));
		touzi_item_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(TouZiDetail.this,ShowLink.class);
				intent.putExtra("title", subject+"官网");
				intent.putExtra("url", investmentwebsite);
				startActivity(intent);
			}
		});
		touzi_detail_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share link points at the same thread page that the detail request uses,
				// without the android and page parameters.
				String detail_url=CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid;
				new SharePopup(TouZiDetail.this,subject,message,image,detail_url,new View(TouZiDetail.this));
			}
		});
	}
	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			GetTouZiDetailData getTouZiDetailData=new GetTouZiDetailData(DRAG_INDEX);
			getTouZiDetailData.execute();
		}else{
			// Without network no task runs, so the pull indicator has to be stopped here.
			touzi_detail_listview.onRefreshComplete();
		}
	}
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			GetTouZiDetailData getTouZiDetailData=new GetTouZiDetailData(DRAG_MORE);
			getTouZiDetailData.execute();
		}
	}
	/**
	 * index picks the mode: DRAG_INDEX reloads page 1 and replaces the list, and DRAG_MORE fetches
	 * the next page and appends it. Net becomes false only when the request returns null.
	 */
	class GetTouZiDetailData extends AsyncTask<String, String, String>{
		boolean Net=true;
		int index=0;
		private List<Map<String,Object>> mapList;
		public GetTouZiDetailData(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... params) {
			// For example, after page 1 a load-more sets page to 2; if that request returns null,
			// page drops back to 1, so the next attempt asks for page 2 again.
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page=page+1;
			}
			mapList=new ArrayList<Map<String,Object>>();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String GetDataUrl=CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&androidflag=1&page="+page;
			JSONObject json=jp.makeHttpRequest(GetDataUrl, "GET", nameValuePairs);
			if(json==null){
				Net=false;
				if(index==DRAG_MORE){
					page=page-1;
				}
			}else{
				try {
					// A JSONException part way through leaves some fields and mapList partly
					// filled while Net stays true, so onPostExecute still shows whatever was
					// parsed.
					JSONObject data=json.getJSONObject("data");
					formhash=data.get("formhash").toString();
					nextpage=data.getInt("nextpage");
					subject=data.getString("subject");
					isliked=data.getString("isliked");
					liketimes=data.getString("liketimes");
					JSONObject investinstitutiondata=data.getJSONObject("investinstitutiondata");
					// The server sends a relative image path, which is prefixed with SERVER_IP
					// here.
					image=CommonUtil.SERVER_IP+investinstitutiondata.getString("image");
					investmentwebsite=investinstitutiondata.getString("investmentwebsite");
					investmentstage=investinstitutiondata.getString("investmentstage");
					investmentfield=investinstitutiondata.getString("investmentfield");
					JSONArray details=data.getJSONArray("details");
					// message, pid and fid come from the first entry of page 1, the main post.
					if(page==1){
						// An empty details array makes getJSONObject(0) throw, and the catch below
						// handles it.
						message=details.getJSONObject(0).getString("message");
						pid=details.getJSONObject(0).getString("pid");
						fid=details.getJSONObject(0).getString("fid");
					}
					for (int i = 0; i < details.length(); i++) {
						JSONObject c=details.getJSONObject(i);
						Map<String,Object>map=new HashMap<String,Object>();
						map.put("message", c.get("message"));
						map.put("author", c.get("author"));
						map.put("dateline", c.get("dateline"));
						map.put("authorid", c.get("authorid"));
						// The avatar URL is derived from the author id at the "middle" size.
						String ImageUrl=CommonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("imageurl", ImageUrl);
						map.put("pid", c.get("pid"));
						map.put("tid", c.get("tid"));
						map.put("fid", c.get("fid"));
						List<Map<String,Object>> comList=new ArrayList<Map<String,Object>>();
						// commentcount is compared as text; when it is "0", commentlist is not
						// read and an empty list is stored, so every row map has a commentlist
						// entry.
						if(!c.get("commentcount").toString().equals("0")){
							JSONArray commentlist=c.getJSONArray("commentlist");
							for (int j = 0; j < commentlist.length(); j++) {
								JSONObject d=commentlist.getJSONObject(j);
								Map<String,Object> commentMap=new HashMap<String,Object>();
								commentMap.put("id", d.get("id"));
								commentMap.put("tid", d.get("tid"));
								commentMap.put("pid", d.get("pid"));
								commentMap.put("author", d.get("author"));
								commentMap.put("authorid", d.get("authorid"));
								commentMap.put("dateline", d.get("dateline"));
								commentMap.put("comment", d.get("comment"));
								commentMap.put("ruid", d.get("ruid"));
								commentMap.put("rusername", d.get("rusername"));
								comList.add(commentMap);
							}
							map.put("commentlist", comList);
							map.put("commentcount", c.get("commentcount"));
						}else{
							map.put("commentlist", comList);
							map.put("commentcount", "0");
						}
						// the first post of the first page is shown in the header
						if(!(page==1&&i==0)){
							mapList.add(map);
						}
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
				touzi_detail_pro.setVisibility(View.GONE);
				if(index==DRAG_INDEX){
					// The reply heading is hidden when page 1 has no replies beyond the main post.
					if(mapList.size()==0){
						touzi_detail_header_comment_text.setVisibility(View.GONE);
					}else{
						touzi_detail_header_comment_text.setVisibility(View.VISIBLE);
					}
					// initData is called here, on the UI thread, so the header shows the fields
					// the background step just set.
					initData();
					if(detailLeftAdapter!=null){
						detailLeftAdapter.mList=mapList;
						detailLeftAdapter.notifyDataSetChanged();
					}else{
						// formhash is handed to the adapter only when it is created; later
						// refreshes reuse this adapter and swap only its list.
						detailLeftAdapter=new DetailLeftAdapter(TouZiDetail.this,mapList,TouZiDetail.this,formhash);
						touzi_detail_listview.setAdapter(detailLeftAdapter);
					}
					touzi_detail_listview.onRefreshComplete();
					// Passing true tells DragListView that there are no more pages; nextpage 0
					// from the server means the last page.
					if(nextpage==0){
						touzi_detail_listview.onLoadMoreComplete(true);
					}else{
						touzi_detail_listview.onLoadMoreComplete(false);
					}
				}else{
					// Page 2 and later pages are appended to the adapter's current list.
					detailLeftAdapter.mList.addAll(mapList);
					detailLeftAdapter.notifyDataSetChanged();
					if(nextpage==0){
						touzi_detail_listview.onLoadMoreComplete(true);
					}else{
						touzi_detail_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// On failure only the indicator for the running mode is stopped; page was already
				// rolled back in doInBackground for DRAG_MORE.
				if(index==DRAG_INDEX){
					touzi_detail_listview.onRefreshComplete();
				}else{
					touzi_detail_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	/**
	 * Fetches the investment events tied to this thread and shows them as rows in the header.
	 */
	class GetJingLi extends AsyncTask<String, String, String>{
		boolean Net=true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"forum.php?mod=investevent&op=listfrom&tid="+tid+"&androidflag=1";
			JSONObject json=jp.makeHttpRequest(url, "GET", nameValuePairs);
			if(json==null){
				Net=false;
			}else{
				try {
					// Each entry becomes a string map; a JSONException stops the loop and keeps
					// the entries already added.
					JSONArray list=json.getJSONObject("data").getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj=list.getJSONObject(i);
						Map<String,String>map=new HashMap<String,String>();
						map.put("companytid", obj.getString("companytid"));
						map.put("companysubject", obj.getString("companysubject"));
						map.put("investdateline", obj.getString("investdateline"));
						map.put("investmoney", obj.getString("investmoney"));
						map.put("investcurrency", obj.getString("investcurrency"));
						map.put("investround", obj.getString("investround"));
						jlList.add(map);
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
				// The whole events section is hidden when the server returns no entries.
				if(jlList.size()==0){
					touzi_detail_jingli_layout.setVisibility(View.GONE);
				}else{
					touzi_detail_jingli_layout.setVisibility(View.VISIBLE);
					touzi_detail_anli_more.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent=new Intent(TouZiDetail.this,JingLi.class);
							intent.putExtra("tid", tid);
							startActivity(intent);
						}
					});
					// Old rows are removed before new ones are inflated, so only the current
					// jlList contents are shown.
					touzi_detail_jingli_list.removeAllViews();
					for (int i = 0; i < jlList.size(); i++) {
						// Copied into a final variable so the click listener can read the row's
						// entry from jlList.
						final int position=i;
						View jlLayout=LayoutInflater.from(TouZiDetail.this).inflate(R.layout.touzi_detail_jingli_item, null);
						TextView touzi_detail_jingli_item_name=(TextView)jlLayout.findViewById(R.id.touzi_detail_jingli_item_name);
						TextView touzi_detail_jingli_item_time=(TextView)jlLayout.findViewById(R.id.touzi_detail_jingli_item_time);
						TextView touzi_detail_jingli_item_message=(TextView)jlLayout.findViewById(R.id.touzi_detail_jingli_item_message);
						touzi_detail_jingli_item_name.setText(jlList.get(i).get("companysubject"));
						touzi_detail_jingli_item_time.setText(jlList.get(i).get("investdateline"));
						// The row text joins amount, currency and round after a fixed label, for
						// example label, 100, currency, round.
						String message="获得了 "+" "+jlList.get(i).get("investmoney")+"  "+
						jlList.get(i).get("investcurrency")+"  "+
						jlList.get(i).get("investround");
						touzi_detail_jingli_item_message.setText(message);
						jlLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent=new Intent(TouZiDetail.this,CompanyDetail.class);
								intent.putExtra("tid", jlList.get(position).get("companytid").toString());
								startActivity(intent);
							}
						});
						touzi_detail_jingli_list.addView(jlLayout);
					}
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
}
