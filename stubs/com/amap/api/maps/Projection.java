// Stand-in for AMap 3D map's Projection: maps between LatLng and view pixels around the camera target (equirectangular, 256 px world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    private double scale() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
    }

    public Point toScreenLocation(LatLng latLng) {
        LatLng t = map.getCameraPosition().target;
        return new Point((int) Math.round(map.view.getWidth() / 2.0 + (latLng.longitude - t.longitude) * scale()),
                (int) Math.round(map.view.getHeight() / 2.0 - (latLng.latitude - t.latitude) * scale()));
    }

    public LatLng fromScreenLocation(Point point) {
        LatLng t = map.getCameraPosition().target;
        return new LatLng(t.latitude - (point.y - map.view.getHeight() / 2.0) / scale(),
                t.longitude + (point.x - map.view.getWidth() / 2.0) / scale());
    }
}
