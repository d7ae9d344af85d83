// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), not the SDK itself.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

    /** error is 0 for a position fix; otherwise location is null and reason says why. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
