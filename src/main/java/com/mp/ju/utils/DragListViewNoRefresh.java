/*
 * Turns off refreshable, so no header is added and pulls never start a refresh.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只有上拉加载更多的列表
 */
public class DragListViewNoRefresh extends DragListBase {

	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	public DragListViewNoRefresh(Context context, AttributeSet attrs) {
		super(context, attrs, false, false);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.onRefreshLoadingMoreListener = listener;
	}

	@Override
	void fire(boolean more) {
		// Only load-more can fire here, so more is not checked.
		if (onRefreshLoadingMoreListener != null) {
			onRefreshLoadingMoreListener.onLoadMore();
		}
	}

	public interface OnRefreshLoadingMoreListener {
		void onLoadMore();
	}
}
