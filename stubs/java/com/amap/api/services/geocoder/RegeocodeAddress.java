// Stand-in for AMap's reverse-geocoded address, read from an android.location.Address: the full address
// line, the province (admin area), the city (locality) and the district (sub-locality). Each may be null.
package com.amap.api.services.geocoder;

import android.location.Address;

public class RegeocodeAddress {

	private String formatAddress;
	private String province;
	private String city;
	private String district;

	RegeocodeAddress(Address address) {
		formatAddress = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
		province = address.getAdminArea();
		city = address.getLocality();
		district = address.getSubLocality();
	}

	public String getFormatAddress() {
		return formatAddress;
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
