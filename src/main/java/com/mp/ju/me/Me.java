/*
 * Shows the signed-in user's profile screen: a header with avatar, blurred background, counts and
 * links sits above a four-page ViewPager of list fragments, and scrolling those lists slides the
 * header up. onCreate builds the pager first. It then checks for a uid in the "userinfo"
 * preferences and shows either a login/register panel or the full profile views. For a signed-in
 * user, GetInfoList fetches the profile JSON off the main thread, stores it in the activity's
 * string fields and fills the header in onPostExecute; DoClickListener reads those same fields
 * when it opens detail screens. Fragments report scrolling back through onScroll, and
 * onPageSelected and onResume line the shown list up with the header's current offset.
 */
package com.mp.ju.me;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.they.BecomeThey;
import com.mp.ju.they.Demo;
import com.mp.ju.they.InviteList;
import com.mp.ju.they.MyFollowPerson;
import com.mp.ju.they.MyPageInfo;
import com.mp.ju.they.PayList;
import com.mp.ju.they.RegisterPhone;
import com.mp.ju.three.ThreeActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageFileCache;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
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
 * Acts as the ScrollTabHolder for every fragment the adapter creates and as the tab strip's
 * page-change listener; its own adjustScroll is empty because the header lives here rather than in
 * a list.
 */
public class Me extends ActionBarActivity implements ScrollTabHolder, OnPageChangeListener {
	
	private CommonUtil commonUtil=new CommonUtil(this);
	/**
	 * Used only by GetInfoList's background request.
	 */
	private JSONParser jp=new JSONParser(this);
	
	private View mHeader;
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;

	/**
	 * Lowest translationY the header may reach, a negative pixel value set in onCreate; onScroll
	 * clamps to it.
	 */
	private int mMinHeaderTranslation;
	private int mMinHeaderHeight;
	/**
	 * getScrollY adds this full header height once the list's first item is no longer the first
	 * visible one.
	 */
	private int mHeaderHeight;
	private int mActionBarHeight;
	
	private RelativeLayout me_pro;
	
	private TextView me_like;
	private TextView me_post;
	private TextView me_comment;
	private TextView me_board;
	private TextView me_title;
	private LinearLayout me_menu;
	
	/**
	 * An empty uid means nobody is signed in; onCreate picks the panel by it, and it is put into
	 * every profile URL and intent below.
	 */
	private String uid="";
	/**
	 * These strings are filled by GetInfoList.doInBackground and keep their empty defaults until
	 * then, or for any key reached after a JSON error.
	 */
	private String formhash="";
	private String username="";
	private String companyStr="";
	private String positionStr="";
	private String bioStr="";
	private String liking="";
	private String liker="";
	private String countproject="";
	private String verify="";
	private String recommendfeedpermit="";
	private String tagpeopleiconsmall="";
	/**
	 * One map per verification tag; each GetInfoList run appends to it without clearing.
	 */
	private List<Map<String, String>> iconList=new ArrayList<Map<String,String>>();
	
	private ImageView me_bg;
	/**
	 * Static, so it refers to the avatar view of whichever instance last ran initAttr;
	 * me_userintro below works the same way.
	 */
	public static ImageView me_userphoto;
	private ImageView me_back;
	private ImageView me_set;
	private ImageView me_share;
	private LinearLayout me_center_set;
	private ImageView me_pay;
	private ImageView me_invite;
	private TextView me_username;
	public static TextView me_userintro;
	private LinearLayout me_demo;
	private TextView me_demo_count;
	private TextView me_myfollow_person_count;
	private TextView me_followme_person_count;
	private TextView me_notice_count;
	private LinearLayout me_myfollow_person;
	private LinearLayout me_followme_person;
	private LinearLayout me_notice;
	private ImageView me_become_image;
	
	private RelativeLayout me_no_login;
	private TextView me_login_btn;
	private TextView me_register_btn;
	private ImageView me_nologin_set;
	/**
	 * Set by onResume once no MyApplication refresh flag is raised; only after that does a raised
	 * flag make onResume realign the current list.
	 */
	private boolean ff=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.min_header_height);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		// Example: a min_header_height of 100px and a getActionBarHeight() of 0 give a floor of
		// -100, so the header slides up by at most 100px.
		mMinHeaderTranslation = -mMinHeaderHeight + getActionBarHeight();

		setContentView(R.layout.me);
		
		mHeader = findViewById(R.id.header);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 4 keeps all four adapter pages attached, so their fragments and scroll
		// holders survive tab switches.
		mViewPager.setOffscreenPageLimit(4);

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());

		// Set before setAdapter because getItem only wires mListener when it is non-null;
		// fragments built later would otherwise never report scrolling.
		mPagerAdapter.setTabHolderScrollingContent(this);

		mViewPager.setAdapter(mPagerAdapter);

		mPagerSlidingTabStrip.setViewPager(mViewPager);
		// Page changes reach this activity through the tab strip, which forwards them to
		// onPageSelected.
		mPagerSlidingTabStrip.setOnPageChangeListener(this);
		
		// uid and username come from the locally stored login; the pager above is built whether or
		// not a user is signed in.
		SharedPreferences sp=this.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		
		me_no_login=(RelativeLayout) findViewById(R.id.me_no_login);
		if (uid.equals("")) {
			initNoLoginAttr();
		}else {
			initAttr();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Resets the shared click markers to their -1 sentinels each time this screen returns to
		// the front.
		MyApplication.clickPosition=-1;
		MyApplication.clickisLiked="-1";
		MyApplication.clickCount=-1;
		
		// On a resume with no refresh flag raised, ff is set; a later resume with any of the four
		// flags raised then pushes the current page's list to match the header's visible height.
		if (!MyApplication.LikeRefere && !MyApplication.PostRefere && !MyApplication.CommentRefere && !MyApplication.BoardRefere) {
			ff=true;
		}else if (ff) {
			// The holder is looked up by its page position, as in onPageSelected.
			SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
			ScrollTabHolder currentHolder = scrollTabHolders.get(mViewPager.getCurrentItem());
			if (currentHolder != null) {
				currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper.getTranslationY(mHeader)));
			}
		}
	}
	
	/**
	 * Signed-out setup: shows the panel and wires its three buttons to the login, phone
	 * registration and settings screens.
	 */
	private void initNoLoginAttr() {
		me_login_btn=(TextView) findViewById(R.id.me_login_btn);
		me_register_btn=(TextView) findViewById(R.id.me_register_btn);
		me_nologin_set=(ImageView) findViewById(R.id.me_nologin_set);
		me_no_login.setVisibility(View.VISIBLE);
		
		me_login_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Me.this,LoginActivity.class));
			}
		});
		me_register_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Me.this,RegisterPhone.class));
			}
		});
		me_nologin_set.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Me.this, SettingActivity.class));
			}
		});
		
	}
	
	/**
	 * Signed-in setup: hides the login panel and shows me_pro while the profile loads; only
	 * GetInfoList.onPostExecute hides me_pro, so it stays visible when there is no network.
	 */
	private void initAttr() {
		me_no_login.setVisibility(View.GONE);
		me_menu=(LinearLayout) findViewById(R.id.me_menu);
		me_like=(TextView) findViewById(R.id.me_like);
		me_post=(TextView) findViewById(R.id.me_post);
		me_comment=(TextView) findViewById(R.id.me_comment);
		me_title=(TextView) findViewById(R.id.me_title);
		me_title.setText("我的");
		me_board=(TextView) findViewById(R.id.me_board);
		me_pro=(RelativeLayout) findViewById(R.id.me_pro);
		me_pro.setVisibility(View.VISIBLE);
		
		// Each view gets its own DoClickListener; they behave alike because the listener
		// dispatches on the clicked view's id.
		me_menu.setOnClickListener(new DoClickListener());
		me_like.setOnClickListener(new DoClickListener());
		me_post.setOnClickListener(new DoClickListener());
		me_comment.setOnClickListener(new DoClickListener());
		me_board.setOnClickListener(new DoClickListener());
		
		// The task starts before the views below are found; that works because onPostExecute runs
		// on the main thread, which cannot reach it until this method and onCreate have returned.
		if (commonUtil.isNetworkAvailable()) {
			new GetInfoList().execute();
		}
		
		
		me_bg=(ImageView) findViewById(R.id.me_bg);
		me_userphoto=(ImageView) findViewById(R.id.me_userphoto);
		me_back=(ImageView) findViewById(R.id.me_back);
		me_set=(ImageView) findViewById(R.id.me_set);
		me_share=(ImageView) findViewById(R.id.me_share);
		me_center_set=(LinearLayout) findViewById(R.id.me_center_set);
		me_pay=(ImageView) findViewById(R.id.me_pay);
		me_invite=(ImageView) findViewById(R.id.me_invite);
		me_username=(TextView) findViewById(R.id.me_username);
		me_userintro=(TextView) findViewById(R.id.me_userintro);
		me_demo=(LinearLayout) findViewById(R.id.me_demo);
		me_demo_count=(TextView) findViewById(R.id.me_demo_count);
		me_myfollow_person_count=(TextView) findViewById(R.id.me_myfollow_person_count);
		me_followme_person_count=(TextView) findViewById(R.id.me_followme_person_count);
		me_notice_count=(TextView) findViewById(R.id.me_notice_count);
		
		me_myfollow_person=(LinearLayout) findViewById(R.id.me_myfollow_person);
		me_followme_person=(LinearLayout) findViewById(R.id.me_followme_person);
		me_notice=(LinearLayout) findViewById(R.id.me_notice);
		me_become_image=(ImageView) findViewById(R.id.me_become_image);
		
		me_userphoto.setOnClickListener(new DoClickListener());
		me_username.setOnClickListener(new DoClickListener());
		me_back.setOnClickListener(new DoClickListener());
		me_set.setOnClickListener(new DoClickListener());
		me_share.setOnClickListener(new DoClickListener());
		me_center_set.setOnClickListener(new DoClickListener());
		me_pay.setOnClickListener(new DoClickListener());
		me_invite.setOnClickListener(new DoClickListener());
		me_notice.setOnClickListener(new DoClickListener());
		me_myfollow_person.setOnClickListener(new DoClickListener());
		me_followme_person.setOnClickListener(new DoClickListener());
		me_demo.setOnClickListener(new DoClickListener());
		
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// The holder is looked up by its page position key. It is absent for pages that were not
		// registered through getItem, such as fragments restored after recreation.
		SparseArrayCompat<ScrollTabHolder> scrollTabHolders = mPagerAdapter.getScrollTabHolders();
		ScrollTabHolder currentHolder = scrollTabHolders.get(position);

		if (currentHolder != null) {
			// Passes the header's visible height: a 300px header translated by -100 gives 200, so
			// the newly shown list can line up just under the header.
			currentHolder.adjustScroll((int) (mHeader.getHeight() + ViewHelper.getTranslationY(mHeader)));
		}

		// Each case logs an analytics event, then colours the matching text tab #ed4c2a and the
		// other three #666666, the same colours the DoClickListener tab cases use.
		switch (position) {
		case 0:
			ZhugeSDK.getInstance().onEvent(this, "我的页点击赞过按钮");
			mViewPager.setCurrentItem(0);
			me_like.setTextColor(Color.parseColor("#ed4c2a"));
			me_post.setTextColor(Color.parseColor("#666666"));
			me_comment.setTextColor(Color.parseColor("#666666"));
			me_board.setTextColor(Color.parseColor("#666666"));
			break;
		case 1:
			ZhugeSDK.getInstance().onEvent(this, "我的页点击发布按钮");
			mViewPager.setCurrentItem(1);
			me_like.setTextColor(Color.parseColor("#666666"));
			me_post.setTextColor(Color.parseColor("#ed4c2a"));
			me_comment.setTextColor(Color.parseColor("#666666"));
			me_board.setTextColor(Color.parseColor("#666666"));
			break;
		case 2:
			ZhugeSDK.getInstance().onEvent(this, "我的页点击评论按钮");
			mViewPager.setCurrentItem(2);
			me_like.setTextColor(Color.parseColor("#666666"));
			me_post.setTextColor(Color.parseColor("#666666"));
			me_comment.setTextColor(Color.parseColor("#ed4c2a"));
			me_board.setTextColor(Color.parseColor("#666666"));
			break;
		case 3:
			ZhugeSDK.getInstance().onEvent(this, "我的页点击看板按钮");
			mViewPager.setCurrentItem(3);
			me_like.setTextColor(Color.parseColor("#666666"));
			me_post.setTextColor(Color.parseColor("#666666"));
			me_comment.setTextColor(Color.parseColor("#666666"));
			me_board.setTextColor(Color.parseColor("#ed4c2a"));
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the list on the visible page moves the header; scroll events from the offscreen
		// pages kept alive by the offscreen limit are ignored.
		if (mViewPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// Example: an offset of 40 gives a translation of -40; an offset of 490 with a floor
			// of -100 gives -100, so the header stops there.
			ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
		}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	// Estimated scroll offset of the list, counting the header once the first item has scrolled past
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		// With no child views, such as an empty list or one not yet laid out, the offset is 0.
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		// Treats every row as having the first visible child's height. Example: first visible
		// position 2, child top -30, child height 80 and a 300px header give 30 + 160 + 300 = 490.
		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	/**
	 * Builds one list fragment per title and keeps each as a ScrollTabHolder keyed by page
	 * position, so the activity can look it up when pages change.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {

		/**
		 * Its length fixes the page count at 4, and each index matches a case of the position
		 * switch in onPageSelected.
		 */
		private final String[] TITLES = { "赞过", "发布", "评论", "看板" };

		private ScrollTabHolder mListener;

		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public PagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			this.mListener = listener;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page fragment gets its position and the activity's current uid.
			ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) SampleListFragment.newInstance(position,uid);
			// put replaces any earlier holder at the same position, so a re-created page's
			// fragment becomes the one that receives adjustScroll.
			mScrollTabHolders.put(position, fragment);
			if (mListener != null) {
				fragment.setScrollTabHolder(mListener);
			}

			return fragment;
		}

		public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
			return mScrollTabHolders;
		}

	}

	public int getActionBarHeight() {
		return mActionBarHeight != 0 ? mActionBarHeight : mActionBarHeight;
	}
	
	/**
	 * One click handler for the profile header, the menu bar and the four text tabs, dispatching
	 * on the clicked view's id; views with no case, such as me_menu, fall to default and do
	 * nothing.
	 */
	class DoClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			Intent infoIntent,demoIntent;
			switch (v.getId()) {
			case R.id.me_back:
				Me.this.finish();
				break;
			case R.id.me_pay:
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击赞赏按钮");
				Me.this.startActivity(new Intent(Me.this, PayList.class));
				break;
			case R.id.me_share:
				if (bioStr.equals("")) {
					// An empty bio is shared as a single space; either way the popup gets the
					// username, the large avatar URL and the profile page URL built from uid.
					new SharePopup(Me.this, username, " ", CommonUtil.getImageUrl(uid, "big"), CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space", new View(Me.this));
				}
				else{
					new SharePopup(Me.this, username, bioStr, CommonUtil.getImageUrl(uid, "big"), CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space", new View(Me.this));
				}
				break;
			case R.id.me_userphoto:
				JSONObject touxiangObject=new JSONObject();
				// A JSONException from put is only printed, and the event is still sent without
				// the username.
				try {
					touxiangObject.put("用户名",username);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击用户头像",touxiangObject);
				infoIntent=new Intent(Me.this, MyPageInfo.class);
				infoIntent.putExtra("uid", uid);
				infoIntent.putExtra("username", username);
				infoIntent.putExtra("company", companyStr);
				infoIntent.putExtra("posi", positionStr);
				infoIntent.putExtra("bio", bioStr);
				Me.this.startActivity(infoIntent);
				break;
			case R.id.me_username:
				// Opens the same profile screen as the avatar tap, minus the analytics event;
				// before GetInfoList finishes the extras are empty strings.
				infoIntent=new Intent(Me.this, MyPageInfo.class);
				infoIntent.putExtra("uid", uid);
				infoIntent.putExtra("username", username);
				infoIntent.putExtra("company", companyStr);
				infoIntent.putExtra("posi", positionStr);
				infoIntent.putExtra("bio", bioStr);
				Me.this.startActivity(infoIntent);
				break;
			case R.id.me_demo:
				demoIntent=new Intent(Me.this, Demo.class);
				demoIntent.putExtra("uid", uid);
				Me.this.startActivity(demoIntent);
				break;
			case R.id.me_center_set:
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击设置按钮");
				Me.this.startActivity(new Intent(Me.this,SettingActivity.class));
				break;
			case R.id.me_myfollow_person:
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击关注的人按钮");
				// Both follow lists open the same screen; the type extra tells the two apart, and
				// me is "1" in both.
				Intent MyFollow=new Intent(Me.this, MyFollowPerson.class);
				MyFollow.putExtra("type", "1");
				MyFollow.putExtra("me","1");  
				Me.this.startActivity(MyFollow);
				break;
			case R.id.me_followme_person:
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击粉丝按钮");
				Intent FollowMe=new Intent(Me.this, MyFollowPerson.class);
				FollowMe.putExtra("type", "2");
				FollowMe.putExtra("me","1");  
				Me.this.startActivity(FollowMe);
				break;
			case R.id.me_notice:
				Me.this.startActivity(new Intent(Me.this,ThreeActivity.class));
				break;
			case R.id.me_set:
				ZhugeSDK.getInstance().onEvent(Me.this, "我的页点击设置按钮");
				Me.this.startActivity(new Intent(Me.this,SettingActivity.class));
				break;
			case R.id.me_invite:
				Me.this.startActivity(new Intent(Me.this,InviteList.class));
				break;
			case R.id.me_like:
				// A tap on a text tab switches the pager and recolours the tabs as onPageSelected
				// does for that position.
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
	 * Net is cleared only when the request returns null; onPostExecute uses it to choose between
	 * filling the header and the network prompt.
	 */
	class GetInfoList extends AsyncTask<String, String, String>{
		boolean Net=true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> param=new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space&androidflag=1";
			// The parameter list is empty; everything the request carries is in the query string,
			// including androidflag=1.
			JSONObject json=jp.makeHttpRequest(url, "GET", param);
			if (json==null) {
				Net=false;
			}else {
				try {
					// Every key is required; a missing one throws JSONException, which is printed
					// and leaves that field and all later ones unchanged while Net stays true, so
					// onPostExecute still fills the header.
					JSONObject data=json.getJSONObject("data");
					formhash=data.getString("formhash");
					JSONObject profile=data.getJSONObject("profile");
					JSONObject company=profile.getJSONObject("company");
					companyStr=company.getString("value");
					JSONObject position=profile.getJSONObject("position");
					positionStr=position.getString("value");
					JSONObject bio=profile.getJSONObject("bio");
					bioStr=bio.getString("value");
					liking=data.getString("liking");
					liker=data.getString("liker");
					countproject=data.getString("countproject");
					verify=data.getString("verify");
					recommendfeedpermit=data.getString("recommendfeedpermit");
					JSONArray verifypeopletag=data.getJSONArray("verifypeopletag");
					for (int i = 0; i < verifypeopletag.length(); i++) {
						JSONObject c=verifypeopletag.getJSONObject(i);
						// Only the first tag's icon URL becomes tagpeopleiconsmall for the badge;
						// every tag, with SERVER_IP prefixed, also goes into iconList.
						if (i==0) {
							tagpeopleiconsmall=CommonUtil.SERVER_IP+c.getString("tagpeopleiconsmall");
						}
						Map<String, String> map=new HashMap<String, String>();
						map.put("tagpeopleid", c.getString("tagpeopleid"));
						map.put("tagpeoplename", c.getString("tagpeoplename"));
						map.put("tagpeopleiconsmall", CommonUtil.SERVER_IP+c.getString("tagpeopleiconsmall"));
						iconList.add(map);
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
			if (Net) {
				// The default avatar is set first so the view is not blank while ImageLoader
				// fetches the middle-size image.
				me_userphoto.setImageResource(R.drawable.noavatar_small);
				ImageLoader.getInstance(Me.this).addTask(CommonUtil.getImageUrl(uid, "middle"), me_userphoto);

				ImageFileCache cache=new ImageFileCache();
				String userImageUrl=CommonUtil.getImageUrl(uid, "middle");
				String convertName=cache.convertUrlToFileName(userImageUrl);
				// The background is blurred from the avatar's file in the image disk cache, at the
				// name ImageFileCache derives from the URL; if that file does not exist yet,
				// fastblur gets null.
				String path=Environment.getExternalStorageDirectory().getPath()+ CommonUtil.CREATE_FOLDER +"/ImgCach/" + convertName;
				File file=new File(path);
				if (file.exists()) {
					me_bg.setImageBitmap(commonUtil.fastblur(BitmapFactory.decodeFile(path), 50));
				}
				else{
					me_bg.setImageBitmap(commonUtil.fastblur(null, 50));
				}
				me_username.setText(username);
				me_userintro.setText(companyStr+" · "+positionStr);
				// With verify "1" the first tag's icon is loaded over the default badge; any other
				// value keeps the default. Either way a tap opens BecomeThey.
				if (verify.equals("1")) {
					me_become_image.setImageResource(R.drawable.become);
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(tagpeopleiconsmall, me_become_image);
				}
				else{
					me_become_image.setImageResource(R.drawable.become);
				}
				me_become_image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Me.this.startActivity(new Intent(Me.this,BecomeThey.class));
					}
				});
				me_demo_count.setText(countproject);
				me_myfollow_person_count.setText(liking);
				me_followme_person_count.setText(liker);
				// Hidden only after a non-null response; on a null response me_pro stays up and
				// commonUtil.setNetworkMethod is called instead.
				me_pro.setVisibility(View.GONE);
			}
			else{
				commonUtil.setNetworkMethod();
			}
		}
		
	}
		
}
