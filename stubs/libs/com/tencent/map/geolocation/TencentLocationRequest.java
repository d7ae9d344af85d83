// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), not the SDK itself.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

    private long interval = 10000;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    /** Milliseconds between two reports; 0 or less reports once. */
    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
