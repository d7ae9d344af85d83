// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch), not the SDK itself: the answer
// to a reverse geocoding.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.object.Location;

import java.util.List;

public class Geo2AddressResultObject extends BaseObject {

    public ReverseAddressResult result;

    public static class ReverseAddressResult {
        public String address;
        public List<Poi> pois;

        public static class Poi {
            public String title;
            public String address;
            public Location location;
        }
    }
}
