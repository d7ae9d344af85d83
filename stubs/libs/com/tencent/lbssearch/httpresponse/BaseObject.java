// Stand-in for the Tencent LBS search SDK (com.tencent.lbssearch), not the SDK itself: the base of
// every search result.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
