/*
 * Shows another user's profile: a header with avatar, name, counters and follow/like controls
 * above four swipeable list tabs, with a bottom bar for like, follow and messaging. onCreate reads
 * the profile uid from the launching Intent, sets up the tabs and starts a GetInfoList task. That
 * task fetches the profile JSON off the main thread, stores it in this activity's fields, and then
 * fills the views and attaches the action listeners. While the current tab's list scrolls,
 * onScroll slides the header up, and onPageSelected passes the visible header height to the newly
 * shown tab so it lines up.
 */
package com.mp.ju.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.they.Demo;
import com.mp.ju.they.DoFollowByPerson;
import com.mp.ju.they.DoLikeByPerson;
import com.mp.ju.they.Invite;
import com.mp.ju.they.MyFollowPerson;
import com.mp.ju.they.OtherMessage;
import com.mp.ju.three.ThreeActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageFileCache;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.nineoldandroids.view.ViewHelper;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own ScrollTabHolder and page-change listener. Each tab fragment gets this activity
 * as its scroll listener, and onScroll moves the shared header.
 */
public class Them extends ActionBarActivity implements ScrollTabHolder, ViewPager.OnPageChangeListener {
	/**
	 * Shared header view. It is moved only with ViewHelper.setTranslationY, so its layout height
	 * stays fixed while it slides.
	 */
	private View mHeader;

	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mViewPager;

	/**
	 * Creates one fragment per tab and keeps a map from position to holder, which onPageSelected
	 * reads.
	 */
	private PagerAdapter mPagerAdapter;
	private CommonUtil commonUtil = new CommonUtil(Them.this);
	private JSONParser jp = new JSONParser(Them.this);
	
	private RelativeLayout me_no_login;
	private TextView me_title;
	private LinearLayout me_menu;
	private ImageView me_bg;
	private ImageView me_back;
	private ImageView me_pay;
	public ImageView me_userphoto;
	private TextView me_username;
	public TextView me_userintro;
	private LinearLayout me_demo;
	private LinearLayout me_center_set;
	private TextView me_demo_count;
	private TextView me_follow;
	private TextView me_myfollow_person_count;
	private TextView me_followme_person_count;
	private TextView me_notice_count;
	private LinearLayout me_notice;
	private ImageView me_share;
	private ImageView me_set;
	private LinearLayout me_myfollow_person;
	private LinearLayout me_followme_person;
	private ImageView me_become_image;
	private ImageView me_about;
	
	private TextView me_like;
	private TextView me_post;
	private TextView me_comment;
	private TextView me_board;
	//底部菜单
	private LinearLayout me_bottom_menu;
	private RelativeLayout me_bottom_like_layout;
	private RelativeLayout me_bottom_follow_layout;
	private RelativeLayout me_bottom_message_layout;
	private ImageView me_bottom_like_image;
	private ImageView me_bottom_follow_image;
	private TextView me_bottom_follow_text;
	
	/**
	 * Uid of the profile being shown. It comes from the "uid" Intent extra and goes into the
	 * profile request, every follow and like call, the avatar URL and each activity this page
	 * opens.
	 */
	private String uid = "";
	/**
	 * Set from the profile response and passed unchanged to DoFollowByPerson and DoLikeByPerson.
	 */
	private String formhash = "";
	private String username = "";
	private String companyStr = "";
	private String positionStr = "";
	private String bioStr = "";
	/**
	 * This field and the ones below are filled as strings from the response. Flags such as self,
	 * verify, isuserlike and isfollow are only ever compared with "1".
	 */
	private String liking = "";
	private String liker = "";
	private String countproject = "";
	private String verify = "";
	private String self = "";
	private String isuserlike = "";
	private String isfollow = "";
	private String peopletid = "";
	
	private String recommendfeedpermit = "";

	/**
	 * Small icon URL of the first entry in verifypeopletag, prefixed with SERVER_IP. It is shown
	 * only when verify is "1".
	 */
	private String tagpeopleiconsmall = "";
	/**
	 * Each fetch appends one map per verifypeopletag entry, holding the id, the name and the
	 * prefixed icon URL.
	 */
	private List<Map<String, String>> iconList = new ArrayList<Map<String, String>>();
	
	/**
	 * Lowest header translation: minus the minimum header height plus getActionBarHeight(). For
	 * example, 200 px and 0 give -200, so the header can slide up by at most 200 px.
	 */
	private int mMinHeaderTranslation;
	/**
	 * Logged-in uid as read in onCreate. onResume compares the stored uid with it to see whether
	 * the login changed while this page was in the background.
	 */
	private String myuid = "";
	
	/**
	 * These two stay empty unless the Intent carries a "noticeid" extra. They are sent as query
	 * parameters with the profile request.
	 */
	private String noticeid = "";
	private String noticetype = "";
	
	/**
	 * Read only through getActionBarHeight(). Nothing in this class assigns it.
	 */
	private int mActionBarHeight;
	private int mMinHeaderHeight;
	private int mHeaderHeight;
	
	/**
	 * The window feature must be requested before setContentView, so the header sizes and the
	 * no-title flag are set up first. The layout, the pager and then the views and network fetch
	 * in initAttr follow.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		// Computed once, here. onScroll clamps every header translation against it.
		mMinHeaderTranslation = -mMinHeaderHeight + getActionBarHeight();
		setContentView(R.layout.me);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);

		uid = getIntent().getStringExtra("uid");
	
		mHeader = findViewById(R.id.header);
		// Mode 0 is a private preferences file. An empty uid here means nobody is logged in, which
		// each follow and like handler checks again at tap time.
		SharedPreferences spuser = getSharedPreferences("userinfo", 0);
		myuid = spuser.getString("uid", "");
		
		// noticetype is read only together with noticeid. Without a noticeid extra both stay empty
		// strings.
		if( getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// There are four tabs, so a limit of 4 keeps every tab fragment alive. Their holders stay
		// registered, and each list keeps its scroll position across swipes.
		mViewPager.setOffscreenPageLimit(4);
		
		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		// The listener must be set before setAdapter. The adapter attaches it to each fragment as
		// soon as the fragment is created or restored.
		mPagerAdapter.setTabHolderScrollingContent(this);
		
		
		mViewPager.setAdapter(mPagerAdapter);
		
		mPagerSlidingTabStrip.setViewPager(mViewPager);
		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		
		me_no_login = (RelativeLayout) findViewById(R.id.me_no_login);
		
		// Runs after setContentView, because every findViewById in it needs the inflated layout.
		initAttr();
	}
 
	// 初始化变量
	private void initAttr() {

		// Finds the views, attaches click handlers, starts the profile fetch and sets the initial
		// visibility of the header controls.
		me_no_login.setVisibility(View.GONE);
		
		me_title = (TextView) findViewById(R.id.me_title);
		me_menu = (LinearLayout) findViewById(R.id.me_menu);
		me_like = (TextView) findViewById(R.id.me_like);
		me_post = (TextView) findViewById(R.id.me_post);
		me_comment = (TextView) findViewById(R.id.me_comment);
		me_board = (TextView) findViewById(R.id.me_board);
		me_bottom_menu = (LinearLayout) findViewById(R.id.me_bottom_menu);
		
		me_bottom_like_layout = (RelativeLayout) findViewById(R.id.me_bottom_like_layout);
		me_bottom_follow_layout = (RelativeLayout) findViewById(R.id.me_bottom_follow_layout);
		me_bottom_message_layout = (RelativeLayout) findViewById(R.id.me_bottom_message_layout);
		
		me_bottom_like_image = (ImageView) findViewById(R.id.me_bottom_like_image);
		me_bottom_follow_image = (ImageView) findViewById(R.id.me_bottom_follow_image);
		me_bottom_follow_text = (TextView) findViewById(R.id.me_bottom_follow_text);
		
		
		me_menu.setOnClickListener(new DoClickListener());
		me_like.setOnClickListener(new DoClickListener());
		me_post.setOnClickListener(new DoClickListener());
		me_comment.setOnClickListener(new DoClickListener());
		me_board.setOnClickListener(new DoClickListener());
		
		// The task starts before the rest of the views are looked up. This is fine because
		// onPostExecute runs on the main thread, which only frees up after initAttr returns. With
		// no network nothing is fetched, and the header keeps its layout defaults.
		if (commonUtil.isNetworkAvailable()) {
			GetInfoList myInfoList = new GetInfoList();
			myInfoList.execute();
		}
		
		me_bg = (ImageView) findViewById(R.id.me_bg);
		me_userphoto = (ImageView) findViewById(R.id.me_userphoto);
		me_back = (ImageView) findViewById(R.id.me_back);
		me_set = (ImageView) findViewById(R.id.me_set);
		me_pay = (ImageView) findViewById(R.id.me_pay);
		
		me_username = (TextView) findViewById(R.id.me_username);
		me_userintro = (TextView) findViewById(R.id.me_userintro);
		me_demo = (LinearLayout) findViewById(R.id.me_demo);
		me_center_set = (LinearLayout) findViewById(R.id.me_center_set);
		// Header controls for one's own profile, such as settings, notices and pay, are hidden
		// here. The back button is made visible.
		me_center_set.setVisibility(View.GONE);
		
		me_demo_count = (TextView) findViewById(R.id.me_demo_count);
		me_follow = (TextView) findViewById(R.id.me_follow);
		me_myfollow_person_count = (TextView) findViewById(R.id.me_myfollow_person_count);
		me_followme_person_count = (TextView) findViewById(R.id.me_followme_person_count);
		me_notice_count = (TextView) findViewById(R.id.me_notice_count);
		me_myfollow_person = (LinearLayout) findViewById(R.id.me_myfollow_person);
		me_followme_person = (LinearLayout) findViewById(R.id.me_followme_person);
		me_notice = (LinearLayout) findViewById(R.id.me_notice);
		me_become_image = (ImageView) findViewById(R.id.me_become_image);
		me_about = (ImageView) findViewById(R.id.me_about);
		me_share = (ImageView) findViewById(R.id.me_share);
		
		me_userphoto.setOnClickListener(new DoClickListener());
		me_username.setOnClickListener(new DoClickListener());
		me_back.setOnClickListener(new DoClickListener());
		me_set.setOnClickListener(new DoClickListener());
		me_notice.setOnClickListener(new DoClickListener());
		me_demo.setOnClickListener(new DoClickListener());
		me_share.setOnClickListener(new DoClickListener());
		me_myfollow_person.setOnClickListener(new DoClickListener());
		me_followme_person.setOnClickListener(new DoClickListener());
		
		me_back.setVisibility(View.VISIBLE);
		me_notice.setVisibility(View.GONE);
		me_set.setVisibility(View.GONE);
		me_pay.setVisibility(View.GONE);
		me_about.setOnClickListener(new DoClickListener());
	}
	
	@Override
	public void onBackPressed() {
		// The Activity default finishes the page. The analytics event and the reverse slide
		// animation follow it.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(this,"个人中心页点击系统退出按钮");
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
		
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * The tab strip calls this when a new tab settles. It brings the new list under the header and
	 * recolors the four tab labels, highlighting the selected one.
	 */
	@Override
	public void onPageSelected(int position) {
		// Holders are looked up by their position key, which instantiateItem registers for new
		// and restored fragments alike.
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
		ScrollTabHolder currentHolder = scrollTabHolders.get(position);
		// Visible header height = layout height plus its (negative) translation. For example, 300
		// + (-120) = 180, so the newly shown list is told to keep 180 px of header in view.
		currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper.getTranslationY(mHeader)));
		
		// The four cases match TITLES order. Each logs its analytics event and highlights the
		// matching label. The setCurrentItem call targets the page already selected, so it changes
		// nothing.
		switch (position) {
			case 0 :
				ZhugeSDK.getInstance().onEvent(this,"个人中心页点击赞过按钮");
				mViewPager.setCurrentItem(0);
				me_like.setTextColor(Color.parseColor("#ed4c2a"));
				me_post.setTextColor(Color.parseColor("#666666"));
				me_comment.setTextColor(Color.parseColor("#666666"));
				me_board.setTextColor(Color.parseColor("#666666"));
				break;
			case 1 :
				ZhugeSDK.getInstance().onEvent(this,"个人中心页点击发布按钮");
				mViewPager.setCurrentItem(1);
				me_like.setTextColor(Color.parseColor("#666666"));
				me_post.setTextColor(Color.parseColor("#ed4c2a"));
				me_comment.setTextColor(Color.parseColor("#666666"));
				me_board.setTextColor(Color.parseColor("#666666"));
				break;
			case 2 :
				ZhugeSDK.getInstance().onEvent(this,"个人中心页点击评论按钮");
				mViewPager.setCurrentItem(2);
				me_like.setTextColor(Color.parseColor("#666666"));
				me_post.setTextColor(Color.parseColor("#666666"));
				me_comment.setTextColor(Color.parseColor("#ed4c2a"));
				me_board.setTextColor(Color.parseColor("#666666"));
				break;
			case 3 :
				ZhugeSDK.getInstance().onEvent(this,"个人中心页点击看板按钮");
				mViewPager.setCurrentItem(3);
				me_like.setTextColor(Color.parseColor("#666666"));
				me_post.setTextColor(Color.parseColor("#666666"));
				me_comment.setTextColor(Color.parseColor("#666666"));
				me_board.setTextColor(Color.parseColor("#ed4c2a"));
				break;
			default:
				break;
		}
	}

	/**
	 * Required by ScrollTabHolder but does nothing here. The activity only receives onScroll
	 * callbacks and moves the header there.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
		
	}
    
    /**
     * Fetches the profile again only when the stored login uid differs from the one read in
     * onCreate. This way flags such as isfollow and isuserlike reflect the new viewer after a
     * login made elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences spuser = getSharedPreferences("userinfo", 0);
	    if( !myuid.equals( spuser.getString("uid", "") ) ) {
	        if (commonUtil.isNetworkAvailable()) {
				GetInfoList myInfoList = new GetInfoList();
				myInfoList.execute();
			}
	    }
    }

	/**
	 * Every tab's list reports here, and pagePosition says which tab sent the callback.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the visible tab may move the header. Offscreen lists that scroll or lay out would
		// otherwise make it jump.
		if (mViewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// The header moves up by the scroll distance but not past mMinHeaderTranslation. With
			// a limit of -200, a scrollY of 30 gives -30, and a scrollY of 530 gives -200.
			ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
		}
	}

	/**
	 * Estimates the list's scroll offset from its first visible child. It assumes every row has
	 * that child's height and adds the full header height once the first row has scrolled away.
	 */
	public int getScrollY(AbsListView view) {
		// An empty list has no child and counts as not scrolled.
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		// Position 0 is taken as the header spacer row, so the header height is added only once
		// that row is gone.
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		// Example: top -30, first visible position 2, row height 100, header 300 gives 30 + 200 +
		// 300 = 530. At position 0 with top -30 the result is just 30.
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	/**
	 * Supplies one list fragment per tab and remembers each fragment under its position as a
	 * ScrollTabHolder.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * The order here fixes the tab positions 0 to 3 that onPageSelected and the label click
		 * cases rely on.
		 */
		private final String[] TITLES = {"赞过", "发布", "评论", "看板" };
		private ScrollTabHolder mListener;
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for the position. Each
		 * page gets the profile uid and its own position.
		 */
		@Override
		public Fragment getItem(int position) {
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) SampleListFragment.newInstance(position, uid);
			// Registered here as well as in instantiateItem, so the holder is present even before
			// instantiateItem returns.
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}
		
		/**
		 * Also runs when the FragmentManager hands back an existing fragment without calling
		 * getItem, as after a restore. Registering here keeps the map and the scroll listener in
		 * step with the fragments actually shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) item;
			// Overwrites any holder stored earlier for this position, so the map always points at
			// the live fragment.
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}
			return item;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}

	}

	/**
	 * Returns the stored mActionBarHeight. Both paths return the same field.
	 */
	public int getActionBarHeight() {
		if (mActionBarHeight != 0) {
			return mActionBarHeight;
		}

		return mActionBarHeight;
	}
	
	/**
	 * Fetches the profile for uid in the background and then fills the page on the main thread.
	 * The shared fields carry the results between the two steps.
	 */
	class GetInfoList extends AsyncTask<String, String, String> {
		
		/**
		 * Set to false only when the request returns no JSON. A parse error leaves it true.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			// The uid, noticeid and noticetype values are concatenated into the query string as
			// they are. The params list stays empty.
			String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space&androidflag=1&noticeid="+noticeid+"&noticetype="+noticetype;
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			if(json == null){
				Net = false;
			}else{
				// Fields are assigned one by one in this order. A missing key stops parsing at
				// that point, and fields after it keep their earlier values.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					username =  data.getString("username");
					self =  data.getString("self");
					peopletid = data.getString("peopletid");
					
					JSONObject profile = data.getJSONObject("profile");
					JSONObject company = profile.getJSONObject("company");
					companyStr = company.getString("value");
					JSONObject position = profile.getJSONObject("position");
					positionStr = position.getString("value");
					JSONObject bio = profile.getJSONObject("bio");
					bioStr = bio.getString("value");
					
					liking = data.getString("liking");
					liker = data.getString("liker");
					countproject = data.getString("countproject");
					verify = data.getString("verify");
					isuserlike = data.getString("isuserlike");
					isfollow = data.getString("isfollow");
				
					
					recommendfeedpermit = data.getString("recommendfeedpermit");
					// 获取认证图标和昵称
                    JSONArray verifypeopletag = data.getJSONArray("verifypeopletag");
                    // The first tag's icon becomes the header badge. Each tag, including the
                    // first, is added to iconList.
                    for (int j = 0; j < verifypeopletag.length(); j++) {
                        JSONObject c = verifypeopletag.getJSONObject(j);
                    	if(j == 0){
                        	tagpeopleiconsmall = CommonUtil.SERVER_IP+c.getString("tagpeopleiconsmall");
                    	}
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("tagpeopleid", c.getString("tagpeopleid"));
                        map.put("tagpeoplename", c.getString("tagpeoplename"));
                        map.put("tagpeopleiconsmall", CommonUtil.SERVER_IP+c.getString("tagpeopleiconsmall"));
                        iconList.add(map);
                    }
                    
				} catch (JSONException e) {
					// After a parse failure the task still reports success, so onPostExecute fills
					// the views with whatever was parsed.
					e.printStackTrace();
				}
			}
			return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground, so it can read the fields that method
		 * wrote and touch the views.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any JSON reply, even one that failed to parse, takes this branch. Only a missing
			// reply takes the network branch.
			if (Net) {
				// 加载个人头像
				me_userphoto.setImageResource(R.drawable.noavatar_small);
				
				// The header follow button appears only when self is not "1". In that case the
				// works entry is hidden.
				if(!self.equals("1")){
					me_follow.setVisibility(View.VISIBLE);
					me_demo.setVisibility(View.GONE);
					// The tag mirrors the follow state as "1" or "0". Taps read the tag instead of
					// isfollow, so the button follows the user's latest tap.
					if(isfollow.equals("1")){
						me_follow.setText("已关注");
						me_follow.setBackgroundResource(R.drawable.bg_them_followed);
						me_follow.setTag("1");
						
					}else{
						me_follow.setText("关注");
						me_follow.setBackgroundResource(R.drawable.find_content_item_date_bg);
						me_follow.setTag("0");
					}
					// A tap with nobody logged in opens LoginActivity. With no network nothing
					// happens. Otherwise the UI flips first, and then the request is sent with the
					// state as it was before the tap.
					me_follow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SharedPreferences spuser = getSharedPreferences("userinfo", 0);
							String myuid = spuser.getString("uid", "");
							if(myuid.equals("")){
					        	startActivity(new Intent(Them.this,LoginActivity.class));
					        }else{
					        	if (commonUtil.isNetworkAvailable()) {
						        	// Tag "1" means currently followed. The tap shows the
						        	// unfollowed state and sends flag "1". Tag "0" does the
						        	// opposite and sends flag "0".
						        	if(me_follow.getTag().toString().equals("1")){
						        		
						        		JSONObject touxiangObject = new JSONObject();
						     	       	try {
						     	       		touxiangObject.put("操作结果", "取消关注");
						     	       	} catch (JSONException e) {
						     	       		e.printStackTrace();
						     	       	}
						     	        ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击关注按钮",touxiangObject);
						        		
						        		showFollow(false);
						        		Toast.makeText(Them.this, "取消关注", Toast.LENGTH_SHORT).show();
						        		new DoFollowByPerson(Them.this, "1", uid, formhash).execute();
										
						        	}else{
						        		
						        		JSONObject touxiangObject = new JSONObject();
						     	       	try {
						     	       		touxiangObject.put("操作结果", "关注");
						     	       	} catch (JSONException e) {
						     	       		e.printStackTrace();
						     	       	}
						     	        ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击关注按钮",touxiangObject);
						     	        
						        		showFollow(true);
						        		Toast.makeText(Them.this, "已关注", Toast.LENGTH_SHORT).show();
						        		new DoFollowByPerson(Them.this, "0", uid, formhash).execute();
						        	}
					        	}
					        }
						}
					});
				}
				// Both the avatar and the blurred background use the "middle" size URL for this
				// uid.
				ImageLoader.getInstance(Them.this).addTask(
				        CommonUtil.getImageUrl(uid, "middle"), me_userphoto);

				// 加载完图片后使用图片创建模糊效果图片
				ImageFileCache cache = new ImageFileCache();
				String userImageUrl = CommonUtil.getImageUrl(uid, "middle");
				String fileName = cache.convertUrlToFileName(userImageUrl);
				String filePath = Environment.getExternalStorageDirectory()
						.getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach/"
						+ fileName;
				File file = new File(filePath);
				// 判断文件是否已经存在
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					me_bg.setImageBitmap(commonUtil.fastblur(bitmap, 50));
				}else{
					// With no cached file, null goes to fastblur with the same radius of 50.
					me_bg.setImageBitmap(commonUtil.fastblur(null, 50));
				}
				
				me_username.setText(username);
				me_title.setText(username);
				// The company/position line shows only when company is non-empty. Example: "Acme"
				// and "CTO" display as "Acme · CTO".
				if(companyStr.equals("")){
					me_userintro.setVisibility(View.GONE);
				}else{
					me_userintro.setVisibility(View.VISIBLE);
					me_userintro.setText(companyStr+" · "+positionStr);
				}
				// The default badge drawable is set either way. For verified users the first tag
				// icon then loads over it through the universal image loader.
				if(verify.equals("1")){
					me_become_image.setImageResource(R.drawable.become);
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(tagpeopleiconsmall, me_become_image);
				}else{
					me_become_image.setImageResource(R.drawable.become);
				}
				me_demo_count.setText(countproject);
				me_myfollow_person_count.setText(liking);
				me_followme_person_count.setText(liker);
				
				// The like state is tracked like follow: tag "1" means liked, and taps read the
				// tag.
				if(isuserlike.equals("1")){
					me_bottom_like_image.setImageResource(R.drawable.isliked2);
					me_bottom_like_image.setTag("1");
				}else{
					me_bottom_like_image.setImageResource(R.drawable.islike2);
					me_bottom_like_image.setTag("0");
				}
				// Same login and network checks as follow. The icon and tag flip at once, and
				// DoLikeByPerson gets the state from before the tap.
				me_bottom_like_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences spuser = getSharedPreferences("userinfo", 0);
						String myuid = spuser.getString("uid", "");
						if(myuid.equals("")){
				        	startActivity(new Intent(Them.this,LoginActivity.class));
				        }else{
				        	if (commonUtil.isNetworkAvailable()) {
					        	// Example: tag "1" (liked) becomes "0", shows the unliked icon and
					        	// sends flag "1".
					        	if(me_bottom_like_image.getTag().toString().equals("1")){
					        		me_bottom_like_image.setTag("0");
					        		me_bottom_like_image.setImageResource(R.drawable.islike2);
					        		new DoLikeByPerson(Them.this, "1", uid, formhash).execute();
					        	}else{
					        		me_bottom_like_image.setTag("1");
					        		me_bottom_like_image.setImageResource(R.drawable.isliked2);
					        		new DoLikeByPerson(Them.this, "0", uid, formhash).execute();
					        	}
				        	}
				        }
					}
				});
				// The initial bottom follow state comes from the same isfollow value as the header
				// button, so the two start in step.
				if(isfollow.equals("1")){
					me_bottom_follow_image.setImageResource(R.drawable.followed);
					me_bottom_follow_image.setTag("1");
					me_bottom_follow_text.setText("已关注");
					me_bottom_follow_text.setTextColor(Color.parseColor("#888888"));
				}else{
					me_bottom_follow_image.setImageResource(R.drawable.follow);
					me_bottom_follow_image.setTag("0");
					me_bottom_follow_text.setText("关注");
					me_bottom_follow_text.setTextColor(Color.parseColor("#ed4c2a"));
				}
				// The login and network checks here match the header button.
				me_bottom_follow_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences spuser = getSharedPreferences("userinfo", 0);
						String myuid = spuser.getString("uid", "");
						if(myuid.equals("")){
				        	startActivity(new Intent(Them.this,LoginActivity.class));
				        }else{
				        	if (commonUtil.isNetworkAvailable()) {
					        	// This bottom follow control keeps its own tag, and each tap
					        	// updates me_follow too. Both send the same DoFollowByPerson flags.
					        	if(me_bottom_follow_image.getTag().toString().equals("1")){
					        		showFollow(false);
					        		new DoFollowByPerson(Them.this, "1", uid, formhash).execute();
					        	}else{
					        		showFollow(true);
					        		new DoFollowByPerson(Them.this, "0", uid, formhash).execute();
					        	}
				        	}
				        }
						
					}
				});
				// Opens Invite addressed to this profile's uid and username. No login or network
				// check is made before it.
				me_bottom_message_layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Them.this, Invite.class);
						intent.putExtra("touid", uid);
						intent.putExtra("tousername", username);
						startActivity(intent);
					}
				});
			}else{
				// Reached only when the request returned no JSON.
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**
	 * One handler shared by all header views, choosing its action by view id. Each registration
	 * creates a new instance, which holds no state.
	 */
	class DoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Back closes the page with the reverse slide, the same as the system back in
				// onBackPressed.
				case R.id.me_back :
					ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击退出按钮");
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
					break;

				case R.id.me_share :
					// The share text is the user's bio. An empty bio falls back to a fixed
					// description. The link is the web profile URL for uid, and the image is the
					// "big" avatar.
					if(bioStr.equals("")){
						new SharePopup(Them.this, username, "KissFire用户", CommonUtil.getImageUrl(uid, "big"), CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space", new View(Them.this));
					}else{
						new SharePopup(Them.this, username, bioStr, CommonUtil.getImageUrl(uid, "big"), CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space", new View(Them.this));
					}
					break;
				// 用户头像
				case R.id.me_userphoto :
					JSONObject touxiangObject = new JSONObject();
	     	       	try {
	     	       		touxiangObject.put("用户名", username);
	     	       	} catch (JSONException e) {
	     	       		e.printStackTrace();
	     	       	}
	     	       	ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击用户头像",touxiangObject);
					// Avatar taps log the username and open OtherInfo for this uid. Name taps
					// below open the same page without logging.
					Intent intent11 = new Intent(Them.this,
							OtherInfo.class);
					intent11.putExtra("uid", uid);
					
					startActivity(intent11);
					
					break;
				// 昵称
				case R.id.me_username :
					
					Intent intent = new Intent(Them.this,
							OtherInfo.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
					break;
				// 发布的作品
				case R.id.me_demo :
					
					Intent demoIntent = new Intent(Them.this,
							Demo.class);
					demoIntent.putExtra("uid", uid);
					startActivity(demoIntent);
					break;
				// 关注的人
				case R.id.me_myfollow_person :
					ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击关注的人按钮");
					// Both counters open MyFollowPerson for this uid. Type "1" comes from the
					// following counter, and type "2" from the followers counter below.
					Intent MyFollow = new Intent(Them.this,
							MyFollowPerson.class);
					MyFollow.putExtra("type", "1");
					MyFollow.putExtra("uid", uid);
					startActivity(MyFollow);
					break;
				// 粉丝
				case R.id.me_followme_person :
					ZhugeSDK.getInstance().onEvent(Them.this,"个人中心页点击粉丝按钮");
					Intent FollowMe = new Intent(Them.this,
							MyFollowPerson.class);
					FollowMe.putExtra("type", "2");
					FollowMe.putExtra("uid", uid);
					startActivity(FollowMe);
					break;
				// 消息
				case R.id.me_notice :
					
					startActivity( new Intent(Them.this, ThreeActivity.class) );
					
					break;
				// 设置
				case R.id.me_set :
					startActivity( new Intent(Them.this, SettingActivity.class) );
					break;
				// Opens OtherMessage with peopletid from the profile response, which stays empty
				// until a fetch succeeds.
				case R.id.me_about :
					Intent intent1 = new Intent(Them.this, OtherMessage.class);
					intent1.putExtra("peopletid", peopletid);
					startActivity(intent1);
					break;
				// A label tap selects the page and colors the labels at once. When the page
				// actually changes, onPageSelected also runs, logs the tab event and applies the
				// same colors again.
				case R.id.me_like:
					mViewPager.setCurrentItem(0);
					me_like.setTextColor(Color.parseColor("#ed4c2a"));
					me_post.setTextColor(Color.parseColor("#666666"));
					me_comment.setTextColor(Color.parseColor("#666666"));
					me_board.setTextColor(Color.parseColor("#666666"));
					break;
				case R.id.me_post:
					mViewPager.setCurrentItem(1);
					me_like.setTextColor(Color.parseColor("#666666"));
					me_post.setTextColor(Color.parseColor("#ed4c2a"));
					me_comment.setTextColor(Color.parseColor("#666666"));
					me_board.setTextColor(Color.parseColor("#666666"));
					break;
				case R.id.me_comment:
					mViewPager.setCurrentItem(2);
					me_like.setTextColor(Color.parseColor("#666666"));
					me_post.setTextColor(Color.parseColor("#666666"));
					me_comment.setTextColor(Color.parseColor("#ed4c2a"));
					me_board.setTextColor(Color.parseColor("#666666"));
					break;
				case R.id.me_board:
					mViewPager.setCurrentItem(3);
					me_like.setTextColor(Color.parseColor("#666666"));
					me_post.setTextColor(Color.parseColor("#666666"));
					me_comment.setTextColor(Color.parseColor("#666666"));
					me_board.setTextColor(Color.parseColor("#ed4c2a"));
					break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Shows the follow state on both follow controls, the header button and the bottom one. Each
	 * keeps it in its tag as well: "1" means followed.
	 */
	private void showFollow(boolean followed) {
		me_follow.setTag(followed ? "1" : "0");
		me_follow.setText(followed ? "已关注" : "关注");
		me_follow.setBackgroundResource(followed ? R.drawable.bg_them_followed : R.drawable.find_content_item_date_bg);
		me_bottom_follow_image.setTag(followed ? "1" : "0");
		me_bottom_follow_image.setImageResource(followed ? R.drawable.followed : R.drawable.follow);
		me_bottom_follow_text.setText(followed ? "已关注" : "关注");
		me_bottom_follow_text.setTextColor(Color.parseColor(followed ? "#888888" : "#ed4c2a"));
	}

}
