// Stand-in for AMap's reverse-geocoding result: the address found for the queried point.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
