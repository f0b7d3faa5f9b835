// Stand-in for AMap's forward-geocoding result. The app never runs a forward search; the class only
// appears in OnGeocodeSearchListener.onGeocodeSearched.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
