// Stand-in for AMap's location fix: an android.location.Location with the place names found by reverse
// geocoding. A name that is not known is "" (IndexMainActivity compares the city and province with "").
// The extras hold "desc", the address line, when the address is known.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.services.geocoder.RegeocodeAddress;

/**
 * AMap's own fix also has city and area codes (getCityCode, getAdCode), which this stub lacks.
 */
public class AMapLocation extends Location {

	private String province = "";
	private String city = "";
	private String district = "";

	AMapLocation(Location location, RegeocodeAddress address) {
		super(location);
		if (address != null) {
			province = orEmpty(address.getProvince());
			city = orEmpty(address.getCity());
			district = orEmpty(address.getDistrict());
			Bundle extras = new Bundle();
			extras.putString("desc", address.getFormatAddress());
			setExtras(extras);
		}
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
