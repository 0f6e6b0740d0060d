// Stand-in for AMap 3D map's Marker: a marker pinned to view pixels follows the camera.
package com.amap.api.maps.model;

import android.graphics.Point;
import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private Point pixels;

    public Marker(AMap map) {
        this.map = map;
    }

    public void setPositionByPixels(int x, int y) {
        pixels = new Point(x, y);
    }

    public LatLng getPosition() {
        return pixels == null ? null : map.getProjection().fromScreenLocation(pixels);
    }
}
