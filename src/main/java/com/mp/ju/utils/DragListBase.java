/*
 * Adds pull-to-refresh and load-more to a ListView through its own touch handling and scroll
 * listener. A pull moves a small state machine through setState, which changes the header text and
 * padding. A release at RELEASE fires a refresh until onRefreshComplete. When the scroll stops
 * with the last row shown, load-more fires while loadMore is on. fire is the only hook a subclass
 * supplies.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Pull-to-refresh and load-more shared by the DragListView classes, which only add their own
 * listener type. Pulling the top of the list down past the header height and letting go
 * refreshes; coming to rest with the last row on screen loads more, until onLoadMoreComplete(true).
 */
abstract class DragListBase extends ListView implements AbsListView.OnScrollListener {

	/**
	 * The cycle is DONE → PULL ↔ RELEASE → REFRESHING, and only onRefreshComplete leads back to
	 * DONE.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	/**
	 * When refreshable is false there is no header and headerText stays null. setState is then
	 * never reached, because onTouchEvent returns early and onRefreshComplete checks first.
	 */
	private boolean refreshable, footerGone;
	private TextView headerText, footerText;
	private int headerHeight;
	private int state = DONE;
	/** -1 until a touch starts at the top of the list. */
	private float startY = -1;
	/**
	 * One past the last visible position; header and footer count as positions.
	 */
	private int lastItemIndex;
	/** Off until the first page is in, so load-more never runs before it. */
	private boolean loadMore = false;

	DragListBase(Context context, AttributeSet attrs, boolean refreshable, boolean footerGone) {
		super(context, attrs);
		this.refreshable = refreshable;
		this.footerGone = footerGone;
		// 50dp. Example: at density 2 the header is 100px and the footer 80px.
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		if (refreshable) {
			headerText = addBar(headerHeight, true);
			setState(DONE);
		}
		footerText = addBar(headerHeight * 4 / 5, false);
		footerText.setVisibility(View.GONE);
		super.setOnScrollListener(this);
	}

	/** A row holding one centred grey text, added as header or footer. */
	private TextView addBar(int height, boolean header) {
		LinearLayout layout = new LinearLayout(getContext());
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.GRAY);
		text.setTextSize(14);
		layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		if (header) {
			// Not selectable, so taps on the bars never reach item clicks.
			addHeaderView(layout, null, false);
		} else {
			addFooterView(layout, null, false);
		}
		return text;
	}

	/** Calls the subclass's listener: onLoadMore when more is true, else onRefresh. */
	abstract void fire(boolean more);

	private void setState(int state) {
		this.state = state;
		if (state == DONE) {
			headerText.setText("下拉刷新");
			setHeaderPadding(-headerHeight);
		} else if (state == PULL) {
			headerText.setText("下拉刷新");
		} else if (state == RELEASE) {
			headerText.setText("松开刷新");
		} else {
			headerText.setText("正在刷新...");
			setHeaderPadding(0);
		}
	}

	/** A negative top padding hides that much of the header. */
	private void setHeaderPadding(int top) {
		((View) headerText.getParent()).setPadding(0, top, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!refreshable || state == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A start is recorded only when the list is at its top.
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// The down may have gone to a row's own button, so the start is also taken here.
			if (startY < 0) {
				if (getFirstVisiblePosition() == 0) {
					startY = ev.getY();
				}
				break;
			}
			// Half the finger's travel, so the pull feels heavy.
			int dy = (int) (ev.getY() - startY) / 2;
			// Example: with headerHeight 100, a 250px pull gives dy 125, RELEASE and padding 25; a
			// 120px pull gives dy 60, PULL and padding -40.
			if (dy > 0) {
				setState(dy >= headerHeight ? RELEASE : PULL);
				setHeaderPadding(dy - headerHeight);
				// Consumes the move so the list does not scroll while the header is being pulled.
				return true;
			} else if (state != DONE) {
				setState(DONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setState(REFRESHING);
				fire(false);
			} else if (state == PULL) {
				setState(DONE);
			} else {
				break;
			}
			// The list saw no move, so it would take the release for a tap on a row.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void onRefreshComplete() {
		if (refreshable) {
			setState(DONE);
		}
	}

	/**
	 * isEnd true: no more pages, load-more stops and the footer says so (or hides); false: more
	 * to load when the end is reached.
	 */
	public void onLoadMoreComplete(boolean isEnd) {
		// Until this is called with false, load-more stays off.
		loadMore = !isEnd;
		footerText.setText(isEnd ? "已无更多内容" : "正在加载...");
		footerText.setVisibility(isEnd && footerGone ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastItemIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: 20 rows plus header and footer make a count of 22, reached only once the footer
		// is on screen. It fires again at every stop there while loadMore stays true.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == view.getCount() && loadMore) {
			fire(true); // 滑到底部时加载更多
		}
	}
}
