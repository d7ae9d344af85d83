// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model), not the SDK itself:
// a marker image, kept as the drawable resource the map view draws.
package com.tencent.mapsdk.raster.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
