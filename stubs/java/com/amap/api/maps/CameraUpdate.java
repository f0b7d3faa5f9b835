// Stand-in for an AMap camera move, made by CameraUpdateFactory. The stand-in map draws nothing, so it
// carries nothing.
package com.amap.api.maps;

public class CameraUpdate {
}
