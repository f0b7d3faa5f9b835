/*
 * Hides the footer once onLoadMoreComplete(true) reports no more pages, instead of showing 已无更多内容.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载更多的列表，没有更多内容时隐藏底部
 */
public class DragListViewFooterGone extends DragListView {

	public DragListViewFooterGone(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	public interface OnRefreshLoadingMoreListener extends DragListView.OnRefreshLoadingMoreListener {
	}
}
