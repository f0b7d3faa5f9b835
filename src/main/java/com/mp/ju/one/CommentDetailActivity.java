/*
 * Shows one reply floor of a thread and the comments on it in a pull-to-refresh list. A header
 * view holds the floor author's photo, name, time and message, and the rows below list the
 * comments. onResume and onRefresh start GetData with DRAG_INDEX, which resets page to 1 and
 * replaces the adapter's list. onLoadMore starts it with DRAG_MORE, which advances page and
 * appends to the list. GetData writes the activity's fields (formhash, author, message, nextpage)
 * on the worker thread and reads them back in onPostExecute. The static position is also read by
 * CommentDetailAdapter when it builds a reply intent.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.DragListViewFooterGone.OnRefreshLoadingMoreListener;
import com.mp.ju.utils.JSONParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends Activity implements OnRefreshLoadingMoreListener{
	private DragListViewFooterGone comment_detail_listview;
	private CommentDetailAdapter adapter;
	private ImageView comment_detail_back;
	private TextView comment_detail_title,comment_detail_return;
	private CircularImage comment_detail_header_photo;
	private TextView comment_detail_header_name,comment_detail_header_time,comment_detail_header_talk;
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	/**
	 * DRAG_INDEX and DRAG_MORE tell GetData whether a run is a full reload or an appended page;
	 * only the fact that they differ is used.
	 */
	private int DRAG_INDEX = 1;  
	private int DRAG_MORE = 2; 
	private int page=1;
	/**
	 * Taken from each reply; 0 tells the list footer that no further page exists.
	 */
	private int nextpage=1;
	private String formhash="",tid="",pid="",uid="",username="";
	private String fid,author,authorid,authorPhoto,dateline,message;
	/**
	 * Static so CommentDetailAdapter can read the floor number without a reference to this
	 * activity; each new instance overwrites it from its intent.
	 */
	public static String position="";
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}

	/**
	 * Reads uid and username from the "userinfo" preferences and tid, pid and position from the
	 * intent. The header is added here, before GetData ever sets an adapter.
	 */
	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		uid=sp.getString("uid","");
		username=sp.getString("username","");
		tid=getIntent().getStringExtra("tid");
		pid=getIntent().getStringExtra("pid");
		position=getIntent().getStringExtra("position");
		comment_detail_listview=(DragListViewFooterGone) findViewById(R.id.comment_detail_listview);
		comment_detail_listview.setOnRefreshListener(this);
		initHeader();
		comment_detail_back=(ImageView) findViewById(R.id.comment_detail_back);
		comment_detail_title=(TextView) findViewById(R.id.comment_detail_title);
		comment_detail_return=(TextView) findViewById(R.id.comment_detail_return);
		// With position "3" the title reads 第3楼 (floor 3).
		comment_detail_title.setText("第"+position+"楼");
		comment_detail_back.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
				// The reverse slide is set after finish so closing mirrors the opening animation
				// in onCreate; onBackPressed does the same.
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	private void initHeader() {
		LayoutInflater inflater=LayoutInflater.from(this);
		View headerView = inflater.inflate(R.layout.comment_detail_header, null);
		comment_detail_header_photo=(CircularImage) headerView.findViewById(R.id.comment_detail_header_photo);
		comment_detail_header_name=(TextView) headerView.findViewById(R.id.comment_detail_header_name);
		comment_detail_header_time=(TextView) headerView.findViewById(R.id.comment_detail_header_time);
		comment_detail_header_talk=(TextView) headerView.findViewById(R.id.comment_detail_header_talk);
		comment_detail_listview.addHeaderView(headerView);
	}

	/**
	 * Page one is fetched every time the activity comes to the front, including when the reply or
	 * delete screens started from here close, so the list is rebuilt with current data.
	 */
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		if(!uid.equals(sp.getString("uid", ""))){
    		uid=sp.getString("uid", "");
    	}
		// Without a network nothing is fetched and the list keeps whatever it showed.
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
	  	}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetData(DRAG_INDEX).execute();
	  	}else{
			// No task is started here, so the refresh indicator must be closed at once or it would
			// stay open.
			comment_detail_listview.onRefreshComplete();
		}
	}

	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
	  		new GetData(DRAG_MORE).execute();
	  	}
	}
	
	/**
	 * The String parameters and result are unused. The outcome is carried in Net and mapList, plus
	 * the activity fields set in doInBackground.
	 */
	class GetData extends AsyncTask<String, String, String>{
		/**
		 * Starts true and is cleared only on a null response or a JSONException.
		 */
		boolean Net=true;
		private int index;
		private List<Map<String, Object>> mapList;
		public GetData(int index){
            this.index = index;
        }
		@Override
		protected String doInBackground(String... params) {
			// page is changed on the worker thread before the request; a load-more that fails steps
			// it back in onPostExecute, so the next load-more asks for that page again.
			if(index == DRAG_INDEX){
				page=1;
			}else {
				page=page+1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			// page goes into the query: after two load-mores following a reload, page is 3 and the
			// URL ends with "&page=3".
			String GetDataUrl = CommonUtil.SERVER_IP+"forum.php?mod=misc&action=commentlist&tid="+tid+"&pid="+pid+"&androidflag=1&page="+page;
			JSONObject json=jp.makeHttpRequest(GetDataUrl, "GET", params2);
			// A null response marks a network failure. A JSONException also clears Net, so a
			// partly read reply is not shown.
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject vJson = json.getJSONObject("data");
					formhash=vJson.getString("formhash");
					nextpage = vJson.getInt("nextpage");
					fid=vJson.getString("fid");
					author=vJson.getString("author");
					authorid=vJson.getString("authorid");
					// The avatar URL is built from the author id at "middle" size, the same way as
					// for each comment row.
					authorPhoto=CommonUtil.getImageUrl(vJson.get("authorid").toString(),"middle");
					dateline=vJson.getString("dateline");
					message=vJson.getString("message");
					JSONArray display = vJson.getJSONArray("list");
					for (int i = 0; i < display.length(); i++) {
						JSONObject c = display.getJSONObject(i);
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("id", c.get("id"));
						map.put("tid", c.get("tid"));
						map.put("pid", c.get("pid"));
						map.put("author", c.get("author"));
						map.put("authorid", c.get("authorid"));
						map.put("dateline", c.get("dateline"));
						map.put("comment", c.get("comment"));
						map.put("ruid", c.get("ruid"));
						map.put("rusername", c.get("rusername"));
						map.put("authorImage",CommonUtil.getImageUrl(c.get("authorid").toString(),"middle"));
						mapList.add(map);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
					Net=false;
				}
			}
			return null;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(Net){
				if(index == DRAG_INDEX){
					// The URL is stored as the tag before loading, and the callback sets the
					// bitmap only if the tag still matches. A slower load started by an earlier
					// refresh for another URL therefore cannot overwrite the photo.
					comment_detail_header_photo.setTag(authorPhoto);
			  		ImageLoader.getInstance().loadImage(authorPhoto,new SimpleImageLoadingListener(){
						@Override
	            		public void onLoadingComplete(String imageUri, View imageview, Bitmap bitmap) {
	            			super.onLoadingComplete(imageUri, imageview, bitmap);
	            			if(imageUri.equals(comment_detail_header_photo.getTag())){
	            				comment_detail_header_photo.setImageBitmap(bitmap);
	            			}
	            		}
			  		});
			  		comment_detail_header_name.setText(author);
			  		// dateline is in seconds; appending "000" to the string gives milliseconds,
			  		// e.g. "1400000000" becomes "1400000000000". The result is formatted as month,
			  		// day, hours and minutes in the device time zone.
			  		String beginDate=dateline+"000";
			        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
			        String sd = sdf.format(new Date(Long.parseLong(beginDate)));     
			        comment_detail_header_time.setText(Html.fromHtml(sd));
			        comment_detail_header_talk.setText(Html.fromHtml(message));
			        // Rebound on each full reload. uid and username are read at click time, so a
			        // login made after loading counts. If not logged in, LoginActivity opens. If
			        // the username equals the floor author, a toast shows 不能回复自己 ("cannot reply to
			        // yourself"). Otherwise the reply screen opens for this floor without ruid or
			        // rusername.
			        comment_detail_return.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							uid=getSharedPreferences("userinfo",Context.MODE_PRIVATE).getString("uid","");
							String username=getSharedPreferences("userinfo",Context.MODE_PRIVATE).getString("username","");
							if(uid.equals("")){
								startActivity(new Intent(CommentDetailActivity.this,LoginActivity.class));
							}else{
								if(username.equals(author)){
									Toast.makeText(CommentDetailActivity.this, "不能回复自己", Toast.LENGTH_SHORT).show();
								}else{
									Intent intent=new Intent(CommentDetailActivity.this,IndexLifeCommentReturnActivity.class);
									intent.putExtra("hid_pid",pid);
									intent.putExtra("hid_tid",tid);
									intent.putExtra("from","commentDetail");
									intent.putExtra("position", position);
									intent.putExtra("commentName",author);
									startActivity(intent);
								}
							}
						}
			        });
			        // The first successful load creates the adapter with formhash. Later reloads
			        // only swap mList, so the adapter keeps the formhash from that first load.
			        if(adapter!=null){
						adapter.mList=mapList;
						adapter.notifyDataSetChanged();
					}else{
						adapter = new CommentDetailAdapter(CommentDetailActivity.this,CommentDetailActivity.this,mapList,formhash);
						comment_detail_listview.setAdapter(adapter);	
					}
					comment_detail_listview.onRefreshComplete();
					// nextpage 0 passes true to onLoadMoreComplete; any other value passes false.
					if(nextpage==0){
						comment_detail_listview.onLoadMoreComplete (true);
					}else{
						comment_detail_listview.onLoadMoreComplete (false);
					}
				}else{
					// Appends to the adapter created by an earlier full load.
					adapter.mList.addAll(mapList);  
					adapter.notifyDataSetChanged();
					if(nextpage==0){
						comment_detail_listview.onLoadMoreComplete(true);
					}else{
						comment_detail_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				if(index == DRAG_INDEX){
					comment_detail_listview.onRefreshComplete();
				}else{
					page--;
				}
				// Runs for both network and JSON failures, since both clear Net.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
