// Stand-in for AMap's map controller, got from MapView.getMap(). Nothing is drawn: a marker is handed
// back to be moved, and a camera move changes nothing.
package com.amap.api.maps;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class AMap {

	public Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public void animateCamera(CameraUpdate update) {
	}
}
