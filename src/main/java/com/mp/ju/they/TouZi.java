/*
 * A ForumList set up with fid 43 and the fields image and investmentstage.
 */
package com.mp.ju.they;

/**
 * 投资机构 list (fid 43); a row opens TouZiDetail.
 */
public class TouZi extends ForumList {

	public TouZi() {
		super("fid=43", "image", "investmentstage", TouZiDetail.class);
	}
}
