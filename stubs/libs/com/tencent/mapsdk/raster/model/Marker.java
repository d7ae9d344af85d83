// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model), not the SDK itself:
// a marker the map keeps and draws; moving it redraws the map.
package com.tencent.mapsdk.raster.model;

public class Marker {

    private LatLng position;
    private final BitmapDescriptor icon;
    private final Runnable onChanged;

    public Marker(MarkerOptions options, Runnable onChanged) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onChanged = onChanged;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChanged.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
