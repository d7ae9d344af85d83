// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), not the SDK itself: there
// is no location device here. The position reported is the one the Java system property
// "brilerix.location" gives as "lat,lng" (degrees), or Beijing (39.908823,116.397470) when it is
// not set. Reports are delivered on the main thread, first at once and then every interval.
package com.tencent.map.geolocation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {

    public static final String LOCATION_PROPERTY = "brilerix.location";
    static final String DEFAULT_LOCATION = "39.908823,116.397470";
    static final int ERROR_OK = 0;
    static final int ERROR_UNKNOWN = 404;

    private static TencentLocationManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, Runnable> updates = new HashMap<>();

    private TencentLocationManager() {
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager();
        }
        return instance;
    }

    /** The configured position is reported as given, whatever the coordinate type. */
    public void setCoordinateType(int coordinateType) {
    }

    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                deliver(listener);
                if (request.getInterval() > 0 && updates.get(listener) == this) {
                    handler.postDelayed(this, request.getInterval());
                }
            }
        };
        updates.put(listener, report);
        handler.post(report);
        return ERROR_OK;
    }

    public void removeUpdates(TencentLocationListener listener) {
        Runnable report = updates.remove(listener);
        if (report != null) {
            handler.removeCallbacks(report);
        }
    }

    private static void deliver(TencentLocationListener listener) {
        String setting = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION);
        String[] parts = setting.split(",");
        try {
            final double lat = Double.parseDouble(parts[0].trim());
            final double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw new NumberFormatException(setting);
            }
            listener.onLocationChanged(new TencentLocation() {
                @Override
                public double getLatitude() {
                    return lat;
                }

                @Override
                public double getLongitude() {
                    return lng;
                }
            }, ERROR_OK, "OK");
        } catch (RuntimeException e) {
            listener.onLocationChanged(null, ERROR_UNKNOWN, LOCATION_PROPERTY + " is not \"lat,lng\": " + setting);
        }
    }
}
