// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch), not the SDK itself: there is no
// geocoding service here. A reverse geocoding answers from the coordinates it is given: the
// address is the coordinates written out, and the place list (when asked for) is that one point.
// Answers are delivered on the main thread, as the SDK delivers its HTTP answers.
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;

import java.util.ArrayList;
import java.util.Locale;

public class TencentSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    public void geo2address(final Geo2AddressParam param, final HttpResponseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Location location = param.getLocation();
                if (location == null) {
                    listener.onFailure(400, "no location given", null);
                    return;
                }
                Geo2AddressResultObject object = new Geo2AddressResultObject();
                object.result = new Geo2AddressResultObject.ReverseAddressResult();
                object.result.address = String.format(Locale.US, "%.6f, %.6f", location.lat, location.lng);
                if (param.isPoi()) {
                    Geo2AddressResultObject.ReverseAddressResult.Poi poi = new Geo2AddressResultObject.ReverseAddressResult.Poi();
                    poi.title = object.result.address;
                    poi.address = object.result.address;
                    poi.location = new Location().lat(location.lat).lng(location.lng);
                    object.result.pois = new ArrayList<>();
                    object.result.pois.add(poi);
                }
                listener.onSuccess(200, object);
            }
        });
    }
}
