/*
 * Contract for pager tabs to align scroll height and report list scroll events.
 */
package com.mp.ju.me;

import android.widget.AbsListView;

public interface ScrollTabHolder {

    void adjustScroll(int scrollHeight);

    void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagerPosition);
    
}
