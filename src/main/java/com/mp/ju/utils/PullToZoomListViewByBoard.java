/*
 * A ListView whose first header is a wide image banner with the board title and a follow button.
 * Pulling down while the banner is fully visible stretches its height, and releasing springs it
 * back. onTouchEvent grows the header container, ScalingRunnalable animates it back to base height
 * frame by frame, and onScroll slides the image for a parallax effect while swapping the title and
 * follow button of an external toolbar. SetData binds the board data and two follow buttons whose
 * shared state lives in the header button's tag. Stopping a scroll at the end of the list asks the
 * listener to load more, and the edit path can delete the board over HTTP.
 */
package com.mp.ju.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.one.FollowBoard;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the underlying scroll listener, so a caller's listener is chained rather
 * than replacing it. The constructor context must be an Activity, because init and DeleteBoard
 * cast it.
 */
public class PullToZoomListViewByBoard extends ListView implements AbsListView.OnScrollListener {

	private Context context;
	
	/**
	 * 头部容器
	 */
	private FrameLayout mHeaderContainer;
	
	/**
	 * 头部大图
	 */
	private ImageView mHeaderImage;

	private static final String TAG = "PullToZoomListView";

	/**
	 * 屏幕高度
	 */
	private int mScreenHeight;
	
	/**
	 * 头部高度
	 */
	private int mHeaderHeight;
	/**
	 * Shadow image stacked over the header image at its bottom edge; its drawable is set through
	 * setShadow.
	 */
	private ImageView mShadow;
	/**
	 * 松手后头部回弹的缩放动画
	 */
	private ScalingRunnalable mScalingRunnalable;
	
	/**
	 * Called from onScrollStateChanged when scrolling stops with the last item on screen; it may
	 * stay null.
	 */
	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	/**
	 * The caller's scroll listener, kept here because setOnScrollListener is overridden; onScroll
	 * and onScrollStateChanged forward to it after their own work.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * 底部加载时索引
	 */
	private int lastItemIndex;
	
	/**
	 * 触屏Id
	 */
	int mActivePointerId = -1;

	/**
	 * 用户最后一次点击y位置
	 */
	float mLastMotionY = -1.0F;

	/**
	 * 最后一次放大的值
	 */
	float mLastScale = -1F;

	/**
	 * 最大的放大值
	 */
	float mMaxScale = -1F;

	/**
	 * Inflated board_header layout drawn over the image; it holds the title and the follow button.
	 */
	private View header;
	
	private TextView board_header_title;
	/**
	 * Its tag carries the follow state for both buttons: "2" for edit mode, "1" for followed, "0"
	 * for not followed.
	 */
	private TextView board_header_follow;
	private String follow;
	
	/**
	 * formhash and ctid are sent with the follow and delete requests; title is shown in the
	 * external title view once the header scrolls away.
	 */
	private String formhash = "";
	private String ctid = "";
	private String title = "";
	
	/**
	 * External toolbar views handed in by SetData; until then they are null, and onScroll skips
	 * the toolbar swap.
	 */
	private TextView my_board_detail_title;
	private TextView my_board_detail_follow;

	private CommonUtil commonUtil;
	private JSONParser jp;
	
	

	/**
	 * Every constructor keeps the context and runs init, so the header exists before any SetData
	 * call.
	 */
	public PullToZoomListViewByBoard(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	public PullToZoomListViewByBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	public PullToZoomListViewByBoard(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	
	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.onRefreshLoadingMoreListener = listener;
	}

	/**
	 * Starts a 200 ms spring-back from the header's current bottom; when the header is at or below
	 * base height, the runnable returns on its first frame without resizing anything.
	 */
	private void endScraling() {
		if (mHeaderContainer.getBottom() >= mHeaderHeight)
			Log.d("mmm", "endScraling");
		mScalingRunnalable.startAnimation(200L);
	}

	/**
	 * Builds the header as a container sized to screen width, then adds the image, the bottom
	 * shadow and the inflated title layout in that order, so each later child draws on top of the
	 * earlier ones.
	 */
	private void init(Context context) {
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		this.mScreenHeight = localDisplayMetrics.heightPixels;
		this.mHeaderContainer = new FrameLayout(context);
		mHeaderImage = new ImageView(context);
		int mHeaderWidth = localDisplayMetrics.widthPixels;
		// For a 1080 px wide screen the height is 7 × 67.5 = 472.5, which the cast truncates to
		// 472.
		float height = 7.0F * (mHeaderWidth / 16.0F);
		setHeaderViewSize(mHeaderWidth, (int)height);
		
		this.mShadow = new ImageView(context);
		// The shadow sits on the header's lower edge.
		FrameLayout.LayoutParams shadowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		shadowParams.gravity = Gravity.BOTTOM;
		mShadow.setLayoutParams(shadowParams);

		mHeaderContainer.addView(mHeaderImage);
		mHeaderContainer.addView(mShadow);
		
		header = LayoutInflater.from(context).inflate(R.layout.board_header, null);
    	board_header_title = (TextView) header.findViewById(R.id.board_header_title);
    	board_header_follow = (TextView) header.findViewById(R.id.board_header_follow);
    	
    	mHeaderContainer.addView(header);
		
		// Added as the first list header, so position 0 in onScroll is this container.
		this.addHeaderView(this.mHeaderContainer);
		this.mScalingRunnalable = new ScalingRunnalable();
		// Goes through super because this class's setOnScrollListener only stores the caller's
		// listener.
		super.setOnScrollListener(this);
	}
	
	private void onSecondaryPointerUp(MotionEvent event) {
		int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (event.getPointerId(pointerIndex) == mActivePointerId) {
			if (pointerIndex == 0) {
				return;
			}
			mLastMotionY = event.getY(0);
			mActivePointerId = event.getPointerId(0);
		}
	}

	/**
	 * Returns the touch state to the -1 sentinels; ACTION_MOVE then reseeds mLastMotionY from the
	 * next event.
	 */
	private void reset() {
		mActivePointerId = -1;
		mLastMotionY = -1.0F;
		mMaxScale = -1;
		mLastScale = -1;
	}
	
	/**
	 * The follow string picks the mode. "编辑" makes the header button open the edit popup and
	 * leaves the toolbar button untouched. Any other value shows followed or not followed on both
	 * buttons and makes both toggle the same state, so my_board_detail_follow must be non-null in
	 * that case.
	 */
	public void SetData(String Title, String follow, String formhash, String ctid, TextView my_board_detail_title, TextView my_board_detail_follow) {
		this.formhash = formhash;
		this.title = Title;
		this.ctid = ctid;
		this.my_board_detail_title = my_board_detail_title;
		this.my_board_detail_follow = my_board_detail_follow;
		board_header_title.setText(Title);
		this.follow = follow;
		if(follow.equals("编辑")){
			board_header_follow.setText("编辑");
			board_header_follow.setTag("2");
			board_header_follow.setBackgroundResource(R.drawable.bg_follow_red);
			board_header_follow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					//添加统计
					ZhugeSDK.getInstance().onEvent(context, "看板详情页点击编辑按钮");
					
					showEditPop();
				}
			});
		}else{				
			if(follow.equals("已关注")){
				board_header_follow.setText("已关注");
				board_header_follow.setTag("1");
				board_header_follow.setBackgroundResource(R.drawable.bg_follow_gray);
				
				my_board_detail_follow.setText("已关注");
				my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_gray);
			}else{
				board_header_follow.setText("+关注");
				board_header_follow.setTag("0");
				board_header_follow.setBackgroundResource(R.drawable.bg_follow_red);
				
				my_board_detail_follow.setText("+关注");
				my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_red);
			}
			
			// Reads the header button's tag even when the toolbar is tapped, so the two buttons
			// always show the same state. The display flips first, and the FollowBoard task starts
			// only when the network is available.
			board_header_follow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					//添加统计
					JSONObject jb=new JSONObject();
					
					MyApplication.BoardRefere = true;
					if(board_header_follow.getTag().toString().equals("1")){
						board_header_follow.setText("+关注");
						board_header_follow.setTag("0");
						board_header_follow.setBackgroundResource(R.drawable.bg_follow_red);
						
						my_board_detail_follow.setText("+关注");
						my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_red);
						
						try {
							jb.put("操作结果", "取消关注");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						board_header_follow.setText("已关注");
						board_header_follow.setTag("1");
						board_header_follow.setBackgroundResource(R.drawable.bg_follow_gray);
						
						my_board_detail_follow.setText("已关注");
						my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_gray);
						
						try {
							jb.put("操作结果", "关注");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					//添加统计
					ZhugeSDK.getInstance().onEvent(context, "看板详情页点击关注按钮",jb);
					
					if(commonUtil.isNetworkAvailable()){
						new FollowBoard(context, ctid, formhash,board_header_follow).execute();
					}
				}
			});
				
			// Same toggle as the header button's listener, so a tap on either view updates both.
			my_board_detail_follow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					//添加统计
					JSONObject jb=new JSONObject();
					
					MyApplication.BoardRefere = true;
					if(board_header_follow.getTag().toString().equals("1")){
						board_header_follow.setText("+关注");
						board_header_follow.setTag("0");
						board_header_follow.setBackgroundResource(R.drawable.bg_follow_red);
						
						my_board_detail_follow.setText("+关注");
						my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_red);
						
						try {
							jb.put("操作结果", "取消关注");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						board_header_follow.setText("已关注");
						board_header_follow.setTag("1");
						board_header_follow.setBackgroundResource(R.drawable.bg_follow_gray);
						
						my_board_detail_follow.setText("已关注");
						my_board_detail_follow.setBackgroundResource(R.drawable.bg_follow_gray);
						
						try {
							jb.put("操作结果", "关注");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					//添加统计
					ZhugeSDK.getInstance().onEvent(context, "看板详情页点击关注按钮",jb);
					
					if(commonUtil.isNetworkAvailable()){
						new FollowBoard(context, ctid, formhash,board_header_follow).execute();
					}
				}
			});
		}
	}

	public ImageView getHeaderView() {
		return this.mHeaderImage;
	}


	@Override
	public boolean onInterceptTouchEvent(
			MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * mHeaderHeight is normally set by setHeaderViewSize. The measured height is taken only while
	 * it is still 0, so later stretched layouts never change the base height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(this.mHeaderHeight == 0){
			this.mHeaderHeight = this.mHeaderContainer.getHeight();
		}
	}

	/**
	 * While position 0 (the header) is visible, the toolbar shows the fixed label and its follow
	 * button fades out. Once the header is scrolled past, the toolbar shows the board title and
	 * the button fades in. The visibility checks make each swap run once per crossing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
		if(my_board_detail_follow != null){
			if(firstVisibleItem == 0){
				if(my_board_detail_follow.getVisibility() == View.VISIBLE){
					my_board_detail_title.setText("看板");
					Animation alpha_have_none = AnimationUtils.loadAnimation(context, R.anim.alpha_have_none);
					my_board_detail_follow.setAnimation(alpha_have_none);
					my_board_detail_follow.setVisibility(View.GONE);
				}
			}else{
				if(my_board_detail_follow.getVisibility() == View.GONE){
					my_board_detail_title.setText(title);
					Animation alpha_none_have = AnimationUtils.loadAnimation(context, R.anim.alpha_none_have);
					my_board_detail_follow.setAnimation(alpha_none_have);
					my_board_detail_follow.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// One past the last visible position; onScrollStateChanged compares it with getCount(),
		// which counts the header too.
		this.lastItemIndex = firstVisibleItem + visibleItemCount ;
		
		Log.d("mmm", "onScroll");
		// hidden is how far the header has scrolled off the top. Inside (0, height) the image
		// moves down by 65% of it; for hidden = 200 that is scrollTo(0, -130), so the image lags
		// behind the list.
		float hidden = this.mHeaderHeight - this.mHeaderContainer.getBottom();
		Log.d("mmm", "f|"+hidden);
		// At or below 0 the header is fully shown or stretched, and at or above its height it is
		// off screen; in both cases the image offset is cleared.
		if ((hidden <= 0.0F) || (hidden >= this.mHeaderHeight )) {
			if (this.mHeaderImage.getScrollY() != 0){
				Log.d("mmm", "2");
				this.mHeaderImage.scrollTo(0, 0);
			}
		} else {
			Log.d("mmm", "1");
			int offset = (int) (0.65D * hidden);
			this.mHeaderImage.scrollTo(0, -offset);
		}
		
		if (this.mOnScrollListener != null)
			this.mOnScrollListener.onScroll(view, firstVisibleItem,visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(this.mOnScrollListener != null)
			this.mOnScrollListener.onScrollStateChanged(view, scrollState);
		// Load more fires only when scrolling settles with the last item visible. For example,
		// with a count of 20, first visible 14 and 6 visible, lastItemIndex is 20 and matches
		// getCount().
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastItemIndex == view.getCount()) {
			if (this.onRefreshLoadingMoreListener != null)
				onRefreshLoadingMoreListener.onLoadMore(); // 滑到底部时加载更多
		}
	}

	boolean firstTouch = true;
	float startY = 0;
	
	@Override
	public boolean onTouchEvent(
			MotionEvent ev) {

		Log.d("mmm", "" + (ev.getAction() & MotionEvent.ACTION_MASK) );
		// Only DOWN, OUTSIDE, MOVE, UP and CANCEL change state; pointer down and up events pass to
		// the list unchanged.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		default:
			break;
		case MotionEvent.ACTION_CANCEL:
			reset();
			endScraling();
			break;
		case MotionEvent.ACTION_OUTSIDE:
			// Same setup as ACTION_DOWN: stops a running spring-back and records the pointer and
			// the starting scales.
			if (!this.mScalingRunnalable.mIsFinished)
				this.mScalingRunnalable.abortAnimation();
			this.mLastMotionY = ev.getY();
			this.mActivePointerId = ev.getPointerId(0);
			this.mMaxScale = (this.mScreenHeight / this.mHeaderHeight);
			this.mLastScale = (this.mHeaderContainer.getBottom() / this.mHeaderHeight);
			break;
		case MotionEvent.ACTION_DOWN:
			if (!this.mScalingRunnalable.mIsFinished)
				this.mScalingRunnalable.abortAnimation();
			this.mLastMotionY = ev.getY();
			this.mActivePointerId = ev.getPointerId(0);
			// Both operands are int, so the ratios are truncated. A 1920 px screen and a 472 px
			// header give mMaxScale 4, and a header bottom of 472 gives mLastScale 1.
			this.mMaxScale = (this.mScreenHeight / this.mHeaderHeight);
			this.mLastScale = (this.mHeaderContainer.getBottom() / this.mHeaderHeight);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
			// Releasing clears the touch state and springs the header back from whatever height
			// the drag left.
			reset();
			endScraling();
			break;
		case MotionEvent.ACTION_MOVE:

			Log.d("mmm", "mActivePointerId" + mActivePointerId);
			// Only the pointer recorded on DOWN drives the zoom; if that pointer is gone, the
			// event goes straight to the list.
			int index = ev.findPointerIndex(mActivePointerId);
			System.out.println("@@@@@@@@" + mActivePointerId);
			if (index == -1) {
				Log.e(TAG, "Invalid pointerId=" + mActivePointerId
						+ " in onTouchEvent");
				break;
			}

			// After reset, the -1 sentinel is replaced by the current y, so the first move after a
			// lift causes no jump.
			if(mLastMotionY == -1.0F){
				this.mLastMotionY = ev.getY(index);
			}

			float scale;
			// Zooming happens only while the header's bottom is at or below its base height line,
			// meaning the header is fully on screen.
			if (this.mHeaderContainer.getBottom() >= this.mHeaderHeight) {
				ViewGroup.LayoutParams localLayoutParams = this.mHeaderContainer
						.getLayoutParams();
				// The header grows at half the finger's speed: the new scale is halfway between
				// the last scale and the raw one. With a height of 472, a bottom of 472, a last
				// scale of 1 and a 100 px drag down, the raw scale is 572 / 472 ≈ 1.21 and scale
				// ≈ 1.11.
				scale = (this.mLastScale + ((ev.getY(index) - this.mLastMotionY + this.mHeaderContainer
						.getBottom()) / this.mHeaderHeight - this.mLastScale) / 2F);
				// When the header is at base size and the finger moves up, the height is pinned to
				// base and the list scrolls normally.
				if ((this.mLastScale <= 1.0D) && (scale < this.mLastScale)) {
					localLayoutParams.height = this.mHeaderHeight;
					this.mHeaderContainer.setLayoutParams(localLayoutParams);
					return super.onTouchEvent(ev);
				}

				// The scale is clamped to [1, mMaxScale]. The layout is applied only while the
				// resulting height stays below the screen height, and returning true keeps the
				// list from scrolling during the stretch.
				this.mLastScale = Math.min(Math.max(scale, 1.0F), this.mMaxScale);
				localLayoutParams.height = ((int) (this.mHeaderHeight * this.mLastScale));
				if (localLayoutParams.height < this.mScreenHeight)
					this.mHeaderContainer.setLayoutParams(localLayoutParams);
				this.mLastMotionY = ev.getY(index);
				return true;
			}
			
			// With the header partly scrolled off, only y is tracked and the list scrolls.
			this.mLastMotionY = ev.getY(index);
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Creates AbsListView.LayoutParams on first use, since a ListView header needs that type. It
	 * also resets the base height that every scale calculation divides by.
	 */
	public void setHeaderViewSize(int width, int height) {
		ViewGroup.LayoutParams params = this.mHeaderContainer.getLayoutParams();
		if (params == null)
			params = new AbsListView.LayoutParams(width, height);
		params.width = width;
		params.height = height;
		this.mHeaderContainer.setLayoutParams(params);
		this.mHeaderHeight = height;

	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.mOnScrollListener = l;
	}
	
	public void setShadow(int resId) {
		this.mShadow.setBackgroundResource(resId);
	}

	/**
	 * Spring-back animation driven by repeated post calls. startAnimation records the start time
	 * and the starting scale, and each run sets the header height for the elapsed fraction and
	 * re-posts itself until the scale reaches 1.
	 */
	class ScalingRunnalable implements Runnable {
		long mDuration;
		boolean mIsFinished = true;
		float mScale;
		long mStartTime;

		/**
		 * Only sets the flag; a run that is already posted returns on its next call without
		 * touching the layout.
		 */
		public void abortAnimation() {
			this .mIsFinished = true;
		}

		public boolean isFinished() {
			return this .mIsFinished;
		}

		@Override
		public void run() {
			if ((this.mIsFinished) || (this.mScale <= 1.0D))
				return;
			// The fraction is not clamped: past the duration the curve exceeds 1, the scale drops
			// below 1 and the loop ends.
			float fraction = ((float) SystemClock.uptimeMillis() - (float) this.mStartTime)
					/ (float) this.mDuration;
			// With mScale 1.5 and a duration of 200, at 100 ms the fraction is 0.5, the curve
			// gives 0.96875 and the scale is 1.5 − 0.5 × 0.96875 ≈ 1.016.
			float scale = this.mScale
					- (this.mScale - 1.0F)
					* PullToZoomListViewByBoard.sInterpolator
							.getInterpolation(fraction);
			ViewGroup.LayoutParams localLayoutParams = mHeaderContainer
					.getLayoutParams();
			if (scale > 1.0F) {
				Log.d("mmm", "f2>1.0");
				localLayoutParams.height = (int) (PullToZoomListViewByBoard.this.mHeaderHeight * scale);
				mHeaderContainer.setLayoutParams(localLayoutParams);

				post(this);

			} else {
				this.mIsFinished = true;
			}
		}

		public void startAnimation(long duration) {
			this.mStartTime = SystemClock.uptimeMillis();
			this.mDuration = duration;
			// Float division here, so a bottom of 708 over a height of 472 gives 1.5.
			this.mScale = ((float) (PullToZoomListViewByBoard.this.mHeaderContainer
					.getBottom()) / PullToZoomListViewByBoard.this.mHeaderHeight);
			this.mIsFinished = false;
			PullToZoomListViewByBoard.this.post(this);
		}
	}

	/**
	 * Ease-out curve 1 + (t − 1)^5: it is 0 at t = 0 and 1 at t = 1, and it rises fast at first,
	 * giving 0.96875 at t = 0.5.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float input) {
			input -= 1.0F;
			return 1.0F + input * (input * (input * (input * (input))));
		}
	};
	
	public interface OnRefreshLoadingMoreListener{
		void onLoadMore();
	}

	private static final int INVALID_VALUE = -1;
	
	  /**
	   * Full-screen popup with a fading backdrop. Tapping the outer layout or cancel dismisses it;
	   * delete opens the confirmation dialog and then dismisses the popup.
	   */
	  private void showEditPop() {
    	View menume = LayoutInflater.from(context).inflate(R.layout.my_board_edit, null);
		final PopupWindow pop = new PopupWindow(menume, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.dialogWindowAnim);
	    pop.setFocusable(true);
	    pop.setOutsideTouchable(true);
	    // Older PopupWindow versions dismiss on outside touches only when a background drawable is
	    // set.
	    pop.setBackgroundDrawable(new BitmapDrawable());
	    pop.showAsDropDown(menume);
	    
	   final  RelativeLayout my_board_edit_layout = (RelativeLayout) menume.findViewById(R.id.my_board_edit_layout);
	    RelativeLayout my_board_edit_bg = (RelativeLayout) menume.findViewById(R.id.my_board_edit_bg);
	    TextView my_board_edit_delete = (TextView) menume.findViewById(R.id.my_board_edit_delete);
	    TextView my_board_edit_cancel = (TextView) menume.findViewById(R.id.my_board_edit_cancel);
	    
	    Animation alpha_pop_bg = AnimationUtils.loadAnimation(context, R.anim.alpha_pop_bg);
	    my_board_edit_bg.startAnimation(alpha_pop_bg);
	    
	    my_board_edit_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	    
	    my_board_edit_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteDialog();
				pop.dismiss();
			}
		});
	    
	    my_board_edit_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
    }
	  
	  /**
	   * Reuses the exit layout with delete text. Cancel dismisses the dialog, and confirm starts
	   * DeleteBoard only when the network is available.
	   */
	  public  void showDeleteDialog(){
		  	View inputDialog = LayoutInflater.from(context).inflate(R.layout.exit, null);
		  	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final AlertDialog dialog = builder.create();
			dialog.setView(inputDialog,0,0,0,0);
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
					if(commonUtil.isNetworkAvailable()){

						//添加统计
						ZhugeSDK.getInstance().onEvent(context, "看板详情页点击删除看板按钮");
						
						new DeleteBoard().execute();
					}
                }
			});
	  }
	  
	//删除看板
		class DeleteBoard extends AsyncTask<String, String, String> {
			
			/**
			 * False only when the request returned no JSON; onPostExecute then calls
			 * commonUtil.setNetworkMethod instead of reporting a result.
			 */
			boolean Net = true;
			@Override
			protected String doInBackground(String... args) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("formhash", formhash));
				params.add(new BasicNameValuePair("ctid", ctid));
				// ctid goes both in the query string and in the POST body.
				String url_login = new StringBuilder(String.valueOf(CommonUtil.SERVER_IP)).append("forum.php?mod=collection&action=edit&op=remove&ctid=").append(ctid)
						.append("&androidflag=1").toString();
				// 等待响应
				JSONObject json = jp.makeHttpRequest(url_login, "POST", params);
				// Stays empty if data.result cannot be read, which onPostExecute reports as a
				// failure.
				String result = "";

				if (json == null) {
					Net = false;
					return null;
				}

				try {
					result = json.getJSONObject("data").getString("result");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}

			/**
			 * After completing background task **
			 * */
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (Net) {
					// Only "1" counts as success: the app flags are set, a short toast is shown
					// and the hosting Activity finishes.
					if (result.equals("1")) {
						MyApplication.boardLongClick = false;
						MyApplication.BoardRefere = true;
						Toast.makeText(context, "删除成功！", 0).show();
						((Activity) context).finish();
					} else
						Toast.makeText(context, "删除失败！", 0).show();

				} else {
					commonUtil.setNetworkMethod();
				}
			}
		}
}
