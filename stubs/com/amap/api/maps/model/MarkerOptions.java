// Stand-in for AMap 3D map's MarkerOptions (nothing is drawn here).
package com.amap.api.maps.model;

public class MarkerOptions {
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
