/*
 * Stores the holder that a tab page reports its scrolling to, and gives the ScrollTabHolder
 * onScroll an empty default so subclasses override only what they use.
 */
package com.mp.ju.me;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;

/**
 * Base of the profile tab pages: keeps the holder that the page reports its scrolling to.
 */
public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder {

	/**
	 * Stays null until setScrollTabHolder is called.
	 */
	protected ScrollTabHolder mScrollTabHolder;

	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mScrollTabHolder = scrollTabHolder;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagerPosition) {
		// nothing
	}

}
