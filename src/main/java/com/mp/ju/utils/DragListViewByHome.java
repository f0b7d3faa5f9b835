/*
 * Moves HomePage.home_page_data to the date of the first visible row on every scroll. The dates
 * are read from HomePage.dateList.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.mp.ju.they.HomePage;

/**
 * 首页列表：下拉刷新、上拉加载更多，滑动时顶部显示第一条可见内容的日期
 */
public class DragListViewByHome extends DragListView {

	public DragListViewByHome(Context context, AttributeSet attrs) {
		super(context, attrs, false);
	}

	/**
	 * Rows start after the header views (this list's own and HomePage's), so the first visible
	 * position minus their count is the index into HomePage.dateList.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Example: with 2 header views and firstVisibleItem 5, row is 3. While a header is at the
		// top the value would be negative, so it is clamped to 0.
		int row = Math.max(firstVisibleItem - getHeaderViewsCount(), 0);
		// Skipped until HomePage has its view, and for rows past the dates it holds.
		if (HomePage.home_page_data != null && row < HomePage.dateList.size()) {
			HomePage.home_page_data.setText(String.valueOf(HomePage.dateList.get(row).get("date")));
		}
	}

	/**
	 * Adds nothing, so it is accepted wherever DragListView.OnRefreshLoadingMoreListener is.
	 */
	public interface OnRefreshLoadingMoreListener extends DragListView.OnRefreshLoadingMoreListener {
	}
}
