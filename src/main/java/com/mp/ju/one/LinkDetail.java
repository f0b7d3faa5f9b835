/*
 * Displays one forum thread whose id arrives in the launching intent: the tid (plus an optional
 * notice id and type) drives a background GET whose JSON fills this activity's fields, and the
 * post-execute step then loads the thread's source link into the WebView and fills the reply badge
 * and the like and comment counters. The button handlers rely on that shared state: the comment
 * composer gets the first post's ids, sharing uses the subject and first message, and liking sends
 * the tid with the returned formhash. The fetch runs again from the refresh button and whenever
 * the stored uid no longer matches the one read at creation.
 */
package com.mp.ju.one;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.they.DoLikeByNote;
import com.mp.ju.they.PayOther;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.mp.ju.utils.ProgressWebView;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkDetail extends Activity {

	private ImageView link_detail_come;
	/**
	 * Static, so each new instance of this screen overwrites it with its own badge view when it is
	 * set up.
	 */
	public static TextView link_detail_come_count;
	private RelativeLayout link_detail_comment;
	private ImageView link_detail_share;
	private ImageView lind_detail_back;
	private ProgressWebView link_detail_web;
	/**
	 * Both helpers are built in field initializers with this activity as their context.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private ImageView link_detail_collect;
	/**
	 * Taken from the intent; if the extra is missing it stays null and is concatenated as the text
	 * "null" into request and share URLs.
	 */
	private String tid = "";
	private String likecount = "0";
	private View link_detail_pop_view;
	private LinearLayout link_detail_bottom_like_layout;
	private LinearLayout link_detail_bottom_comment_layout;
	/**
	 * "0" means not liked and any other value means liked; it is overwritten by each successful
	 * fetch.
	 */
	private String isliked = "0";
	private String liketimes = "";
	private String replies = "";
	private ImageView link_detail_bottom_like_image;
	private TextView link_detail_bottom_like_count;
	private TextView link_detail_bottom_comment_count;
	private LinearLayout link_detail_bottom_refere_layout;
	private LinearLayout link_detail_bottom_add_layout;
	private ImageView link_detail_bottom_refere_image;
	/**
	 * Token returned by the detail request and sent with every like request; it stays empty until
	 * a fetch succeeds.
	 */
	private String formhash = "";
	/**
	 * These three ids come from the first post of the response and are passed on to the comment
	 * composer.
	 */
	private String hid_fid = "";
	private String hid_pid = "";
	private String hid_tid = "";
	private TextView link_detail_bottom_pay;
	/**
	 * Logged-in user id captured once in initAttr; onResume compares it with the current stored
	 * value.
	 */
	private String uid = "";
	
	//分享内容
	private String title = "";
	/**
	 * Subject and first-post message are reused as the share title and body.
	 */
	private String message = "";
	
	/**
	 * An empty value means no web page is loaded.
	 */
	private String threadsrclink = "";
	/**
	 * Static and set from the response's replies value, so it holds the count from the most recent
	 * fetch of any instance.
	 */
	public static int comment_count = 0;//评论数
	/**
	 * Both stay empty unless the screen was opened from a notice, and both are always appended to
	 * the request URL.
	 */
	private String noticeid = "";
	private String noticetype = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_detail);
		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		initAttr();
		// Offline, nothing is fetched, so no network prompt appears and the like button never
		// receives a listener.
		if(commonUtil.isNetworkAvailable()){
			new GetDetailData().execute();
		}
	}

	private void initAttr() {
		// Only the notice id is checked, so noticetype may still be null and would then appear as
		// "null" in the URL.
		if(getIntent().getStringExtra("noticeid") != null){// 从通知页面跳转过来
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		tid = getIntent().getStringExtra("tid");
		// Mode 0 is the private mode; the empty default for uid means nobody is logged in.
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		uid = sp.getString("uid", "");
		lind_detail_back = (ImageView)findViewById(R.id.lind_detail_back);
		link_detail_share = (ImageView)findViewById(R.id.link_detail_share);
		link_detail_come = (ImageView)findViewById(R.id.link_detail_come);
		link_detail_comment = (RelativeLayout)findViewById(R.id.link_detail_comment);
		link_detail_web = (ProgressWebView)findViewById(R.id.link_detail_web);
		link_detail_pop_view = findViewById(R.id.link_detail_pop_view);
		link_detail_come_count = (TextView)findViewById(R.id.link_detail_come_count);
		link_detail_bottom_like_layout = (LinearLayout)findViewById(R.id.link_detail_bottom_like_layout);
		link_detail_bottom_comment_layout = (LinearLayout)findViewById(R.id.link_detail_bottom_comment_layout);
		link_detail_bottom_add_layout = (LinearLayout)findViewById(R.id.link_detail_bottom_add_layout);
		link_detail_bottom_refere_layout = (LinearLayout)findViewById(R.id.link_detail_bottom_refere_layout);
		link_detail_bottom_refere_image = (ImageView)findViewById(R.id.link_detail_bottom_refere_image);
		link_detail_bottom_like_image = (ImageView)findViewById(R.id.link_detail_bottom_like_image);
		link_detail_bottom_like_count = (TextView)findViewById(R.id.link_detail_bottom_like_count);
		link_detail_bottom_comment_count = (TextView)findViewById(R.id.link_detail_bottom_comment_count);
		link_detail_bottom_pay = (TextView)findViewById(R.id.link_detail_bottom_pay);
		// Opening the discussion list needs no login, unlike adding to a board, commenting, or
		// tipping.
		link_detail_bottom_comment_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击评论按钮");
				Intent intent = new Intent(LinkDetail.this,DetailLeftActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("title", "讨论");
				intent.putExtra("from", "link");
				startActivity(intent);
			}
		});
		link_detail_bottom_add_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击加入看板按钮");
				// The uid is re-read on each click instead of using the field, so a login made
				// after this screen opened is honoured.
				if(getSharedPreferences("userinfo", 0).getString("uid", "").equals("")){
					startActivity(new Intent(LinkDetail.this, LoginActivity.class));
				}else{
					Intent intent = new Intent(LinkDetail.this,JoinTheBoard.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			}
		});
		
		r_refer_board();
		bottom_pay();
		
		link_detail_come.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(LinkDetail.this,DetailLeftActivity.class);
						intent.putExtra("tid", tid);
						intent.putExtra("title", "讨论");
						intent.putExtra("from", "link");
						startActivity(intent);
						
					}
				});
		// Before the first fetch completes, the three hid ids passed on are still empty strings.
		link_detail_comment.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(getSharedPreferences("userinfo", 0).getString("uid", "").equals("")){
							startActivity(new Intent(LinkDetail.this, LoginActivity.class));
						}else{
							Intent intent = new Intent(LinkDetail.this,DetailLeftCommentActivity.class);
							intent.putExtra("tid", tid);
							intent.putExtra("hid_fid", hid_fid);
							intent.putExtra("hid_tid", hid_tid);
							intent.putExtra("hid_pid", hid_pid);
							intent.putExtra("from", "link");
							startActivity(intent);	
						}
						
						
					}
				});
		link_detail_share.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击分享按钮");
						// The share link is rebuilt from tid on each tap, and the text is whatever
						// title and message the last fetch stored.
						String share_url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&vsrc=1";
						String share_message = title;
						String doc = message;
						new SharePopup(LinkDetail.this, share_message,doc, CommonUtil.SHARE_IMAGE, share_url, new View(LinkDetail.this));
					}
				});
		lind_detail_back.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击退出按钮");
						finish();
						overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity, then the analytics event is sent and the fade
		// transition is set.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(this, "内容详情页点击系统退出按钮");
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(String threadsrclink) {
		
		WebSettings settings = link_detail_web.getSettings();
		// JavaScript is turned on for the source page; the lint annotation above silences the
		// warning about it.
		settings.setJavaScriptEnabled(true);
		link_detail_web.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// On an SSL error the handler is cancelled, so the page or resource that hit the
				// error is not loaded.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true tells WebView the
				// navigation has been handled here.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Toast.makeText(LinkDetail.this, "显示页面出错! "+description, Toast.LENGTH_SHORT).show();
			}
		});
		
		link_detail_web.setDownloadListener(new DownloadListener(){// 下载交给外部应用打开
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
				// Only http and https download URLs are handed to an external viewer through
				// ACTION_VIEW; any other scheme is ignored.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {            
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));                        
               }   
			}
		});
		
		link_detail_web.loadUrl(threadsrclink);
	}
	
	/**
	 * The popup is half the screen wide and is shifted left by a quarter width from the anchor; on
	 * a 1080-pixel-wide screen it is 540 wide and offset by -270.
	 */
	private void showPopup() {
		
		View v = LayoutInflater.from(this).inflate(R.layout.link_detail_pop, null);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		int height = metric.heightPixels;  // 屏幕高度（像素）
		
		final PopupWindow pop = new PopupWindow(v, width/2, LayoutParams.WRAP_CONTENT,false);
		// Android needs a background drawable on a popup before an outside touch can dismiss it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		// The constructor passed false for focus, and focus is enabled here, before the popup is
		// shown.
		pop.setFocusable(true);
		pop.showAsDropDown(link_detail_pop_view,-width/4, 0);
		
		RelativeLayout link_detail_pop_collect = (RelativeLayout)v.findViewById(R.id.link_detail_pop_collect);
		RelativeLayout link_detail_pop_share = (RelativeLayout)v.findViewById(R.id.link_detail_pop_share);
		
		link_detail_pop_collect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getSharedPreferences("userinfo", 0).getString("uid", "").equals("")){
					startActivity(new Intent(LinkDetail.this,LoginActivity.class));
				}else{
					Intent intent = new Intent(LinkDetail.this,JoinTheBoard.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
				// The popup closes in both branches, whether the login screen or the board screen
				// was opened.
				pop.dismiss();
			}
		});
		link_detail_pop_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击分享按钮");
				String share_url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&vscr=1";
				String share_message = title;
				String doc = message;
				new SharePopup(LinkDetail.this, share_message,doc, CommonUtil.SHARE_IMAGE, share_url, new View(LinkDetail.this));
				
				pop.dismiss();
			}
		});
		
	}
	
	// 显示详情页面数据
	class GetDetailData extends AsyncTask<String, String, String>{

		/**
		 * Set to false only when the HTTP helper returns null; each execute uses a new task, so
		 * each fetch starts with true.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			
			// A non-null empty string tells onPostExecute the fetch succeeded, and null tells it
			// the thread is gone.
			String result = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			String GetDataUrl = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid
					+"&androidflag=1"+"&noticeid="+noticeid+"&noticetype="+noticetype;
			// The parameter list is empty because every query value is already in the URL.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);

			if (json == null) {// 网络未连接
				Net = false;
			} else {
				// 返回信息不为空,处理返回数据

				try {
					JSONObject data = json.getJSONObject("data");
					// A data object holding exactly one key is read as "thread deleted"; returning
					// null makes onPostExecute show a toast and close the screen.
					if (data.length() == 1) {// 请求数据为空

						return null;
					} else {

						isliked = data.getString("isliked");
						liketimes = data.getString("liketimes");
						replies = data.getString("replies");
						formhash = data.getString("formhash");
						
						threadsrclink = data.getString("threadsrclink");
						
						JSONArray details = null;

						details = data.getJSONArray("details");
						
						// The same replies value is kept as text for the bottom label and as an
						// int for the badge.
						comment_count = Integer.parseInt(data.get("replies").toString());
						title = data.getString("subject");
						// Message and hidden ids come from the first element of details, which
						// holds the first post.
						message = details.getJSONObject(0).getString("message");
						hid_tid = details.getJSONObject(0).getString("tid");
						hid_fid = details.getJSONObject(0).getString("fid");
						hid_pid = details.getJSONObject(0).getString("pid");	
					}

				} catch (JSONException e) {
					// After a parse error the fields set before it keep their new values, the
					// later ones keep the old values, and the empty result still takes the success
					// path.
					e.printStackTrace();
				}

			}

			return result;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String data) {
			super.onPostExecute(data);
			// When the request returned null, commonUtil.setNetworkMethod is called and nothing on
			// screen is updated.
			if (Net) {
				if (data == null) {
					Toast.makeText(LinkDetail.this, "该帖子已被删除", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if(!threadsrclink.equals("")){
						initWebView(threadsrclink);
					}
					// A count of zero hides the badge; replies "5" shows it with the text 5.
					if(comment_count == 0){
						link_detail_come_count.setVisibility(View.GONE);
					}else{
						link_detail_come_count.setVisibility(View.VISIBLE);
						link_detail_come_count.setText(comment_count+"");
					}
					
					if(isliked.equals("0")){
						link_detail_bottom_like_image.setImageResource(R.drawable.islike2);
						// The tag mirrors the like state so the click handler can read it without
						// the server value.
						link_detail_bottom_like_image.setTag("0");
					}else{
						link_detail_bottom_like_image.setImageResource(R.drawable.isliked2);
						link_detail_bottom_like_image.setTag("1");
					}
					link_detail_bottom_like_count.setText(liketimes);
					link_detail_bottom_comment_count.setText(replies);
					// This listener is only attached after a successful fetch, and each refresh
					// replaces it with a new one.
					link_detail_bottom_like_layout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The flag is set on every tap, including taps that only redirect to
							// the login screen.
							MyApplication.LikeRefere = true;
							if(getSharedPreferences("userinfo", 0).getString("uid", "").equals("")){
								startActivity(new Intent(LinkDetail.this,LoginActivity.class));
							}else{
								if(commonUtil.isNetworkAvailable()){
									// The change is shown before the server replies: a liked post
									// with a count of 12 goes to 11 with tag "0" and sends "1";
									// liking sends "0" and adds one.
									if(link_detail_bottom_like_image.getTag().toString().equals("1")){//被夸
										link_detail_bottom_like_image.setTag("0");
										link_detail_bottom_like_image.setImageResource(R.drawable.islike2);
										// The count is parsed back from the label text, which was
										// set from liketimes.
										int count = Integer.parseInt(link_detail_bottom_like_count.getText().toString());
										count --;
										link_detail_bottom_like_count.setText(count+"");
										// The new state and count are also stored in
										// application-wide static fields.
										MyApplication.clickisLiked = "0";
										MyApplication.clickCount = count;
										JSONObject eventObject = new JSONObject();
										try {
											eventObject.put("操作结果", "取消赞");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击赞按钮", eventObject);
										new DoLikeByNote(LinkDetail.this, "1", tid, formhash).execute();
									}else{//没有被夸
										link_detail_bottom_like_image.setTag("1");
										link_detail_bottom_like_image.setImageResource(R.drawable.isliked2);
										int count = Integer.parseInt(link_detail_bottom_like_count.getText().toString());
										count ++;
										link_detail_bottom_like_count.setText(count+"");
										MyApplication.clickisLiked = "1";
										MyApplication.clickCount = count;
										JSONObject eventObject = new JSONObject();
										try {
											eventObject.put("操作结果", "赞");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击赞按钮", eventObject);
										new DoLikeByNote(LinkDetail.this, "0", tid, formhash).execute();
									}
								}
							}
						}
					});	
				}
				
			} else {
				commonUtil.setNetworkMethod();
			}
			
		}
	}
	
	/*
	 * 底部 - 刷新
	 * */
	private void r_refer_board(){
		link_detail_bottom_refere_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//统计
				ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击刷新按钮");
				// The refresh animation plays even when offline; only the fetch needs the network.
				Animation anim = AnimationUtils.loadAnimation(LinkDetail.this, R.anim.refere_anim);  
				link_detail_bottom_refere_image.startAnimation(anim);
				if(commonUtil.isNetworkAvailable()){
					new GetDetailData().execute();
				}
			}
		});
	}
	
	/*
	 * 赞赏
	 * */
	private void bottom_pay(){
		link_detail_bottom_pay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//统计
				ZhugeSDK.getInstance().onEvent(LinkDetail.this, "内容详情页点击赞赏按钮");
				if(getSharedPreferences("userinfo", 0).getString("uid", "").equals("")){
					startActivity(new Intent(LinkDetail.this, LoginActivity.class));
				}else{
					Intent intent = new Intent(LinkDetail.this,PayOther.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		// The uid field is never updated afterwards, so once it differs from the stored id every
		// later resume fetches again; on the first resume after onCreate the two match and no
		// second fetch runs.
		if(!uid.equals(sp.getString("uid", ""))){
			new GetDetailData().execute();
		}
	}

}
