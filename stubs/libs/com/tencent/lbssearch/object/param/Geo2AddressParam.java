// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch), not the SDK itself: what a
// reverse geocoding asks for.
package com.tencent.lbssearch.object.param;

import com.tencent.lbssearch.object.Location;

public class Geo2AddressParam {

    private Location location;
    private boolean poi;

    public Geo2AddressParam location(Location location) {
        this.location = location;
        return this;
    }

    /** Whether the result lists places of interest around the location. */
    public Geo2AddressParam get_poi(boolean poi) {
        this.poi = poi;
        return this;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isPoi() {
        return poi;
    }
}
