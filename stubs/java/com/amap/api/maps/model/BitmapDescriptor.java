// Stand-in for AMap's marker icon. The stand-in map draws nothing, so it carries nothing.
package com.amap.api.maps.model;

public class BitmapDescriptor {
}
