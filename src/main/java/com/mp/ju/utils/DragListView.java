/*
 * Adds the refresh/load-more listener and routes fire to it: more calls onLoadMore, otherwise
 * onRefresh. With no listener set, nothing happens.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 下拉刷新、上拉加载更多的列表
 */
public class DragListView extends DragListBase {

	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;

	public DragListView(Context context, AttributeSet attrs) {
		// The two-argument constructor is the one used when the view is inflated from a layout.
		this(context, attrs, false);
	}

	/**
	 * Package-private, so subclasses can choose whether the footer hides at the end.
	 */
	DragListView(Context context, AttributeSet attrs, boolean footerGone) {
		super(context, attrs, true, footerGone);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.onRefreshLoadingMoreListener = listener;
	}

	@Override
	void fire(boolean more) {
		if (onRefreshLoadingMoreListener == null) {
			return;
		}
		if (more) {
			onRefreshLoadingMoreListener.onLoadMore();
		} else {
			onRefreshLoadingMoreListener.onRefresh();
		}
	}

	public interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}
}
