/*
 * Displays one location, received as a serialized TiLocation, on a Tencent map with its address as
 * text and a marker at its coordinates. initFindView decodes the location extra, fills in the
 * address, then zooms, centers and places the marker. The lifecycle overrides forward each event
 * to the MapView so the map follows the activity's state.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiLocation;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;

public class ShowLocationActivity extends SwipeBackActivity
{
    private TextView _addressTv;
    private MapView _mapView;
    private Marker _locationMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_location);

        initFindView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The map resumes after the activity does, while pause, stop and destroy reach the map
        // before the superclass call.
        _mapView.onResume();
    }

    @Override
    protected void onPause()
    {
        _mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        _mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        _mapView.onDestroy();
        super.onDestroy();
    }

    private void initFindView()
    {
        _mapView = (MapView) findViewById(R.id.act_show_location_mapview);
        _addressTv = (TextView) findViewById(R.id.act_show_location_address_tv);

        // The location extra is decoded with TiObjectConverter, and the address and both
        // coordinates are read straight from the result.
        TiLocation location = TiObjectConverter.getObject(TiLocation.class, getIntent().getByteArrayExtra("location"));
        _addressTv.setText(location.address);

        TencentMap tencentMap = _mapView.getMap();
        // Zoom 16 is set before centering on the location.
        tencentMap.setZoom(16);
        // Stored latitude and longitude are divided by 1048576.0 to get the LatLng values, so a
        // stored 41943040 becomes 40.0.
        tencentMap.setCenter(new LatLng(location.latitude / 1048576.0, location.longitude / 1048576.0));
        LatLng latLng = new LatLng(location.latitude / 1048576.0, location.longitude / 1048576.0);
        // A marker is added on the first run and kept in _locationMarker; if one already exists,
        // it is moved instead of adding a second.
        if(_locationMarker == null)
            _locationMarker = tencentMap.addMarker(new MarkerOptions().position(latLng)
                                                                      .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_location)));
        else
            _locationMarker.setPosition(latLng);
    }
}
