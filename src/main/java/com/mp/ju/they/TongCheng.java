/*
 * Builds its ForumList query from MyApplication.cityid once, when the list is constructed, so the
 * city is fixed for this instance.
 */
package com.mp.ju.they;

import com.mp.ju.utils.MyApplication;

/**
 * 同城: the activities (special 9) of the current city; a row opens TongChengDetail.
 */
public class TongCheng extends ForumList {

	public TongCheng() {
		super("special=9&cityid=" + MyApplication.cityid, "image", "activitytime",
				TongChengDetail.class);
	}
}
