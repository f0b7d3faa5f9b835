/*
 * Shows one board's threads as a paged list inside a pull-to-zoom list view, and handles sharing
 * the board, deleting the board, and deleting a chosen thread. GetDetail fetches one page on a
 * background thread and fills the fields read by later steps: the form hash, the board name and
 * icon, and the ownership and follow flags. On the main thread it then builds the adapter on the
 * first load, or replaces or extends its list on later loads. The list view calls onLoadMore to
 * fetch the next page. Each network action first checks connectivity, and a null JSON response is
 * handled as a network failure.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.JoinTheBoard;
import com.mp.ju.one.LinkDetail;
import com.mp.ju.they.CompanyDetail;
import com.mp.ju.they.DoLikeByNote;
import com.mp.ju.they.FindContentAdapter;
import com.mp.ju.they.HomePage;
import com.mp.ju.they.TheyComment;
import com.mp.ju.they.TheyDetail2;
import com.mp.ju.they.TouZiDetail;
import com.mp.ju.they.ZhongChuangDetail;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.mp.ju.utils.PullToZoomListViewByBoard;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Board detail screen: loads one board's threads page by page into a pull-to-zoom list, and offers
 * follow/edit, share and per-thread actions. The board id comes from the "ctid" intent extra and
 * is kept per instance; the static field mirrors the id of the screen most recently resumed.
 */
public class MyBoardDetailActivity extends Activity implements PullToZoomListViewByBoard.OnRefreshLoadingMoreListener{
	/**
	 * Supplies the connectivity check, image URL helpers, server constants and the network-failure
	 * handler used after failed requests.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Sends each HTTP request in this class; the callers treat a null JSONObject from it as no
	 * network.
	 */
	private JSONParser jp=new JSONParser(this);
	//参数
	private int DRAG_INDEX = 1;
	/**
	 * DRAG_MORE and the DRAG_INDEX flag above it are the two modes GetDetail accepts: reload from
	 * page 1, or append the next page.
	 */
	private int DRAG_MORE = 2;
	/**
	 * The page last requested by GetDetail; it is reset to 1 on a reload and is changed on the
	 * background thread before the request is sent.
	 */
	private int page = 1;
	private int nextpage = 1;
	/**
	 * Rows of the most recently fetched page only, one map per thread. A load-more replaces this
	 * field with the new page before appending it to the adapter.
	 */
	private List<Map<String, Object>> mapList = new ArrayList<Map<String,Object>>();
	/**
	 * Token from the latest page response, sent back with the delete requests and passed to the
	 * adapter.
	 */
	private String formhash = "";
	private String name = "";
	/**
	 * Like isfollowed below, this holds the server's flag as a string, and "1" means true;
	 * together they choose the label passed to SetData.
	 */
	private String ismycreated = "";
	private String isfollowed = "";
	private String uid = "";
	private String image = "";
	/**
	 * The share fields and deleteuid describe the thread picked for the more menu and must be set
	 * before showMoreDialog runs; DoDelete also reads shareTid.
	 */
	private String shareTid = "";
	private String shareTitle = "";
	private String shareMessage = "";
	private String shareUrl = "";
	private String deleteuid = "";
	/**
	 * Stays null until the first successful page-1 load, which is how onPostExecute tells the
	 * first load from a later reload.
	 */
	private FindContentAdapter findContentAdapter;
	//动态
	private TextView my_board_detail_title;
	private ImageView my_board_detail_back;
	private RelativeLayout my_board_detail_pro;
	private RelativeLayout my_board_detail_refere;
	private PullToZoomListViewByBoard my_board_detail_listview;
	private TextView my_board_detail_button;
	private ImageView my_board_detail_share;
	private TextView my_board_detail_follow;
	//属性
	private View header;
	private ImageView find_content_item_photo;
	private ImageView find_content_item_image;
	private ImageView find_content_item_more;
	private TextView find_content_item_time;
	private TextView find_content_item_name;
	private TextView find_content_item_content;
	private TextView find_content_item_username;
	private TextView find_content_item_image_count;
	private TextView find_content_item_comment_count;
	private LinearLayout find_content_item_image_layout;
	private TextView find_content_item_say;
	private LinearLayout find_content_item_comment_layout;
	//编辑
	private View my_board_edit_view;
	/**
	 * Public and static, so it holds the board id of whichever instance last ran initAttr or
	 * onResume, not necessarily this one.
	 */
	public static String ctid = "";
	/**
	 * This instance's own board id, read from the "ctid" extra. It is used in every request URL
	 * and copied back into the static field on resume.
	 */
	private String boardCtid = "";
	/**
	 * The first page is requested only when the network is available. Otherwise no request is
	 * made, and the views keep their layout state until a later action triggers a load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_board_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		if(commonUtil.isNetworkAvailable()){
			new GetDetail(DRAG_INDEX).execute();
		}
	}
	/**
	 * Binds the views, records the board id and the stored user id, and registers this activity as
	 * the list's refresh and load-more listener.
	 */
	private void initAttr() {
		boardCtid = getIntent().getStringExtra("ctid");
		ctid = boardCtid;
		my_board_detail_title = (TextView) findViewById(R.id.my_board_detail_title);
		my_board_detail_back = (ImageView) findViewById(R.id.my_board_detail_back);
		my_board_detail_pro = (RelativeLayout) findViewById(R.id.my_board_detail_pro);
		my_board_detail_refere = (RelativeLayout) findViewById(R.id.my_board_detail_refere);
		my_board_detail_listview = (PullToZoomListViewByBoard) findViewById(R.id.my_board_detail_listview);
		my_board_detail_listview.setOnRefreshListener(this);
		my_board_detail_button = (TextView) findViewById(R.id.my_board_detail_button);
		my_board_detail_share = (ImageView) findViewById(R.id.my_board_detail_share);
		my_board_detail_follow = (TextView) findViewById(R.id.my_board_detail_follow);
		my_board_edit_view = findViewById(R.id.my_board_edit_view);
		// Falls back to an empty string when no user id has been saved in the "userinfo"
		// preferences.
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		// The back arrow and the system back key both clear MyApplication.boardLongClick before
		// leaving, and both play the reverse slide animation.
		my_board_detail_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.boardLongClick=false;
				finish();
				// Called after finish so the closing transition uses these animations instead of
				// the default ones.
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	private void initHeader() {
		header = LayoutInflater.from(this).inflate(R.layout.find_content_item, null);
		find_content_item_photo = (ImageView) header.findViewById(R.id.find_content_item_photo);
		find_content_item_image = (ImageView) header.findViewById(R.id.find_content_item_image);
		find_content_item_more = (ImageView) header.findViewById(R.id.find_content_item_more);
		find_content_item_username = (TextView) header.findViewById(R.id.find_content_item_username);
		find_content_item_say = (TextView) header.findViewById(R.id.find_content_item_say);
		find_content_item_time = (TextView) header.findViewById(R.id.find_content_item_time);
		find_content_item_name = (TextView) header.findViewById(R.id.find_content_item_name);
		find_content_item_content = (TextView) header.findViewById(R.id.find_content_item_content);
		find_content_item_image_count = (TextView) header.findViewById(R.id.find_content_item_image_count);
		find_content_item_comment_count = (TextView) header.findViewById(R.id.find_content_item_comment_count);
		find_content_item_image_layout = (LinearLayout) header.findViewById(R.id.find_content_item_image_layout);
		find_content_item_comment_layout = (LinearLayout) header.findViewById(R.id.find_content_item_comment_layout);	
	}
	/**
	 * Same exit path as the back arrow: it clears the shared flag and then applies the reverse
	 * animation.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		MyApplication.boardLongClick=false;
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	/**
	 * Runs only once, on the first successful page-1 load. The click handler reads name and
	 * boardCtid when it is clicked, so it shares the latest board name.
	 */
	private void initTitle() {
		//设置分享按钮
		my_board_detail_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(MyBoardDetailActivity.this, "看板详情页点击分享按钮");
				// Logs an analytics event, then opens the share popup with the board name as text
				// and a board page URL built from the server base and boardCtid.
				new SharePopup(MyBoardDetailActivity.this, "我在KissFire发现了看板", name, CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP+"forum.php?mod=collection&action=view&ctid="+boardCtid, new View(MyBoardDetailActivity.this));
			}
		});
	}
	private void initHeaderData() {
		my_board_detail_listview.addHeaderView(header);
		final String photo = CommonUtil.getImageUrl(mapList.get(0).get("authorid").toString(), "middle");
		find_content_item_photo.setImageResource(R.drawable.empty_photo);
		find_content_item_photo.setTag(photo);
		ImageLoader.getInstance().loadImage(photo, new SimpleImageLoadingListener(){
			public void onLoadingComplete(String imageUri,
					View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if(photo.equals(find_content_item_photo.getTag().toString())){
					find_content_item_photo.setImageBitmap(loadedImage);
				}
			}
		});
		find_content_item_username.setText(mapList.get(0).get("author").toString());
		find_content_item_time.setText(Html.fromHtml(mapList.get(0).get("dateline").toString()));
		//点击头像用户名显示个人主页
		find_content_item_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyBoardDetailActivity.this, Them.class);
				intent.putExtra("uid", mapList.get(0).get("authorid").toString());
				intent.putExtra("username", mapList.get(0).get("author").toString());
				startActivity(intent);
			}
		});
		find_content_item_username.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyBoardDetailActivity.this, Them.class);
				intent.putExtra("uid", mapList.get(0).get("authorid").toString());
				intent.putExtra("username", mapList.get(0).get("author").toString());
				startActivity(intent);
			}
		});
		
		if(mapList.get(0).get("isliked").toString().equals("0")){
			find_content_item_image.setImageResource(R.drawable.islike2);
			find_content_item_image.setTag("0");
		}else{
			find_content_item_image.setImageResource(R.drawable.isliked2);
			find_content_item_image.setTag("1");
		}
		find_content_item_image_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.LikeRefere = true;
				if(commonUtil.isNetworkAvailable()){
					if(find_content_item_image.getTag().toString().equals("1")){
						find_content_item_image.setTag("0");
						find_content_item_image.setImageResource(R.drawable.islike2);
						int likeCount = Integer.parseInt(mapList.get(0).get("liketimes").toString()) - 1;
						find_content_item_image_count.setText(likeCount+"");
						mapList.get(0).put("isliked", "0");
						mapList.get(0).put("liketimes", likeCount+"");
						new DoLikeByNote(MyBoardDetailActivity.this, "1", mapList.get(0).get("tid").toString(), formhash).execute();
					}else{
						find_content_item_image.setTag("1");
						find_content_item_image.setImageResource(R.drawable.isliked2);
						int likeCount = Integer.parseInt(mapList.get(0).get("liketimes").toString()) + 1;
						find_content_item_image_count.setText(likeCount+"");
						mapList.get(0).put("isliked", "1");
						mapList.get(0).put("liketimes", likeCount+"");
						new DoLikeByNote(MyBoardDetailActivity.this, "0", mapList.get(0).get("tid").toString(), formhash).execute();
					}
				}
			}
		});
		//设置评论按钮
		find_content_item_comment_count.setText(mapList.get(0).get("replies").toString());
		find_content_item_comment_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mapList.get(0).get("special").toString().equals("11")){
					Intent intent = new Intent(MyBoardDetailActivity.this, TheyComment.class);
					intent.putExtra("tid", mapList.get(0).get("tid").toString());
					startActivity(intent);
				}else{
					Intent intent = new Intent(MyBoardDetailActivity.this, DetailLeftActivity.class);
					intent.putExtra("tid", mapList.get(0).get("tid").toString());
					intent.putExtra("title", mapList.get(0).get("replies").toString()+"条评论");
					if(!mapList.get(0).get("threadsrclink").toString().equals("")){
						intent.putExtra("url", mapList.get(0).get("threadsrclink").toString());
					}
					startActivity(intent);
				}
			}
		});
		//设置喜欢数
		find_content_item_image_count.setText(mapList.get(0).get("liketimes").toString());
		//设置话题名称
		find_content_item_name.setText(Html.fromHtml(mapList.get(0).get("subject").toString()));
		//设置话题内容
		if(mapList.get(0).get("message").toString().length()>100){
			find_content_item_content.setText(Html.fromHtml(mapList.get(0).get("message").toString().substring(0, 100)+"..."));
		}else{
			find_content_item_content.setText(Html.fromHtml(mapList.get(0).get("message").toString()));
		}
		//点击下拉按钮
		find_content_item_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareTid = mapList.get(0).get("tid").toString();
				shareUrl = mapList.get(0).get("threadsrclink").toString();
				shareTitle = mapList.get(0).get("subject").toString();
				shareMessage = mapList.get(0).get("message").toString();
				deleteuid = mapList.get(0).get("authorid").toString();
				showMoreDialog();
			}
		});
		//实现点击跳转
		find_content_item_content.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication.clickPosition = 0;
				String tid = mapList.get(0).get("tid").toString();
				if(mapList.get(0).get("fid").toString().equals("36")){
					Intent intent = new Intent(MyBoardDetailActivity.this, LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", mapList.get(0).get("threadsrclink").toString());
					intent.putExtra("title", mapList.get(0).get("subject").toString());
					intent.putExtra("message", mapList.get(0).get("message").toString());
					intent.putExtra("likecount", mapList.get(0).get("liketimes").toString());
					intent.putExtra("isliked", mapList.get(0).get("isliked").toString());
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("2")){
					Intent intent = new Intent(MyBoardDetailActivity.this, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("50")){
					Intent intent = new Intent(MyBoardDetailActivity.this, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("51")){
					Intent intent = new Intent(MyBoardDetailActivity.this, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("37")){
					Intent intent = new Intent(MyBoardDetailActivity.this, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "产品");
					intent.putExtra("url", mapList.get(0).get("threadsrclink").toString());
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("47")){
					Intent intent = new Intent(MyBoardDetailActivity.this, CompanyDetail.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("40")){
					Intent intent = new Intent(MyBoardDetailActivity.this, ZhongChuangDetail.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("43")){
					Intent intent = new Intent(MyBoardDetailActivity.this, TouZiDetail.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}else if(mapList.get(0).get("fid").toString().equals("45")){
					Intent intent = new Intent(MyBoardDetailActivity.this, TheyDetail2.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			}
		});
	}
	/**
	 * Besides restoring the static board id, this copies the like state of a thread changed on
	 * another screen back into the adapter row. MyApplication carries that state, with -1 or "-1"
	 * meaning unset.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the static id, because a board screen opened on top of this one may have
		// overwritten it with its own id.
		ctid = boardCtid;
		if(findContentAdapter != null){
			// For example, clickPosition 3, clickisLiked "1" and clickCount 12 set row 3's isliked
			// to "1" and liketimes to "12", then redraw the list. If the list has 3 or fewer rows,
			// nothing is written and the values are left in place.
			if(MyApplication.clickPosition != -1){
				if(findContentAdapter.mList.size()>MyApplication.clickPosition){
					// A position with no changed like state only resets the shared values and does
					// not touch the row.
					if(!MyApplication.clickisLiked.equals("-1")){
						findContentAdapter.mList.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
						findContentAdapter.mList.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount+"");
						findContentAdapter.notifyDataSetChanged();
					}
					// Resets the shared values so the same change is not applied again on the next
					// resume.
					MyApplication.clickPosition = -1;
					MyApplication.clickisLiked = "-1";
					MyApplication.clickCount = -1;
				}
			}
		}
		// Resumes the analytics session, which onPause closes, and initialises the second
		// analytics SDK with the application context.
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	private void showEditPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.my_board_edit, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		final PopupWindow pop = new PopupWindow(view, width / 2, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);// 设置非PopupWindow区域可触摸
		pop.setFocusable(true);// 设置PopupWindow可获得焦点
		pop.showAsDropDown(my_board_edit_view, -width/4, 0);

		TextView my_board_edit_delete = (TextView) view.findViewById(R.id.my_board_edit_delete);
		my_board_edit_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog();
				pop.dismiss();
			}
		});
	}
	/**
	 * Asks for confirmation before deleting the whole board. It uses the shared exit dialog layout
	 * and replaces its title and message text.
	 */
	public void showDeleteDialog(){
		View inputDialog = LayoutInflater.from(this).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// Uses zero spacing so the inflated layout fills the dialog without the default padding.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("删除提示");
		exit_message.setText("确定要删除当前看板及看版内所有条目？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starts the removal only with network, and the dialog stays open while the
				// request runs; DeleteBoard finishes the activity on success.
				if(commonUtil.isNetworkAvailable()){
					new DeleteBoard().execute();
				}
			}
		});
	}
	/**
	 * Removes this board on the server. The result is null when no response arrived, or the
	 * server's data.result string otherwise, which becomes "" if that field cannot be read.
	 */
	class DeleteBoard extends AsyncTask<String, String, String>{
		boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> las = new ArrayList<NameValuePair>();
			las.add(new BasicNameValuePair("formhash", formhash));
			las.add(new BasicNameValuePair("ctid", boardCtid));
			// The board id is sent both in the query string and as a POST field, together with the
			// current form hash.
			String url = CommonUtil.SERVER_IP+"forum.php?mod=collection&action=edit&op=remove&ctid="+boardCtid+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", las);
			String result = null;
			// Net records the failure for onPostExecute, because only a network failure leaves
			// result null.
			if(json == null){
				Net = false;
			}else{
				result = "";
				try {
					result = json.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		
		
		/**
		 * "1" counts as success: it clears the long-click flag, sets BoardRefere so other screens
		 * reload their boards, and closes this screen. Any other value shows the failure toast.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(result.equals("1")){
					MyApplication.boardLongClick=false;
					MyApplication.BoardRefere = true;
					Toast.makeText(MyBoardDetailActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(MyBoardDetailActivity.this, "删除失败！", Toast.LENGTH_SHORT).show();
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
		
	}
	/*
	 * 获取列表
	 */
	class GetDetail extends AsyncTask<String, String, String>{
		/**
		 * Set to false on the background thread when no response arrived, and read on the main
		 * thread in onPostExecute.
		 */
		boolean Net = true;
		/**
		 * Either DRAG_INDEX or DRAG_MORE; it chooses both how the page counter moves and how the
		 * rows reach the adapter.
		 */
		private int index;
		public GetDetail(int index) {
			super();
			this.index = index;
		}
		@Override
		protected String doInBackground(String... params) {
			// DRAG_INDEX resets to page 1. Any other index advances the page counter. The counter
			// is incremented here, on the background thread, before the request is sent. A
			// load-more that gets no response steps it back, so a retry asks for the same page.
			if(index == DRAG_INDEX){
				page = 1;
			}else{
				page++;
			}
			// A new list is made before the request, so a failed request or a parse error leaves
			// mapList empty or holding only the rows parsed before the error.
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> las = new ArrayList<NameValuePair>();
			// The request asks for the page computed above. For example, a second load-more after
			// the first page sends page=3.
			String url = CommonUtil.SERVER_IP+"forum.php?mod=collection&action=view&androidflag=1&ctid="+boardCtid+"&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", las);
			if(json == null){
				Net = false;
				if(index == DRAG_MORE){
					page--;
				}
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// These header fields are overwritten on every successful response, including
					// load-more pages, so they always reflect the latest page.
					formhash = data.get("formhash").toString();
					nextpage = data.getInt("nextpage");
					ismycreated = data.get("ismycreated").toString();
					isfollowed = data.get("isfollowed").toString();
					name = data.get("name").toString();
					// The icon path is relative, and prefixing the server base gives the full URL
					// shown in the zoom header.
					image = CommonUtil.SERVER_IP+data.getString("icon");
					JSONArray arrayList = data.getJSONArray("list");
					// Copies a fixed set of fields from each thread entry into a map keyed by the
					// same names, in server order, for the adapter and the click handlers.
					for(int j=0;j<arrayList.length();j++){
						JSONObject d = arrayList.getJSONObject(j);
						Map<String,Object> map2=new HashMap<String,Object>();
						// Each row built here is marked with "index" set to "1" for the adapter.
						map2.put("index", "1");
						map2.put("tid", d.get("tid"));
						map2.put("subject", d.get("subject"));
						map2.put("replies", d.get("replies"));
						map2.put("liketimes", d.get("liketimes"));
						map2.put("collections", d.get("collections"));
						map2.put("authorid", d.get("authorid"));
						map2.put("author", d.get("author"));
						map2.put("dateline", d.get("dateline"));
						map2.put("fid", d.get("fid"));
						map2.put("special", d.get("special"));
						map2.put("specialname", d.get("specialname"));
						map2.put("message", d.get("message"));
						map2.put("isliked", d.get("isliked"));
						map2.put("threadsrclink", d.get("threadsrclink"));
						
						mapList.add(map2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		/**
		 * Runs on the main thread. On the first page-1 load it builds the screen; a later reload
		 * swaps the adapter's list, and a load-more appends the new page.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(index == DRAG_INDEX){
					// The first load hides the progress and refresh views, attaches the adapter,
					// and passes the name, form hash and board id to the list view along with the
					// title and follow views.
					if(findContentAdapter==null){
						initTitle();
						my_board_detail_pro.setVisibility(View.GONE);
						my_board_detail_refere.setVisibility(View.GONE);
						findContentAdapter = new FindContentAdapter(MyBoardDetailActivity.this, mapList, formhash);
						my_board_detail_listview.setAdapter(findContentAdapter);
						// The label is "编辑" when this user created the board, "已关注" when they
						// follow it, and "+关注" otherwise.
						if(ismycreated.equals("1")){
							my_board_detail_listview.SetData(name, "编辑", formhash, boardCtid,my_board_detail_title,my_board_detail_follow);
						}else{
							if(isfollowed.equals("1")){
								my_board_detail_listview.SetData(name, "已关注", formhash, boardCtid,my_board_detail_title,my_board_detail_follow);
							}else{
								my_board_detail_listview.SetData(name, "+关注", formhash, boardCtid,my_board_detail_title,my_board_detail_follow);
							}
						}
						// Loads the board icon into the list's zoom header image, cropped to fill
						// it.
						ImageLoader.getInstance().displayImage(image, my_board_detail_listview.getHeaderView());
						my_board_detail_listview.getHeaderView().setScaleType(ScaleType.CENTER_CROP);
					}else{
						// A reload, such as the one after a thread is deleted, swaps in the fresh
						// page-1 rows instead of building a new adapter.
						findContentAdapter.mList = mapList;
						findContentAdapter.notifyDataSetChanged();
					}
				}else{
					// Appends the new page after the rows already shown; this relies on the
					// adapter made by the first page load.
					findContentAdapter.mList.addAll(mapList);
					findContentAdapter.notifyDataSetChanged();
				}
			}else{
				// Passes the failure to CommonUtil; after a failed load-more, the page counter has
				// already been stepped back.
				commonUtil.setNetworkMethod();
			}
		}
		
	}
	/**
	 * Opens a full-screen menu for the thread described by the share fields. It offers adding the
	 * thread to a board, sharing it, cancelling, and deleting it when the current user wrote it.
	 */
	private void showMoreDialog() {
		View menu = LayoutInflater.from(this).inflate(R.layout.index_list_dialog, null);
		// Full width and height, so the layout's backdrop covers the screen; tapping that backdrop
		// layout dismisses the menu.
		final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Anchored to its own content view with the popup animation style, and focusable so that
		// back and outside touches close it.
		pop.showAsDropDown(menu);
		RelativeLayout index_list_dialog_layout = (RelativeLayout) menu.findViewById(R.id.index_list_dialog_layout);
		TextView index_list_dialog_add = (TextView) menu.findViewById(R.id.index_list_dialog_add);
		TextView index_list_dialog_share = (TextView) menu.findViewById(R.id.index_list_dialog_share);
		TextView index_list_dialog_cancel = (TextView) menu.findViewById(R.id.index_list_dialog_cancel);
		LinearLayout index_list_dialog_delete = (LinearLayout) menu.findViewById(R.id.index_list_dialog_delete);
		// The user id is read again from preferences when the menu opens, so the login check and
		// the delete check use the current value.
		final String id = getSharedPreferences("userinfo", 0).getString("uid", "");
		index_list_dialog_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		index_list_dialog_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no saved user id, it opens the login screen instead of the add-to-board
				// screen; the menu closes in either case.
				if(id.equals("")){
					startActivity(new Intent(MyBoardDetailActivity.this, LoginActivity.class));
				}else{
					Intent intent = new Intent(MyBoardDetailActivity.this, JoinTheBoard.class);
					intent.putExtra("tid", shareTid);
					startActivity(intent);
				}
				pop.dismiss();
			}
		});
		index_list_dialog_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new SharePopup(MyBoardDetailActivity.this, shareTitle, shareMessage, CommonUtil.SHARE_IMAGE, shareUrl, new View(MyBoardDetailActivity.this));
				pop.dismiss();
			}
		});
		index_list_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		// The delete row is made visible and wired up only when the saved user id equals the
		// chosen thread's author id.
		if(id.equals(deleteuid)){
			index_list_dialog_delete.setVisibility(View.VISIBLE);
			index_list_dialog_delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDeleteDialogs();
					pop.dismiss();
				}
			});
		}
	}
	/**
	 * Asks for confirmation before deleting the chosen thread, using the same dialog layout as the
	 * board deletion with different text.
	 */
	private void showDeleteDialogs() {
		View inputDialog = LayoutInflater.from(this).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("KissFire");
		exit_message.setText("确定要删除当前主题么？");
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog closes whether or not the request was started, so no confirmation
				// stays open while offline.
				if(commonUtil.isNetworkAvailable()){
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}
	/**
	 * Deletes the thread whose id is in shareTid. The result follows the same null, empty or
	 * server-value pattern as DeleteBoard, here taken from data.success.
	 */
	class DoDelete extends AsyncTask<String, String, String>{
		boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> las = new ArrayList<NameValuePair>();
			// The tid, form hash and submit flag go out as POST fields and are repeated in the
			// query string of the URL below.
			las.add(new BasicNameValuePair("fromhash", formhash));
			las.add(new BasicNameValuePair("tid", shareTid));
			las.add(new BasicNameValuePair("submitdelete", "1"));
			String url = CommonUtil.SERVER_IP+"forum.php?mod=threaddeletecp&op=delete&tid="+shareTid+"&formhash="+formhash+"&androidflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", las);
			String result = null;
			if(json == null){
				Net = false;
			}else{
				result = "";
				try {
					// Uses get plus toString, so a numeric success value such as 1 still compares
					// equal to "1" in onPostExecute.
					result = json.getJSONObject("data").get("success").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// On success it sets the refresh flags that other screens read, shows a toast, and
				// reloads page 1 so the deleted thread leaves the list.
				if(result.equals("1")){
					MyApplication.PostRefere = true;
					HomePage.Refere = true;
					Toast.makeText(MyBoardDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
					if(commonUtil.isNetworkAvailable()){
						new GetDetail(DRAG_INDEX).execute();
					}
				}else{
					Toast.makeText(MyBoardDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
	/**
	 * Closes the analytics session opened in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Called by the list view when the user scrolls for more rows; without network no request is
	 * made and the page counter does not change.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetDetail(DRAG_MORE).execute();
		}
	}
}
