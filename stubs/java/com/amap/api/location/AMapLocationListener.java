// Stand-in for AMap's location listener. IndexMainActivity overrides the four
// android.location.LocationListener methods as well, so it extends that interface.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
