/*
 * Converts an AMap search-service point into the map model's LatLng by copying its latitude and
 * longitude.
 */
package com.mp.ju.they;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class AMapUtil {

	/**
	 * 把LatLonPoint对象转化为LatLng对象
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}

}
