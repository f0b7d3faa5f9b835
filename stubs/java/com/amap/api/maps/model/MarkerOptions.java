// Stand-in for AMap's marker settings. The stand-in map draws nothing, so anchor and icon are not kept.
package com.amap.api.maps.model;

public class MarkerOptions {

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
