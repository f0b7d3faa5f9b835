// Stand-in for AMap's geocoding service. A reverse search is handed on to Android's own Geocoder in an
// AsyncTask and the listener hears the result on the main thread with a result code: 0 when an address
// was found, 32 when the Geocoder found none, and 27 when there is no Geocoder on the device or it
// failed (I/O), which ZhongChuangDetail reports as a network error.
package com.amap.api.services.geocoder;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {

	public static final String AMAP = "amap";
	private static final int NETWORK_ERROR = 27;
	private static final int NO_DATA = 32;

	private Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new AsyncTask<Void, Void, Integer>() {
			RegeocodeResult result;

			@Override
			protected Integer doInBackground(Void... params) {
				if (!Geocoder.isPresent()) {
					return NETWORK_ERROR;
				}
				LatLonPoint point = query.getPoint();
				try {
					List<Address> addresses = new Geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1);
					if (addresses == null || addresses.isEmpty()) {
						return NO_DATA;
					}
					result = new RegeocodeResult(new RegeocodeAddress(addresses.get(0)));
					return 0;
				} catch (IOException e) {
					return NETWORK_ERROR;
				}
			}

			@Override
			protected void onPostExecute(Integer rCode) {
				if (listener != null) {
					listener.onRegeocodeSearched(result, rCode);
				}
			}
		}.execute();
	}

	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
