// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model), not the SDK itself:
// where the map camera points.
package com.tencent.mapsdk.raster.model;

public class CameraPosition {

    private final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }

    public LatLng getTarget() {
        return target;
    }
}
