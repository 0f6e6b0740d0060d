// Stand-in for AMap 3D map's BitmapDescriptor.
package com.amap.api.maps.model;

public class BitmapDescriptor {
}
