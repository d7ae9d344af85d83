// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), not the SDK itself.
package com.tencent.map.geolocation;

public interface TencentLocation {

    double getLatitude();

    double getLongitude();
}
