/*
 * Lets the user pick a place on a map and returns it, with a map snapshot, to the chat screen.
 * Resuming starts location updates; the first successful fix moves the marker and camera, then
 * stops updates. Every move triggers a reverse-geocode search whose nearby POIs fill the list.
 * _choice is shared between the list callback and the search callbacks, and _choiceTapped decides
 * whether a search result may replace it. Sending scales the chosen POI's coordinates to integers,
 * captures the map, and returns the packed location as the result.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiLocation;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.ChoiceLocationAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiBitmapConverter;
import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.Location;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.CancelableCallback;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

//  地点选择
public class ChoiceLocationActivity extends SwipeBackActivity implements TencentLocationListener, TencentMap.OnMapCameraChangeListener {

    private TiToolbar _toolbar;
    private RecyclerView _recyclerView;
    private MapView _mapView;
    private TencentMap _tencentMap;
    private TencentLocationManager _locationManager;
    /**
     * Last successful fix; only read right after it is stored.
     */
    private TencentLocation _location;

    private Handler _handler;
    private TextView _resetTv;

    private TencentSearch search;
    private Marker _locationMarker;
    private List<LatLng> _moveLatLngList;

    private ChoiceLocationAdapter _adapter;
    /**
     * The POI that will be sent. It is set by a list tap or by the first POI of the latest search;
     * it stays null until one of those happens. A tapped POI is kept until the next location fix.
     */
    private Geo2AddressResultObject.ReverseAddressResult.Poi _choice;
    /**
     * True after a list tap, so later searches keep the tapped POI in _choice. A successful
     * location fix sets it back to false.
     */
    private boolean _choiceTapped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_location);

        _handler = new Handler();
        search = new TencentSearch(this);
        _moveLatLngList = new ArrayList<>();

        initFindView();
    }

    private void initFindView() {
        _toolbar = (TiToolbar) this.findViewById(R.id.act_choice_location_toolbar);
        _toolbar.setMode(3);
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTiLocation();
            }
        });

        _recyclerView = (RecyclerView) this.findViewById(R.id.act_choice_location_recyclerview);
        _mapView = (MapView) this.findViewById(R.id.act_choice_location_mapview);

        _adapter = new ChoiceLocationAdapter(new TiCallback<Geo2AddressResultObject.ReverseAddressResult.Poi>() {
            @Override
            public void process(Geo2AddressResultObject.ReverseAddressResult.Poi poi) {
                _choice = poi;
                _choiceTapped = true;
                // Moving to the tapped POI starts new searches that refresh the list; with
                // _choiceTapped set, the selection survives them.
                setLocation(poi.location.lat, poi.location.lng);
            }
        });

        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView.setAdapter(_adapter);

        _tencentMap = _mapView.getMap();
        _tencentMap.setZoom(16);
        _tencentMap.setOnMapCameraChangeListener(this);

        _locationManager = TencentLocationManager.getInstance(this);
        _locationManager.setCoordinateType(1);

        //  重置位置
        _resetTv = (TextView) this.findViewById(R.id.act_choice_location_reset_tv);
        _resetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLocation();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        _mapView.onResume();
        // Each resume asks for a new fix, so returning to the screen re-centres on the device
        // position and drops a tapped choice once the fix arrives.
        startLocation();
    }

    @Override
    protected void onPause() {
        _mapView.onPause();
        super.onPause();
        // Updates also stop when the screen leaves the foreground, so no fix arrives while it is
        // paused.
        stopLocation();
    }

    @Override
    protected void onStop() {
        _mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        _mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        // Only a callback with error code 0 is acted on; any other code is ignored and updates
        // keep running.
        if (i == 0) {
            _location = tencentLocation;
            _choiceTapped = false;
            setLocation(_location.getLatitude(), _location.getLongitude());
            // Stopping after the first fix keeps the 5-second updates from pulling the map back
            // while the user browses; the reset button starts them again.
            stopLocation();
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // This fires after any camera move, including setLocation's animateTo. That search and the
        // direct one in setLocation can both complete, and the later response overwrites the list
        // and, unless a POI was tapped, _choice.
        LatLng mapCenter_location = _tencentMap.getMapCenter();
        searchAround(mapCenter_location);
    }

    /**
     * 设置指定的定位位置
     *
     * @param latitude
     * @param longitude
     */
    private void setLocation(double latitude, double longitude) {

            // The marker is created on the first call and only moved after that, so a single
            // location marker exists.
            final LatLng latLng = new LatLng(latitude, longitude);
            if (_locationMarker == null) {
                _locationMarker = _tencentMap.addMarker(new MarkerOptions().position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.chat_ic_position_default)));
            } else {
                _locationMarker.setPosition(latLng);
            }

        // A 500 ms camera animation to the point; when it finishes, the marker is set to the same
        // point again.
        _tencentMap.animateTo(latLng, 500, new CancelableCallback() {
            @Override
            public void onFinish() {
                if (_locationMarker == null) {
                    _locationMarker = _tencentMap.addMarker(new MarkerOptions().position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.chat_ic_position_default)));
                } else {
                    _locationMarker.setPosition(latLng);
                }
            }

            @Override
            public void onCancel() {
            }
        });

        //  搜索周边地标
        searchAround(latLng);
    }


    private void startLocation() {
        TencentLocationRequest request = TencentLocationRequest.create();
        // Asks for updates every 5000 ms; onLocationChanged stops them after the first successful
        // one.
        request.setInterval(5000);
        _locationManager.requestLocationUpdates(request, this);
    }

    private void stopLocation() {
        _locationManager.removeUpdates(this);
    }

    private void setLocationMarker() {
    }


    private void searchAround(final LatLng latLng) {
        // Coordinates are narrowed to float for the request, and get_poi(true) asks for nearby
        // POIs along with the address.
        Geo2AddressParam param = new Geo2AddressParam().location(new Location().
                lat((float) latLng.getLatitude()).lng((float) latLng.getLongitude()));
        param.get_poi(true);
        search.geo2address(param, new HttpResponseListener() {

            @Override
            public void onSuccess(int arg0, BaseObject arg1) {

                Geo2AddressResultObject obj = (Geo2AddressResultObject) arg1;
                String addressDetail = "坐标转地址：lat:" + latLng.getLatitude() + "  lng:" + latLng.getLongitude() + "\n\n";

                if (obj.result != null) {
                    Log.v("demo", "address:" + obj.result.address);
                    addressDetail += obj.result.address;
                }

                // With no result the list and _choice stay as they were; onFailure also leaves
                // them unchanged.
                if (obj.result == null) {
                    return;
                }

                // The list is replaced with this response's POIs even when pois is null.
                _adapter.setData(obj.result.pois);
                // Without a tap, the first POI of a non-empty response becomes the choice; an
                // empty or null list keeps the previous one.
                _choice = (!_choiceTapped && obj.result.pois != null && obj.result.pois.size() > 0) ? obj.result.pois.get(0) : _choice;
            }

            @Override
            public void onFailure(int arg0, String arg1, Throwable arg2) {

            }
        });
    }

    //  截屏操作
    private void getScreenShot(final TiLocation location) {
        _tencentMap.getScreenShot(new TencentMap.OnScreenShotListener() {
            @Override
            public void onMapScreenShot(Bitmap bitmap) {
                // Pixel size is doubled and divided by screen density: a 1080-wide capture at
                // density 3 gives 720.
                int width = (int) (bitmap.getWidth() * 2 / Consts.getDensity(getBaseContext())); //根据屏幕密度来获得对应的像素尺寸
                int height = (int) (bitmap.getHeight() * 2 / Consts.getDensity(getBaseContext())); //根据屏幕密度来获得对应的像素尺寸
                Bitmap mapBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                // Each intermediate bitmap is recycled once the next one is made from it, so only
                // the final JPEG bytes survive.
                bitmap.recycle();
                // Cuts the scaled capture to 360 by 240 for the thumbnail.
                Bitmap cutBitmap = TiBitmapConverter.cutLocationScaleBitmap(mapBitmap, 360, 240);
                mapBitmap.recycle();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 50; the bytes become the location's thumb.
                cutBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                cutBitmap.recycle();
                location.thumb = baos.toByteArray();

                Intent intent = new Intent(ChoiceLocationActivity.this, ChatActivity.class);
                // The location travels as a byte array produced by TiObjectConverter, and the
                // screen closes with RESULT_OK.
                intent.putExtra("location", TiObjectConverter.getBytes(location));
                setResult(RESULT_OK, intent);
                ChoiceLocationActivity.this.finish();
            }
        });
    }

    private void sendTiLocation() {
        //  尚未选中任何地点
        if (_choice == null) {
            return;
        }
        TiLocation location = new TiLocation();
        // Degrees are stored as fixed point scaled by 1024*1024 and truncated: a latitude of 39.9
        // becomes 41838182.
        location.latitude = (long) (_choice.location.lat * 1024 * 1024);
        location.longitude = (long) (_choice.location.lng * 1024 * 1024);
        location.address = _choice.title;

        // The result is sent from the screenshot callback, so the activity closes only after the
        // capture completes.
        getScreenShot(location);
    }
}
