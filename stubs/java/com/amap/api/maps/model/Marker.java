// Stand-in for a marker on AMap's map. The stand-in map draws nothing, so moving it shows nothing.
package com.amap.api.maps.model;

public class Marker {

	public void setPosition(LatLng position) {
	}
}
