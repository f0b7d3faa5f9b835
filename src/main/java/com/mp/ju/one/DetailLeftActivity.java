/*
 * Shows one forum thread as a pull-to-refresh list: the first post and its likers go in a list
 * header, and the replies, each with its nested comments, become rows that can be extended page by
 * page. onResume and every pull-down start GetDetailData for page 1, and every load-more call
 * starts it for the next page. The task parses the server's JSON into the activity's fields (fid,
 * subject, counts, likers, hid ids) and into row maps. onPostExecute then either closes the
 * screen, or rebuilds the header through initHeaderData and replaces the rows, or appends rows.
 * initHeaderData must run only after a parse has filled those fields, because it reads them to
 * pick the bottom bar for the forum id and to wire the like, comment, join, reward and share
 * actions, most of which send a user with no stored uid to LoginActivity first.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.me.Them;
import com.mp.ju.they.DoLikeByNote;
import com.mp.ju.they.InviteUsers;
import com.mp.ju.they.PayOther;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内容详情页
 *
 */
public class DetailLeftActivity extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener{

	/**
	 * This activity is the list's refresh and load-more listener, and the header built in
	 * initHeader becomes the list's first row.
	 */
	private DragListViewFooterGone detail_left_listview;//帖子详情列表
	private ImageView detail_left_back;//返回
	private RelativeLayout detail_left_title_layout;//标题布局
	private TextView detail_left_title;//帖子标题
	private ImageView detail_left_share;//分享
	/**
	 * Anchor view under which showPopup drops its menu, shifted left by a quarter of the screen
	 * width.
	 */
	private View detail_left_pop_view;//弹窗启动控件
	/**
	 * initHeaderData makes exactly one of bottom1 and bottom2 visible when fid is 36, 37, 2, 50 or
	 * 51; for any other fid both keep their layout defaults.
	 */
	private RelativeLayout detail_left_bottom1;//底部布局1
	private RelativeLayout detail_left_bottom2;//底部布局2
	private LinearLayout detail_left_bottom_like_layout;//底部点赞布局
	private LinearLayout detail_left_bottom_comment_layout;//底部评论布局
	private LinearLayout detail_left_bottom_add_layout;//底部加入布局
	private ImageView detail_left_bottom_like_image;//底部点赞图标
	private TextView detail_left_bottom_like_count;//底部点赞数
	private TextView detail_left_bottom_comment_count;//底部评论数
	private TextView detail_left_bottom_pay;//底部赞赏
	/**
	 * Hidden on the first page-1 response that reached the server; it stays up if the first
	 * request gets no response.
	 */
	private RelativeLayout detail_left_pro;//进度条
	
	//私有对象
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * GetDetailData uses this to make its GET request; a null result is treated as a network
	 * failure.
	 */
	private JSONParser jp = new JSONParser(this);
	/**
	 * The two request modes given to GetDetailData: DRAG_INDEX reloads page 1 and replaces the
	 * rows, and DRAG_MORE fetches the next page and appends its rows.
	 */
	private int DRAG_INDEX = 1,DRAG_MORE = 2;
	/**
	 * tid comes from the intent and identifies the thread in every request and share link;
	 * noticeid and noticetype stay empty unless the intent carries noticeid, and once set they are
	 * added to the request URL.
	 */
	private String tid="",noticeid="",noticetype="";
	/**
	 * page is read and changed by the background task before it builds the URL; nextpage is the
	 * server's value, and 0 tells the list that no more pages can be loaded.
	 */
	private int page = 1,nextpage = 0,y0,y1;//当前页，下一页
	private DetailLeftAdapter detailLeftAdapter;//适配器
	/**
	 * Replaced with a new list on every successful parse, with one map per liker holding uid,
	 * username and avatar URL; the header shows at most the first five.
	 */
	private List<Map<String,String>> likesUser = new ArrayList<Map<String,String>>();//喜欢当前帖子的用户
	/**
	 * The raw likers array, sent as a string to LikesUserActivity when the header's avatar row is
	 * tapped.
	 */
	private JSONArray threadlikers;//赞的用户
	/**
	 * formhash goes to like requests and the adapter; isliked is "1" when the current user has
	 * liked the thread; liketimes is the like count as a string, normalised to "0" in
	 * initHeaderData.
	 */
	private String formhash,fid="",authorid,author,dateline,subject,content,isliked,liketimes;//基础信息
	/**
	 * Set to "0" when the server's data object has exactly one key; onPostExecute then treats the
	 * thread as deleted and closes the screen.
	 */
	private String success = "1";
	private String replies;
	/**
	 * Passed as the url extra whenever LinkDetail is opened from the header.
	 */
	private String threadsrclink = "";
	/**
	 * These three ids are copied from the first entry of details on page 1 and passed on to
	 * DetailLeftCommentActivity.
	 */
	private String hid_tid = "";
	private String hid_fid = "";
	private String hid_pid = "";
	
	//列表头部对象
	private LinearLayout detail_life_header_content_layout;//内容布局
	private TextView detail_life_header_name;//标题
	private TextView detail_life_header_content;//内容详情
	private TextView detail_life_header_liked_count;//内容喜欢数
	private TextView detail_life_header_replies_count;//评论数
	private LinearLayout detail_life_header_liked_user;//喜欢里面用户的列表
	private TextView detail_life_header_no_like;//暂无喜欢
	private TextView detail_life_header_no_replies;//暂无评论
	private ImageView dlh_userphoto;//用户头像
	private TextView detail_life_header_yaoqing;//邀请用户
	private TextView detail_life_header_chakan;//底部查看内容详情
	
	//imageloader
	private ImageLoader imageLoader = ImageLoader.getInstance(this);
	
	private boolean flag = true;
	
	/**
	 * Holds the intent's title when one is given.
	 */
	private String title = "";
	
	/**
	 * Only builds the views here; the data request runs in onResume, so coming back from the
	 * comment, login or like screens reloads page 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.detail_left);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left); 
		initAttr();
	}
	
	/**
	 * Each return to the foreground restarts the page-1 load; without a network nothing is
	 * requested and the progress overlay stays as it is.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//请求数据
		if (commonUtil.isNetworkAvailable()) {
			new GetDetailData(DRAG_INDEX).execute();
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initAttr(){
		//获取数据
		tid = getIntent().getStringExtra("tid");
		
		// noticeid is optional, and noticetype is read only when noticeid is present.
		if(getIntent().getStringExtra("noticeid")!=null){
		    noticeid = getIntent().getStringExtra("noticeid");
		    noticetype = getIntent().getStringExtra("noticetype");
		}
		
		detail_left_listview = (DragListViewFooterGone)findViewById(R.id.detail_left_listview);
		detail_left_listview.setOnRefreshListener(this);
		detail_left_back = (ImageView)findViewById(R.id.detail_left_back);
		detail_left_title_layout = (RelativeLayout)findViewById(R.id.detail_left_title_layout);
		detail_left_title = (TextView)findViewById(R.id.detail_left_title);
		detail_left_share = (ImageView)findViewById(R.id.detail_left_share);
		detail_left_pop_view = findViewById(R.id.detail_left_pop_view);
		detail_left_bottom1 = (RelativeLayout)findViewById(R.id.detail_left_bottom1);
		detail_left_bottom2 = (RelativeLayout)findViewById(R.id.detail_left_bottom2);
		detail_left_bottom_like_layout = (LinearLayout)findViewById(R.id.detail_left_bottom_like_layout);
		detail_left_bottom_comment_layout = (LinearLayout)findViewById(R.id.detail_left_bottom_comment_layout);
		detail_left_bottom_add_layout = (LinearLayout)findViewById(R.id.detail_left_bottom_add_layout);
		detail_left_bottom_like_image = (ImageView)findViewById(R.id.detail_left_bottom_like_image);
		detail_left_bottom_like_count = (TextView)findViewById(R.id.detail_left_bottom_like_count);
		detail_left_bottom_comment_count = (TextView)findViewById(R.id.detail_left_bottom_comment_count);
		detail_left_bottom_pay = (TextView)findViewById(R.id.detail_left_bottom_pay);
		detail_left_pro = (RelativeLayout)findViewById(R.id.detail_left_pro);
		
		// The title bar, back button and share button are made visible and wired only when the
		// intent carries a title.
		if(getIntent().getStringExtra("title")!=null){
			title = getIntent().getStringExtra("title");
			detail_left_title_layout.setVisibility(View.VISIBLE);
			detail_left_title.setText(Html.fromHtml(getIntent().getStringExtra("title")));
			
			//返回
			detail_left_back.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击退出按钮");
					DetailLeftActivity.this.finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
				}
			});
			
			//分享
			detail_left_share.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击分享按钮");
					// Share link is the server root plus the thread id; fid 36 or 37 gets &vsrc=1
					// appended. fid is "" until the first parse, so a share tapped before data
					// arrives gets no suffix.
					String detail_url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid;
					if(fid.equals("36")||fid.equals("37")) detail_url+="&vsrc=1";
					// A fresh View is passed as the last argument of SharePopup.
					new SharePopup(DetailLeftActivity.this, subject, content, CommonUtil.SHARE_IMAGE,detail_url, new View(DetailLeftActivity.this));
				}
			});
			
		}
		
		initHeader();
	}
	
	/**
	 * 初始化头部对象
	 */
	private void initHeader(){
		// Inflated without a parent and added as a list header here, in onCreate, before
		// onPostExecute sets the adapter; on older Android versions ListView accepts header views
		// only before setAdapter.
		View view = LayoutInflater.from(this).inflate(R.layout.detail_life_header, null);
		detail_life_header_content_layout = (LinearLayout)view.findViewById(R.id.detail_life_header_content_layout);
		detail_life_header_name = (TextView)view.findViewById(R.id.detail_life_header_name);
		detail_life_header_content = (TextView)view.findViewById(R.id.detail_life_header_content);
		detail_life_header_liked_count = (TextView)view.findViewById(R.id.detail_life_header_liked_count);
		detail_life_header_replies_count = (TextView)view.findViewById(R.id.detail_life_header_replies_count);
		detail_life_header_liked_user = (LinearLayout)view.findViewById(R.id.detail_life_header_liked_user);
		detail_life_header_no_like = (TextView)view.findViewById(R.id.detail_life_header_no_like);
		detail_life_header_no_replies = (TextView)view.findViewById(R.id.detail_life_header_no_replies);
		dlh_userphoto = (ImageView)view.findViewById(R.id.dlh_userphoto);
		detail_life_header_yaoqing = (TextView)view.findViewById(R.id.detail_life_header_yaoqing);
		detail_life_header_chakan = (TextView)view.findViewById(R.id.detail_life_header_chakan);
		detail_left_listview.addHeaderView(view);
	}
	
	@Override
	public void onBackPressed() {
		// The default handling finishes the activity; the event and the exit animation follow.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(this,"评论页点击系统退出按钮");
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
	}
	
	/**
	 * 加载数据
	 */
	private void initHeaderData(){
		// Called from onPostExecute after a page-1 parse that did not fail, so every thread field
		// read below holds server data. For fid 36 the header link and bottom1 are hidden and
		// bottom2, the comment prompt, is shown.
		if(fid.equals("36")){
			detail_life_header_chakan.setVisibility(View.GONE);
			detail_left_bottom1.setVisibility(View.GONE);
			detail_left_bottom2.setVisibility(View.VISIBLE);
			
			// Tapping the header content opens LinkDetail with the thread's link, title, message
			// and like state.
			detail_life_header_content_layout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击内容链接");
					Intent intent = new Intent(DetailLeftActivity.this,LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", threadsrclink);
					intent.putExtra("title", subject);
					intent.putExtra("message", content);
					intent.putExtra("likecount", liketimes);
					intent.putExtra("isliked", isliked);
					startActivity(intent);
				}
			});

			// The listener is attached although this view was hidden a few lines above.
			detail_life_header_chakan.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击内容链接");
					Intent intent = new Intent(DetailLeftActivity.this,LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", threadsrclink);
					intent.putExtra("title", subject);
					intent.putExtra("message", content);
					intent.putExtra("likecount", liketimes);
					intent.putExtra("isliked", isliked);
					startActivity(intent);
				}
			});
			
			detail_left_bottom2.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击说说你的看法按钮");
					// An empty stored uid means nobody is logged in, so the login screen opens
					// instead of the comment screen.
					SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
					String uid = shared.getString("uid", "");
					if(uid.equals("")){
						startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
					}else{
						Intent intent = new Intent(DetailLeftActivity.this,DetailLeftCommentActivity.class);
						intent.putExtra("tid", tid);
						intent.putExtra("hid_fid", hid_fid);
						intent.putExtra("hid_tid", hid_tid);
						intent.putExtra("hid_pid", hid_pid);
						// The from=link marker is passed on only when this screen was opened with
						// it.
						if(getIntent().getStringExtra("from")!=null){
							if(getIntent().getStringExtra("from").equals("link")) intent.putExtra("from", "link");
						}
						startActivity(intent);
					}
				}
			});
			
		}else if(fid.equals("37")){
			// For fid 37 the normal bottom bar is used, and the header content still links to
			// LinkDetail.
			detail_left_bottom1.setVisibility(View.VISIBLE);
			detail_left_bottom2.setVisibility(View.GONE);
			detail_life_header_chakan.setVisibility(View.GONE);
			detail_life_header_chakan.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击内容链接");
					Intent intent = new Intent(DetailLeftActivity.this,LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", threadsrclink);
					intent.putExtra("title", subject);
					intent.putExtra("message", content);
					intent.putExtra("likecount", liketimes);
					intent.putExtra("isliked", isliked);
					startActivity(intent);
				}
			});
			
			detail_life_header_content_layout.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击内容链接");
					Intent intent = new Intent(DetailLeftActivity.this,LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", threadsrclink);
					intent.putExtra("title", subject);
					intent.putExtra("message", content);
					intent.putExtra("likecount", liketimes);
					intent.putExtra("isliked", isliked);
					startActivity(intent);
				}
			});
		}else if(fid.equals("2")||fid.equals("50")||fid.equals("51")){
			// For fid 2, 50 and 51 the normal bottom bar is shown and the header gets no link
			// listener here.
			detail_left_bottom1.setVisibility(View.VISIBLE);
			detail_left_bottom2.setVisibility(View.GONE);
			detail_life_header_chakan.setVisibility(View.GONE);
		}
		
		//邀请用户
		detail_life_header_yaoqing.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(DetailLeftActivity.this,InviteUsers.class);
				intent.putExtra("tid", tid);
				startActivity(intent);
			}
		});
		
		// The like state is kept in the icon's tag, so the like handler toggles from what is shown
		// rather than from isliked.
		if(isliked.equals("1")){
			detail_left_bottom_like_image.setImageResource(R.drawable.isliked2);
			detail_left_bottom_like_image.setTag("1");
		}else{
			detail_left_bottom_like_image.setImageResource(R.drawable.islike2);
			detail_left_bottom_like_image.setTag("0");
		}
		// An empty or "null" count becomes "0", which keeps the parseInt in the like handler and
		// the "0" checks below working.
		if(liketimes.equals("")||liketimes.equals("null")) liketimes = "0";
		detail_left_bottom_like_count.setText(liketimes);
		
		//点赞
		detail_left_bottom_like_layout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// This global flag is set on every tap, even when the user is sent to log in.
				MyApplication.LikeRefere = true;
				
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
					if(commonUtil.isNetworkAvailable()){
						// The UI is updated before the server answers. Example: tag "1" and count
						// "5" become tag "0", count 4, and a DoLikeByNote request with "1"; the
						// page-1 reload started next then replaces these values with the server's.
						int c = 0;
						if(detail_left_bottom_like_image.getTag().toString().equals("1")){
							detail_left_bottom_like_image.setTag("0");
							detail_left_bottom_like_image.setImageResource(R.drawable.islike2);
							// Count text comes from liketimes, which initHeaderData normalised to
							// a number string.
							c = Integer.parseInt(detail_left_bottom_like_count.getText().toString())-1;
							detail_left_bottom_like_count.setText(c+"");
							// The new state and count are also stored in MyApplication's static
							// fields.
							MyApplication.clickisLiked = "0";
							MyApplication.clickCount = c;
							
							JSONObject json = new JSONObject();
							try {
								json.put("操作结果", "取消赞");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"内容详情页点击赞按钮",json);
							
							// DoLikeByNote gets "1" when a like is removed and "0" when one is
							// added.
							new DoLikeByNote(DetailLeftActivity.this, "1", tid, formhash).execute();
							//刷新当前页
							new GetDetailData(DRAG_INDEX).execute();
						}else{
							detail_left_bottom_like_image.setTag("1");
							detail_left_bottom_like_image.setImageResource(R.drawable.isliked2);
							c = Integer.parseInt(detail_left_bottom_like_count.getText().toString())+1;
							detail_left_bottom_like_count.setText(c+"");
							MyApplication.clickisLiked = "1";
							MyApplication.clickCount = c;
							
							JSONObject json = new JSONObject();
							try {
								json.put("操作结果", "赞");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"内容详情页点击赞按钮",json);
							
							// Same flow as the unlike branch above: the request to add the like
							// goes out, then page 1 is reloaded.
							new DoLikeByNote(DetailLeftActivity.this, "0", tid, formhash).execute();
							//刷新当前页
							new GetDetailData(DRAG_INDEX).execute();
						}
					} 
				}
			}
		});
		
		//评论
		detail_left_bottom_comment_layout.setOnClickListener(new View.OnClickListener(){
			// Opens the comment screen with the hid ids from the first post, or the login screen
			// when no uid is stored.
			public void onClick(View v) {
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
					ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"内容详情页点击评论按钮");
					Intent intent = new Intent(DetailLeftActivity.this,DetailLeftCommentActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("hid_fid", hid_fid);
					intent.putExtra("hid_tid", hid_tid);
					intent.putExtra("hid_pid", hid_pid);
					if(getIntent().getStringExtra("from")!=null){
						if(getIntent().getStringExtra("from").equals("link")) intent.putExtra("from", "link");
					}
					startActivity(intent);
				}
			}
		});
		
		//加入
		detail_left_bottom_add_layout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"内容详情页点击加入看板按钮");
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
					Intent intent = new Intent(DetailLeftActivity.this,JoinTheBoard.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			}
		});
		
		//赞赏
		detail_left_bottom_pay.setOnClickListener(new View.OnClickListener(){
			// The reward button needs a login and passes only the thread id to PayOther.
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"内容详情页点击赞赏按钮");
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
					Intent intent = new Intent(DetailLeftActivity.this,PayOther.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			}
		});
		
		// A non-empty url extra makes the header content open LinkDetail for any fid; for fid 36
		// and 37 this replaces the same listener set above.
		if(getIntent().getStringExtra("url")!=null){
			if(!getIntent().getStringExtra("url").equals("")){
				detail_life_header_content_layout.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击内容链接");
						Intent intent = new Intent(DetailLeftActivity.this,LinkDetail.class);
						intent.putExtra("tid", tid);
						intent.putExtra("url", threadsrclink);
						intent.putExtra("title", subject);
						intent.putExtra("message", content);
						intent.putExtra("likecount", liketimes);
						intent.putExtra("isliked", isliked);
						startActivity(intent);
					}
				});
			}
		}
		
		// The tag holds the requested URL, so the callback sets the bitmap only if the tag still
		// matches, and a late image from an earlier load cannot overwrite a newer one.
		dlh_userphoto.setTag(CommonUtil.getImageUrl(authorid, "middle"));
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(authorid, "middle"), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if(imageUri.equals(dlh_userphoto.getTag())){
					dlh_userphoto.setImageBitmap(loadedImage);
				}
			}
		});
		dlh_userphoto.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("用户名",author);
				} catch (JSONException e) {
					e.printStackTrace();
				}					
				ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击用户头像",json);
				
				Intent intent = new Intent(DetailLeftActivity.this,Them.class);
				intent.putExtra("uid", authorid);
				intent.putExtra("username", author);
				startActivity(intent);
			}
		});
		//内容详情
		detail_life_header_name.setText(Html.fromHtml(subject));
		detail_life_header_content.setText(Html.fromHtml(content));
		// The "people liked" label is hidden when the count is "0".
		if(liketimes.equals("0")) detail_life_header_liked_count.setVisibility(View.GONE);
		else  detail_life_header_liked_count.setVisibility(View.VISIBLE);
		detail_life_header_liked_count.setText(liketimes+"人赞过 ");
		detail_life_header_replies_count.setText("评论 "+replies);
		//喜欢用户列表
		detail_life_header_liked_user.removeAllViews();
		if(!liketimes.equals("0")){
			detail_life_header_no_like.setVisibility(View.GONE);
			int len = likesUser.size();
			// At most five avatars are shown; with 8 likers len is 5, and with 3 likers it is 3.
			if(likesUser.size()>5) len = 5;
			for(int i=0;i<len;i++){
				View view = LayoutInflater.from(this).inflate(R.layout.detail_left_like_image, null);
				final CircularImage detail_left_like_image_view = (CircularImage)view.findViewById(R.id.detail_left_like_image_view);
				// Same tag check as the author photo, so each circular image only takes the bitmap
				// for its own URL.
				detail_left_like_image_view.setTag(likesUser.get(i).get("userimage").toString());
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(likesUser.get(i).get("userimage").toString(), new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if(imageUri.equals(detail_left_like_image_view.getTag())){
						    detail_left_like_image_view.setImageBitmap(loadedImage);
						}
					}
				});
				detail_life_header_liked_user.addView(view);
				
				// The whole avatar row opens the full likers list; the listener is set again on
				// each pass, with the same effect each time.
				detail_life_header_liked_user.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Intent intent = new Intent(DetailLeftActivity.this,LikesUserActivity.class);
						intent.putExtra("threadlikers", threadlikers.toString());
						startActivity(intent);
					}
				});
				
			}
		}
		// The "no replies" hint is hidden once the count is not "0"; nothing here shows it again.
		if(!replies.equals("0")){
			detail_life_header_no_replies.setVisibility(View.GONE);
			
		}
		
		initTitleData();
	}
	
	/**
	 * 加载隐藏数据
	 */
	private void initTitleData(){
		
	}
	
	/**
	 * 显示弹窗
	 */
	private void showPopup(){
		//弹窗集合布局
		View view = LayoutInflater.from(this).inflate(R.layout.link_detail_pop, null);
		
		//当前屏幕信息
		DisplayMetrics metric = new DisplayMetrics();  
		// The screen size sets the popup's width and its offset.
		getWindowManager().getDefaultDisplay().getMetrics(metric); 
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		
		//弹出窗口
		final PopupWindow pop = new PopupWindow(view,width/2,LayoutParams.WRAP_CONTENT,false);
		// A background drawable is set so that outside touches can dismiss the popup on older
		// Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(detail_left_pop_view, -width/4, 0);
		
		//弹窗对象
		RelativeLayout link_detail_pop_collect = (RelativeLayout)view.findViewById(R.id.link_detail_pop_collect);
		RelativeLayout link_detail_pop_share = (RelativeLayout)view.findViewById(R.id.link_detail_pop_share);
		
		//Collect
		link_detail_pop_collect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
					//点击加入
					Intent intent = new Intent(DetailLeftActivity.this,JoinTheBoard.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
				pop.dismiss();
			}
		});
		
		//分享
		link_detail_pop_share.setOnClickListener(new View.OnClickListener(){
			// Uses the same share link rule as the title-bar share button, then closes the popup.
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击分享按钮");
				String detail_url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid;
				if(fid.equals("36")||fid.equals("37")) detail_url+="&vsrc=1";
				new SharePopup(DetailLeftActivity.this, subject, content, CommonUtil.SHARE_IMAGE,detail_url, new View(DetailLeftActivity.this));
				pop.dismiss();
			}
		});
		
	}
	
	/**
	 * 点击更多
	 */
	private void showMoreDialog(){
		// Full-screen menu popup; tapping the backdrop layout or cancel dismisses it.
		final View menu = LayoutInflater.from(this).inflate(R.layout.index_list_dialog, null);
		final PopupWindow pop = new PopupWindow(menu,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
        pop.showAsDropDown(menu);
        
        //弹窗对象控件
        final RelativeLayout index_list_dialog_layout = (RelativeLayout)menu.findViewById(R.id.index_list_dialog_layout);
        TextView index_list_dialog_add = (TextView)menu.findViewById(R.id.index_list_dialog_add);
        TextView index_list_dialog_share = (TextView)menu.findViewById(R.id.index_list_dialog_share);
        TextView index_list_dialog_cancel = (TextView)menu.findViewById(R.id.index_list_dialog_cancel);
        
        index_list_dialog_layout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				pop.dismiss();
			}
		});
        
        // Join needs a login, like the bottom-bar join button; the menu closes in both cases.
        index_list_dialog_add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				SharedPreferences shared = getSharedPreferences("userinfo", MODE_PRIVATE);
				String uid = shared.getString("uid", "");
				if(uid.equals("")){
					startActivity(new Intent(DetailLeftActivity.this,LoginActivity.class));
				}else{
				    Intent intent = new Intent(DetailLeftActivity.this,JoinTheBoard.class);
				    intent.putExtra("tid", tid);
				    startActivity(intent);
				}
				pop.dismiss();
			}
		});
        
        // Share here builds the same link as the other share buttons and closes the menu.
        index_list_dialog_share.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(DetailLeftActivity.this,"评论页点击分享按钮");
				String detail_url = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid;
				if(fid.equals("36")||fid.equals("37")) detail_url+="&vsrc=1";
				new SharePopup(DetailLeftActivity.this, subject, content, CommonUtil.SHARE_IMAGE,detail_url, new View(DetailLeftActivity.this));
				pop.dismiss();
			}
		});
        
        index_list_dialog_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				pop.dismiss();
			}
		});
        
	}
	
	/**
	 * 请求数据
	 *
	 */
	class GetDetailData extends AsyncTask<String, String, String>{
		
		/**
		 * DRAG_INDEX or DRAG_MORE. Net turns false when the request returns null, and parsed turns
		 * false when the JSON does not have the expected shape.
		 */
		int index;
		boolean Net = true;//是否有网络
		boolean parsed = true;
		/**
		 * Rows built by this task alone; onPostExecute either installs them as the adapter's list
		 * or appends them to it.
		 */
		private List<Map<String,Object>> mapList;
		public GetDetailData(int index){this.index = index;};
		
		@Override
		protected String doInBackground(String... params) {
			// page changes on the background thread. Example: at page 2 a DRAG_MORE request asks
			// for page 3; if it gets no response page goes back to 2, so the next load-more asks
			// for page 3 again.
			if(index==DRAG_INDEX) page=1;
			else page++;
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> parms = new ArrayList<NameValuePair>();
			String GetIndexDataUrl;
			// Requests opened from a notice also send noticeid and noticetype.
			if(noticeid.equals("")) GetIndexDataUrl = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&androidflag=1&page="+page;
			else GetIndexDataUrl = CommonUtil.SERVER_IP+"forum.php?mod=viewthread&tid="+tid+"&noticeid="+noticeid+"&androidflag=1&noticetype="+noticetype+"&page="+page;
			JSONObject json = jp.makeHttpRequest(GetIndexDataUrl, "GET", parms);
			if(json==null){
				Net = false;
				if(index==DRAG_MORE) page--;
			}else{
				try {
					JSONObject jsonObject = json.getJSONObject("data");
					// A data object with exactly one key is taken as a deleted thread, and no
					// other field is read.
					if(jsonObject.length()==1) success = "0";
					else{
						formhash = jsonObject.get("formhash").toString();
						nextpage = jsonObject.getInt("nextpage");
						fid = jsonObject.getString("fid");
						replies = jsonObject.get("replies").toString();
						liketimes = jsonObject.get("liketimes").toString();
						isliked = jsonObject.get("isliked").toString();
						authorid = jsonObject.get("authorid").toString();
						author = jsonObject.get("author").toString();
						dateline = jsonObject.get("dateline").toString();
						subject = jsonObject.get("subject").toString();
						threadsrclink = jsonObject.get("threadsrclink").toString();
						// A new list replaces the old one, so the header only shows likers from
						// the latest response.
						likesUser = new ArrayList<Map<String,String>>();
						threadlikers = jsonObject.getJSONArray("threadlikers");
						for(int i=0;i<threadlikers.length();i++){
							JSONObject c = threadlikers.getJSONObject(i);
							String uid = c.get("uid").toString();
							String username = c.get("username").toString();
							Map<String,String> map = new HashMap<String,String>();
							map.put("uid", uid);
							map.put("username", username);
							map.put("userimage",CommonUtil.getImageUrl(uid, "middle"));
							likesUser.add(map);
						}
						
						// On page 1, entry 0 of details is the main post: its message becomes
						// content and its tid, fid and pid become the hid ids. Rows are built from
						// entry 1 on, so a details array of 4 gives 3 rows.
						JSONArray j = jsonObject.getJSONArray("details");
						if(page==1){
							content = j.getJSONObject(0).get("message").toString();
							if(j!=null&&j.length()>1){
								for(int i=1;i<j.length();i++){
									JSONObject c = j.getJSONObject(i);
									Map<String,Object> map = new HashMap<String,Object>();
									map.put("message",c.get("message"));
									map.put("author",c.get("author"));
									map.put("dateline",c.get("dateline"));
									map.put("authorid",c.get("authorid"));
									String imageurl = CommonUtil.getImageUrl(c.get("authorid").toString(), "middle");
									map.put("imageurl",imageurl);
									map.put("pid",c.get("pid"));
									map.put("tid",c.get("tid"));
									map.put("fid",c.get("fid"));
									List<Map<String,Object>> comList = new ArrayList<Map<String,Object>>();
									// A commentcount of "0" gives an empty comment list and the
									// string "0"; otherwise every item in commentlist is copied,
									// and the server's count is kept as it was sent.
									if(!c.get("commentcount").toString().equals("0")){
										JSONArray l = c.getJSONArray("commentlist");
										for(int q=0;q<l.length();q++){
											JSONObject com = l.getJSONObject(q);
											Map<String,Object> comMap = new HashMap<String,Object>();
											comMap.put("id",com.get("id"));
											comMap.put("tid",com.get("tid"));
											comMap.put("pid",com.get("pid"));
											comMap.put("author",com.get("author"));
											comMap.put("authorid",com.get("authorid"));
											comMap.put("dateline",com.get("dateline"));
											comMap.put("comment",com.get("comment"));
											comMap.put("ruid",com.get("ruid"));
											comMap.put("rusername",com.get("rusername"));
											comList.add(comMap);
										}
										map.put("commentlist",comList);
										map.put("commentcount",c.get("commentcount"));
									}else{
										map.put("commentlist",comList);
										map.put("commentcount","0");
									}
									mapList.add(map);
								}
							}
							
							// These ids are read only after the reply rows have been built, so a
							// parse error in a row leaves them with their earlier values.
							hid_tid = j.getJSONObject(0).getString("tid");
							hid_fid = j.getJSONObject(0).getString("fid");
							hid_pid = j.getJSONObject(0).getString("pid");
						}else{
							// On later pages every entry is a reply, so rows are taken from index
							// 0.
							if(j!=null&&j.length()>0){
								// Same row and comment mapping as the page-1 branch above.
								for(int i=0;i<j.length();i++){
									JSONObject c = j.getJSONObject(i);
									Map<String,Object> map = new HashMap<String,Object>();
									map.put("message",c.get("message"));
									map.put("author",c.get("author"));
									map.put("dateline",c.get("dateline"));
									map.put("authorid",c.get("authorid"));
									String imageurl = CommonUtil.getImageUrl(c.get("authorid").toString(), "middle");
									map.put("imageurl",imageurl);
									map.put("pid",c.get("pid"));
									map.put("tid",c.get("tid"));
									map.put("fid",c.get("fid"));
									List<Map<String,Object>> comList = new ArrayList<Map<String,Object>>();
									if(!c.get("commentcount").toString().equals("0")){
										JSONArray l = c.getJSONArray("commentlist");
										for(int q=0;q<l.length();q++){
											JSONObject com = l.getJSONObject(q);
											Map<String,Object> comMap = new HashMap<String,Object>();
											comMap.put("id",com.get("id"));
											comMap.put("tid",com.get("tid"));
											comMap.put("pid",com.get("pid"));
											comMap.put("author",com.get("author"));
											comMap.put("authorid",com.get("authorid"));
											comMap.put("dateline",com.get("dateline"));
											comMap.put("comment",com.get("comment"));
											comMap.put("ruid",com.get("ruid"));
											comMap.put("rusername",com.get("rusername"));
											comList.add(comMap);
										}
										map.put("commentlist",comList);
										map.put("commentcount",c.get("commentcount"));
									}else{
										map.put("commentlist",comList);
										map.put("commentcount","0");
									}
									mapList.add(map);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A failed parse skips initHeaderData, but the rows added before the error are
					// still passed to the list.
					parsed = false;
				}
			}
			// The result is not used; data reaches onPostExecute through the task's fields and the
			// activity's fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Without a network response only the pull-down spinner is stopped, and the rest is
			// handed to commonUtil.setNetworkMethod.
			if(Net){
				if(index==DRAG_INDEX){
					detail_left_pro.setVisibility(View.GONE);
					// A deleted thread shows a toast and closes the screen with the exit
					// animation.
					if(success.equals("0")){
						Toast.makeText(DetailLeftActivity.this, "该内容已被删除", Toast.LENGTH_SHORT).show();
						DetailLeftActivity.this.finish();
						overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
					}else{
						if(parsed) initHeaderData();
						// The adapter is created by the first page-1 result; later reloads swap
						// its list and notify it, which keeps the list's header and position.
						if(detailLeftAdapter!=null){
							detailLeftAdapter.mList = mapList;
							detailLeftAdapter.notifyDataSetChanged();
						}else{
							detailLeftAdapter = new DetailLeftAdapter(DetailLeftActivity.this, mapList, DetailLeftActivity.this, formhash);
							detail_left_listview.setAdapter(detailLeftAdapter);
						}
						
						detail_left_listview.onRefreshComplete();
						// nextpage 0 marks loading as finished, so the list stops asking for more
						// pages.
						if(nextpage==0) detail_left_listview.onLoadMoreComplete(true);
						else detail_left_listview.onLoadMoreComplete(false);
					}
					
				}else{
					// Appends the next page's rows; this expects a page-1 result to have created
					// the adapter already.
					detailLeftAdapter.mList.addAll(mapList);
					detailLeftAdapter.notifyDataSetChanged();
					if(nextpage==0) detail_left_listview.onLoadMoreComplete(true);
					else detail_left_listview.onLoadMoreComplete(false);
				}
			}else{
				if(index==DRAG_INDEX){
					detail_left_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
		
	}

	/**
	 * A pull-down reloads page 1 and replaces every row.
	 */
	@Override
	public void onRefresh() {
		// Without a network no request is made and the refresh is just completed.
		if(commonUtil.isNetworkAvailable())
			new GetDetailData(DRAG_INDEX).execute();
		else
			detail_left_listview.onRefreshComplete();
	}

	/**
	 * Asks for the next page; without a network no request is started and the list's load-more
	 * state is not changed here.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable())
			new GetDetailData(DRAG_MORE).execute();
	}
	
}
