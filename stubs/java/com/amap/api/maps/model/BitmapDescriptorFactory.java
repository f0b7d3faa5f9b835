// Stand-in for AMap's marker icon factory. The stand-in map draws nothing, so the hue is not kept.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor();
	}
}
