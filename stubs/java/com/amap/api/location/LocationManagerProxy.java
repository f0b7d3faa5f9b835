// Stand-in for AMap's location service. It hands the request on to Android's own LocationManager
// ("lbs", AMap's network location, becomes the network provider) and names each fix's place through
// GeocodeSearch, which uses Android's Geocoder. A provider the device lacks gives no fix at all, which
// IndexMainActivity's 12-second timeout handles.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class LocationManagerProxy {

	private Context context;
	private LocationManager manager;
	// Each caller's listener and the Android listener that relays to it; a fix is handed on only while
	// its caller is still registered.
	private Map<AMapLocationListener, LocationListener> relays = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		this.context = context;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		String name = "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		if (manager == null || !manager.getAllProviders().contains(name)) {
			return;
		}
		LocationListener relay = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				locate(location, listener);
			}
		};
		relays.put(listener, relay);
		manager.requestLocationUpdates(name, minTime, minDistance, relay);
	}

	private void locate(final Location location, final AMapLocationListener listener) {
		GeocodeSearch search = new GeocodeSearch(context);
		search.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// A fix whose place could not be named is still handed on, with empty names.
				if (relays.containsKey(listener)) {
					listener.onLocationChanged(new AMapLocation(location, rCode == 0 ? result.getRegeocodeAddress() : null));
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
			}
		});
		search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()), 10, GeocodeSearch.AMAP));
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener relay = relays.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}

	public void destroy() {
		for (LocationListener relay : relays.values()) {
			manager.removeUpdates(relay);
		}
		relays.clear();
	}
}
