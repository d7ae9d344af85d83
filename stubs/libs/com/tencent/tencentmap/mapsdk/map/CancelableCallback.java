// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map), not the SDK itself.
package com.tencent.tencentmap.mapsdk.map;

public interface CancelableCallback {

    void onFinish();

    void onCancel();
}
