/*
 * Shows the detail page of one place thread loaded from the server. The page has a list header
 * with the image, title, intro, address, map, tags and related companies, and below it the
 * thread's replies in a DragListView with pull-to-refresh and load-more. onCreate inflates the
 * header, binds the views, sets up the map and reverse-geocodes the location held in
 * MyApplication, then starts ZhongChuangDetailData. That task fills the activity's string fields
 * and lists on a background thread; its onPostExecute either rebuilds the header through initData
 * and resets the adapter for page 1, or appends rows for later pages. The static refereState flag
 * makes onResume reload page 1.
 */
package com.mp.ju.they;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.one.DetailLeftAdapter;
import com.mp.ju.one.DetailLeftCommentActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.DragListView.OnRefreshLoadingMoreListener;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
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

/**
 * 众创详情
 */
@SuppressLint("InflateParams")
public class ZhongChuangDetail extends Activity implements OnGeocodeSearchListener, OnRefreshLoadingMoreListener {

	/**
	 * Both helpers take the activity as their context; jp performs the HTTP request in the
	 * background task and commonUtil supplies the network check and the server prefix.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	
	/**
	 * Inflated in onCreate and attached as the list header, so most detail views are found in it
	 * rather than in the content view.
	 */
	private View header;
	private RelativeLayout zhongchuang_detail_pro;
	private DragListView zhongchuang_detail_listview;
	
	/**
	 * tid comes from the launching intent, pid and fid from the first details entry of page 1, and
	 * formhash from every response; all of them are passed on to the comment, like and adapter
	 * code.
	 */
	private String tid = "";
	private String pid = "";
	private String fid = "";
	private String uid = "";
	private String formhash = "";
	
	/**
	 * Filled by doInBackground and read by initData; org.json's getString turns a JSON null into
	 * the text "null", which is why later checks compare against "null" as well as the empty
	 * string.
	 */
	private String subject = "";
	private String isliked = "";
	private String liketimes = "";
	private String image = "";
	private String managersusername = "";
	private String message = "";
	private String managersuid = "";
	private String placeaddress = "";
	private String mapapimark = "";
	private String placeemail = "";
	private String placewebsite = "";
	private String placephone = "";
	private String placeintro = "";
	private String middleimageurl = "";
	
	private String[] placetags = new String[0];
	/**
	 * Replaced with a new list at the start of every task run, so it holds only the companies of
	 * the latest response.
	 */
	private List<Map<String, Object>> companysList = new ArrayList<Map<String, Object>>();
	
	/**
	 * page is the page last requested; nextpage is read from the response, and 0 marks the last
	 * page. DRAG_INDEX and DRAG_MORE tell the task whether to reload page 1 or append the next
	 * page.
	 */
	private int page = 1;
	private int nextpage = 1;
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;

	private RelativeLayout zhongchuang_detail_comment_layout;
	
	private RelativeLayout zhongchuang_detail_like_layout;
	private ImageView zhongchuang_detail_like_image;
	private TextView zhongchuang_detail_like_count;
	
	private ImageView zhongchuang_detail_back;
	private ImageView zhongchuang_detail_share;
	
	private TextView zhongchuang_detail_title;
	private ImageView zhongchuang_detail_image;
	private TextView zhongchuang_detail_username;
	private TextView zhongchuang_detail_we;
	private TextView zhongchuang_detail_addr;
	private TextView zhongchuang_detail_messages;
	private TextView zcdh_comment;
	
	private View zhongchuang_detail_map_bottom_view;
	private View zhongchuang_detail_map_topview;
	private ImageView zcdh_message_image;
	private LinearLayout zcdh_message_placetags;
	private LinearLayout zcdh_companys_outside_layout;
	private LinearLayout zcdh_companys_layout;
	private TextView zcdh_companys_more;
	
	private DetailLeftAdapter detailLeftAdapter;
	
	/**
	 * When true at onResume it is cleared and page 1 is fetched again.
	 */
	public static boolean refereState = false;
	
	/**
	 * The map view lives in the header, so each lifecycle callback below forwards to it; aMap, the
	 * marker and the geocoder are created once in init.
	 */
	private MapView zhongchuang_detail_mapview;
	private AMap aMap;
	private GeocodeSearch geocoderSearch;
	private Marker regeoMarker;
	private LatLonPoint latLonPoint;
	
	/**
	 * The order matters: the header must be inflated before initAttr looks up its views, and
	 * mapview.onCreate must run before init calls getMap. init must also come before getAddress,
	 * which uses the geocoder it creates.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhongchuang_detail);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		header = LayoutInflater.from(this).inflate(R.layout.zhongchuang_deatil_header, null);
		
		initAttr();
		zhongchuang_detail_mapview = (MapView) header.findViewById(R.id.zhongchuang_detail_mapview);
		zhongchuang_detail_mapview.onCreate(savedInstanceState);
		init();
		// LatLonPoint takes latitude first, so mysmall is used as latitude and mybig as longitude;
		// this first position is replaced once the thread's own map mark is parsed.
		latLonPoint = new LatLonPoint(MyApplication.mysmall, MyApplication.mybig);
		getAddress(latLonPoint);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 15));
		
		// With no network no request starts, and the progress overlay stays visible until a later
		// refresh succeeds.
		if (commonUtil.isNetworkAvailable()) {
			new ZhongChuangDetailData(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr() {
		
		// May be null when the extra is absent; it is concatenated straight into the request and
		// share URLs.
		tid = getIntent().getStringExtra("tid");
		SharedPreferences userInfoPre = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// An empty uid stands for a logged-out user and makes the like button open the login
		// screen.
		uid = userInfoPre.getString("uid", "");
		
		zhongchuang_detail_back = (ImageView)findViewById(R.id.zhongchuang_detail_back);
		zhongchuang_detail_share = (ImageView)findViewById(R.id.zhongchuang_detail_share);
		zhongchuang_detail_back.setFocusable(true);
		zhongchuang_detail_back.setEnabled(true);
		
		zhongchuang_detail_pro = (RelativeLayout)findViewById(R.id.zhongchuang_detail_pro);
		zhongchuang_detail_listview = (DragListView)findViewById(R.id.zhongchuang_detail_listview);
		zhongchuang_detail_listview.setOnRefreshListener(this);
		zhongchuang_detail_comment_layout = (RelativeLayout)findViewById(R.id.zhongchuang_detail_comment_layout);
		zhongchuang_detail_like_layout = (RelativeLayout) findViewById(R.id.zhongchuang_detail_like_layout);
		zhongchuang_detail_like_image = (ImageView)findViewById(R.id.zhongchuang_detail_like_image);
		zhongchuang_detail_like_count = (TextView)findViewById(R.id.zhongchuang_detail_like_count);
		
		zhongchuang_detail_image = (ImageView)header.findViewById(R.id.zhongchuang_detail_image);
		zhongchuang_detail_title = (TextView)header.findViewById(R.id.zhongchuang_detail_title);
		zhongchuang_detail_username = (TextView)header.findViewById(R.id.zhongchuang_detail_username);
		zhongchuang_detail_we = (TextView)header.findViewById(R.id.zhongchuang_detail_we);
		zhongchuang_detail_addr = (TextView)header.findViewById(R.id.zhongchuang_detail_addr);
		zhongchuang_detail_messages = (TextView)header.findViewById(R.id.zhongchuang_detail_messages);
		zcdh_comment = (TextView)header.findViewById(R.id.zcdh_comment);
		
		zhongchuang_detail_map_bottom_view = (View)header.findViewById(R.id.zhongchuang_detail_map_bottom_view);
		zhongchuang_detail_map_topview = (View)header.findViewById(R.id.zhongchuang_detail_map_topview);
		zcdh_message_image = (ImageView)header.findViewById(R.id.zcdh_message_image);
		zcdh_message_placetags = (LinearLayout)header.findViewById(R.id.zcdh_message_placetags); 

		zcdh_companys_outside_layout = (LinearLayout)header.findViewById(R.id.zcdh_companys_outside_layout);
		zcdh_companys_layout = (LinearLayout)header.findViewById(R.id.zcdh_companys_layout);
		zcdh_companys_more = (TextView)header.findViewById(R.id.zcdh_companys_more);
		
		// Added here, before any adapter is set in onPostExecute, so the header sits above the
		// reply rows.
		zhongchuang_detail_listview.addHeaderView(header);
		
		zhongchuang_detail_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the same reverse transition as onBackPressed, so closing by the back arrow
				// and by the system back key look alike.
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Rebuilds the whole header from the fields filled by the last page-1 response and is called
	 * after each such response. Listeners are reassigned every time, and the dynamic containers
	 * are emptied first so that repeated refreshes do not duplicate their children.
	 */
	private void initData() {
		
		zhongchuang_detail_share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String detail_url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid;
				@SuppressWarnings("unused")
				SharePopup share =new SharePopup(ZhongChuangDetail.this, subject, message, image, detail_url, new View(ZhongChuangDetail.this));
			}
		});
		
		zhongchuang_detail_comment_layout.setOnClickListener(new OnClickListener() {  //跳转评论页面
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ZhongChuangDetail.this, DetailLeftCommentActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("hid_fid", fid);
				intent.putExtra("hid_tid", tid);
				intent.putExtra("hid_pid", pid);
				intent.putExtra("from", "zhongchuang");
				startActivity(intent);
			}
		});
		
		// The current like state is kept as a "1"/"0" tag on the image; the click handler reads
		// this tag, not isliked, so each tap toggles from what is on screen.
		if (isliked.equals("1")) {
			zhongchuang_detail_like_image.setImageResource(R.drawable.isliked2);
			zhongchuang_detail_like_image.setTag("1");
		} else {
			zhongchuang_detail_like_image.setImageResource(R.drawable.islike2);
			zhongchuang_detail_like_image.setTag("0");
		}
		// Normalised to "0" so that Integer.parseInt on the displayed count in the click handler
		// does not throw.
		if (liketimes.equals("") || liketimes.equals("null")) {
			liketimes = "0";
		}
		zhongchuang_detail_like_count.setText(liketimes);
		
		zhongchuang_detail_like_layout.setOnClickListener(new OnClickListener() {  //赞
			@Override
			public void onClick(View v) {
				if (uid.equals("")) {
					Intent intent = new Intent(ZhongChuangDetail.this, LoginActivity.class);
					startActivity(intent);
				} else {
					if (commonUtil.isNetworkAvailable()) {
						// The UI updates before the request. With the tag at "1" and a count of 5,
						// the image switches to unliked, the count shows 4, and DoLikeByNote is
						// sent "1", the state before the tap. When there is no network the tap
						// does nothing.
						if (zhongchuang_detail_like_image.getTag().toString().equals("1")) {
							zhongchuang_detail_like_image.setTag("0");
							zhongchuang_detail_like_image.setImageResource(R.drawable.islike2);
							int a = Integer.parseInt(zhongchuang_detail_like_count.getText().toString()) - 1;
							zhongchuang_detail_like_count.setText(a + "");
							new DoLikeByNote(ZhongChuangDetail.this, "1", tid, formhash).execute();
						} else {
							zhongchuang_detail_like_image.setTag("1");
							zhongchuang_detail_like_image.setImageResource(R.drawable.isliked2);
							int a = Integer.parseInt(zhongchuang_detail_like_count.getText().toString()) + 1;
							zhongchuang_detail_like_count.setText(a + "");
							new DoLikeByNote(ZhongChuangDetail.this, "0", tid, formhash).execute();
						}
					}
				}
			}
		});
		
		zhongchuang_detail_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(image, zhongchuang_detail_image);
		zhongchuang_detail_title.setText(Html.fromHtml(subject));
		zhongchuang_detail_username.setText(Html.fromHtml(placeintro));
		zhongchuang_detail_addr.setText(Html.fromHtml(placeaddress));
		zhongchuang_detail_map_topview.setOnClickListener(new OnClickListener() {  //地图点击跳转
			@Override
			public void onClick(View v) {
				// mapapimark holds longitude then latitude. "116.4,39.9" gives the URI
				// geo:39.9,116.4?q=address, and an empty, "0" or "null" mark falls back to
				// geo:0,0.
				if (mapapimark.equals("") || mapapimark.equals("0") || mapapimark.equals("null")) {
					mapapimark = "0,0";
				}
				String[] strs = mapapimark.split(",");
				Uri mUri = Uri.parse("geo:" + strs[1] + "," + strs[0] + "?q=" + placeaddress);
				Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
				startActivity(mIntent);
			}
		});
		
		// The map is shown only when the mark contains a comma; the same longitude,latitude order
		// is swapped into LatLonPoint(lat, lon) before the reverse geocode and the zoom-15 camera
		// move.
		if (!mapapimark.equals("") && mapapimark.indexOf(",") != -1) {
			zhongchuang_detail_mapview.setVisibility(View.VISIBLE);
			String[] latlon = mapapimark.split(",");
			latLonPoint = new LatLonPoint(Double.parseDouble(latlon[1]), Double.parseDouble(latlon[0]));
			getAddress(latLonPoint);
			aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(latLonPoint), 15));
		} else {
			zhongchuang_detail_mapview.setVisibility(View.GONE);
		}
		
		
		zhongchuang_detail_we.setOnClickListener(new OnClickListener() {  //联系我们
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ZhongChuangDetail.this, ZhongChuangLinkUs.class);
				intent.putExtra("link", placewebsite);
				intent.putExtra("email", placeemail);
				intent.putExtra("phone", placephone);
				startActivity(intent);
			}
		});
		
		zhongchuang_detail_messages.setText(Html.fromHtml(message));
		
		// The middle image is hidden while its URL is empty; otherwise a placeholder is shown
		// until the loader replaces it.
		if (middleimageurl.equals("")) {
			zcdh_message_image.setVisibility(View.GONE);
		} else {
			zcdh_message_image.setVisibility(View.VISIBLE);
			zcdh_message_image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().displayImage(middleimageurl, zcdh_message_image);
		}
		
		// Each advantage string already carries a leading bullet added during parsing; one
		// inflated TextView is added per tag.
		zcdh_message_placetags.removeAllViews();
		if (placetags.length > 0) {
			zcdh_message_placetags.setVisibility(View.VISIBLE);
			for (int i=0; i<placetags.length; i++) {
				TextView placetagsTextView = (TextView)LayoutInflater.from(this).inflate(R.layout.zhongchuang_detail_header_placetag, null);
				placetagsTextView.setText(placetags[i]);
				zcdh_message_placetags.addView(placetagsTextView);
			}
		} else {
			zcdh_message_placetags.setVisibility(View.GONE);
		}
		
		zcdh_companys_layout.removeAllViews();
		// The related-companies block, and its "more" link to ZhongchuangThere, appear only when
		// the latest response listed at least one company.
		if (companysList.size() > 0) {
			zcdh_companys_outside_layout.setVisibility(View.VISIBLE);
			
			zcdh_companys_more.setOnClickListener(new OnClickListener() {  //更多相关项目
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ZhongChuangDetail.this, ZhongchuangThere.class);
					intent.putExtra("tid", tid);
					startActivity(intent);
				}
			});
			
			for (int i=0; i<companysList.size(); i++) {
				View convertView= LayoutInflater.from(this).inflate(R.layout.zhongchuang_companys, null);
				ImageView zc_companys_image = (ImageView)convertView.findViewById(R.id.zc_companys_image);
				TextView zc_companys_name = (TextView)convertView.findViewById(R.id.zc_companys_name);
				TextView zc_companys_message = (TextView)convertView.findViewById(R.id.zc_companys_message);
				zc_companys_image.setImageResource(R.drawable.empty_photo);
				// Each row's image, name and intro come from keys filled by doInBackground;
				// imagelogo already includes the server prefix.
				ImageLoader.getInstance().displayImage(companysList.get(i).get("imagelogo").toString(), zc_companys_image);
				zc_companys_name.setText(Html.fromHtml(companysList.get(i).get("companysubject").toString()));
				zc_companys_message.setText(Html.fromHtml(companysList.get(i).get("companyintro").toString()));
				
				// The row's entry is copied into a final local so the click listener can read it.
				final Map<String, Object> company = companysList.get(i);
				convertView.setOnClickListener(new OnClickListener() {  //相关企业界面点击
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ZhongChuangDetail.this, CompanyDetail.class);
						intent.putExtra("tid", company.get("companytid").toString());
						startActivity(intent);
					}
				});
				zcdh_companys_layout.addView(convertView);
			}
		} else {
			zcdh_companys_outside_layout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing the flag before the request means one reload per time it is set.
		if (refereState) {
			refereState = false;
			if (commonUtil.isNetworkAvailable()) {
				new ZhongChuangDetailData(DRAG_INDEX).execute();
			}
		}
		
		// AMap's MapView needs its resume, pause, save and destroy callbacks forwarded from the
		// activity to draw and release its map correctly.
		zhongchuang_detail_mapview.onResume();
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		zhongchuang_detail_mapview.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Guarded by the aMap null check so the map, the centred violet-hued marker (hue 270) and the
	 * geocoder listener are created only once.
	 */
	private void init() {
		if (aMap == null) {
			aMap = zhongchuang_detail_mapview.getMap();
			regeoMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.icon(BitmapDescriptorFactory.defaultMarker(270.0f)));
			geocoderSearch = new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(this);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		zhongchuang_detail_mapview.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		zhongchuang_detail_mapview.onDestroy();
	}
	
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {}

	public void getAddress(LatLonPoint latLonPoint) {
		// Asks for the address within a 10 metre radius using AMap coordinates; the answer arrives
		// later in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, GeocodeSearch.AMAP);
		geocoderSearch.getFromLocationAsyn(query);
	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// On code 0 with an address present, the marker moves to the latLonPoint field, the point
		// last requested, not a position taken from the result. Every other outcome only shows a
		// toast.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress().getFormatAddress();
				regeoMarker.setPosition(AMapUtil.convertToLatLng(latLonPoint));
			} else {
				Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
			}
		} else if (rCode == 27) {
			Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
		} else if (rCode == 32) {
			Toast.makeText(this, "没有数据", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new ZhongChuangDetailData(DRAG_INDEX).execute();
		} else {
			zhongchuang_detail_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new ZhongChuangDetailData(DRAG_MORE).execute();
		}
	}
	
	/**
	 * Loads one page of the thread. doInBackground parses the page-level fields into the activity
	 * and the reply rows into mapList; onPostExecute applies them on the UI thread according to
	 * index.
	 */
	@SuppressWarnings("rawtypes")
	class ZhongChuangDetailData extends AsyncTask<String, String, String> {
		/**
		 * Becomes false only when the request returns null; a JSONException leaves it true, so the
		 * UI is still updated with whatever was parsed before the exception.
		 */
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;
		public ZhongChuangDetailData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			
			// page changes on the background thread. For load-more it is rolled back if the
			// request fails: from page 2, a load-more asks for 3, and a null response returns it
			// to 2.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			companysList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// androidflag=1 and the page number are appended to the same viewthread URL that the
			// share button uses.
			String GetDataUrl = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					// getInt throws when nextpage is missing, which ends parsing for this run
					// before the reply rows are built.
					nextpage = data.getInt("nextpage");
					
					subject = data.getString("subject");
					isliked = data.getString("isliked");
					liketimes = data.getString("liketimes");
					managersusername = data.getString("managersusername");
					managersuid = data.getString("managersuid");
					
					JSONObject placedata = data.getJSONObject("placedata");
					// Relative paths from the response are turned into full URLs by prefixing
					// SERVER_IP, as is done for the middle image and company logos below.
					image = CommonUtil.SERVER_IP + placedata.getString("image");
					placeaddress = placedata.getString("placeaddress");
					mapapimark = placedata.getString("mapapimark");
					placeemail = placedata.getString("placeemail");
					placewebsite = placedata.getString("placewebsite");
					placephone = placedata.getString("placephone");
					placeintro = placedata.getString("placeintro");
					
					JSONObject middleimage = placedata.getJSONObject("middleimage");
					middleimageurl = CommonUtil.SERVER_IP + middleimage.getString("url");
					
					JSONArray placeadvantages = placedata.getJSONArray("placeadvantages");
					// placetags stays empty until a response reaches this point, and initData reads
					// its length without a null check.
					placetags = new String[placeadvantages.length()];
					for (int i=0; i<placeadvantages.length(); i++) {
						placetags[i] = "·   " + placeadvantages.get(i).toString();
					}

					JSONArray details = data.getJSONArray("details");
					// The header text, pid and fid are all read from the first details entry of
					// page 1; an empty details array there throws here and leaves the remaining
					// fields as the previous run left them.
					if (page == 1) {
						message = details.getJSONObject(0).getString("message");
					}
					
					JSONArray list = data.getJSONObject("relatedthreadcompanys").getJSONArray("list");
					for (int i=0; i<list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("companytid", c.get("companytid"));
						map.put("companysubject", c.get("companysubject"));
						map.put("imagelogo", CommonUtil.SERVER_IP + c.get("imagelogo"));
						map.put("companyintro", c.get("companyintro"));
						map.put("companywebsite", c.get("companywebsite"));
						companysList.add(map);
					}
					
					if (page == 1) {
						pid = details.getJSONObject(0).getString("pid");
						fid = details.getJSONObject(0).getString("fid");
					}
					
					for (int i=0; i<details.length(); i++) {
						JSONObject c = details.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("message", c.get("message"));
						map.put("author", c.get("author"));
						map.put("dateline", c.get("dateline"));
						map.put("authorid", c.get("authorid"));
						
						// Avatar URLs are built locally from authorid with size "middle" instead
						// of being read from the response.
						String ImageUrl = CommonUtil.getImageUrl(c.get("authorid").toString(), "middle");
						map.put("imageurl", ImageUrl);
						
						map.put("pid", c.get("pid"));
						map.put("tid", c.get("tid"));
						map.put("fid", c.get("fid"));
						
						List<Map<String, Object>> comList = new ArrayList<Map<String,Object>>();
						// commentcount is compared as text; commentlist is parsed only when the
						// count is not "0", so a zero count gives an empty list and the literal
						// "0".
						if (!c.get("commentcount").toString().equals("0")) {
							JSONArray commentlist = c.getJSONArray("commentlist");
							for (int j=0; j<commentlist.length(); j++) {
								JSONObject d = commentlist.getJSONObject(j);
								Map<String, Object> commentMap = new HashMap<String, Object>();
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
						} else {
							map.put("commentlist", comList);
							map.put("commentcount", "0");
						}
						
						// The first entry of page 1 is the main post already shown in the header,
						// so it is skipped: a page 1 with 5 entries adds 4 rows, and a page 2 with
						// 5 entries adds all 5.
						if (page != 1 || i != 0) {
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
			// The progress overlay is hidden only after a non-null response.
			if (Net) {
				zhongchuang_detail_pro.setVisibility(View.GONE);
				
				// For a reload, the "comments" label shows only when there are reply rows. The
				// existing adapter gets the new list by reference, or one is created with the
				// current formhash.
				if (index == DRAG_INDEX) {
					if (mapList.size() == 0) {
						zcdh_comment.setVisibility(View.GONE);
					} else {
						zcdh_comment.setVisibility(View.VISIBLE);
					}
					
					initData();
					if (detailLeftAdapter != null) {
						detailLeftAdapter.mList = mapList;
						detailLeftAdapter.notifyDataSetChanged();
					} else {
						detailLeftAdapter = new DetailLeftAdapter(ZhongChuangDetail.this, mapList, ZhongChuangDetail.this, formhash);
						zhongchuang_detail_listview.setAdapter(detailLeftAdapter);
					}
					zhongchuang_detail_listview.onRefreshComplete();
					// The list is told with true that loading has finished for good when nextpage
					// is 0, and with false when more pages remain.
					if (nextpage == 0) {
						zhongchuang_detail_listview.onLoadMoreComplete(true);
					} else {
						zhongchuang_detail_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appending relies on a successful page-1 run having already created
					// detailLeftAdapter.
					detailLeftAdapter.mList.addAll(mapList);
					detailLeftAdapter.notifyDataSetChanged();
					if (nextpage == 0) {
						zhongchuang_detail_listview.onLoadMoreComplete(true);
					} else {
						zhongchuang_detail_listview.onLoadMoreComplete(false);
					}
				}
				
			} else {
				// Only a failed reload closes the refresh header; the network helper from
				// CommonUtil runs in both cases.
				if (index == DRAG_INDEX) {
					zhongchuang_detail_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
			
		}
		
	}

}
