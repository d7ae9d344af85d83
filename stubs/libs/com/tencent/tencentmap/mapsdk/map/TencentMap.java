// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map), not the SDK itself:
// no tiles are fetched. The map keeps its camera (centre and zoom) and markers, draws them on its
// MapView and tells the camera listener when the camera moves.
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;

import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface OnMapCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinish(CameraPosition cameraPosition);
    }

    public interface OnScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }

    static final int MIN_ZOOM = 4;
    static final int MAX_ZOOM = 18;

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng center = new LatLng(39.908823, 116.397470);
    private int zoom = 11;
    private OnMapCameraChangeListener cameraListener;
    private Runnable pendingAnimation;
    private CancelableCallback pendingCallback;
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            mapView.invalidate();
        }
    };

    TencentMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void setCenter(LatLng latLng) {
        cancelAnimation();
        moveCamera(latLng, true);
    }

    public void setZoom(int level) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        mapView.invalidate();
    }

    public LatLng getMapCenter() {
        return center;
    }

    /**
     * Moves the camera to latLng once duration ms have passed, then calls the callback's onFinish.
     * A camera move started before then cancels this one (onCancel).
     */
    public void animateTo(final LatLng latLng, long duration, CancelableCallback callback) {
        cancelAnimation();
        pendingCallback = callback;
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = pendingCallback;
                pendingAnimation = null;
                pendingCallback = null;
                moveCamera(latLng, true);
                if (finished != null) {
                    finished.onFinish();
                }
            }
        };
        mapView.postDelayed(pendingAnimation, duration);
    }

    /** Renders the map view as it is now into a bitmap, delivered on the UI thread. */
    public void getScreenShot(final OnScreenShotListener listener) {
        mapView.post(new Runnable() {
            @Override
            public void run() {
                listener.onMapScreenShot(mapView.render());
            }
        });
    }

    public void setOnMapCameraChangeListener(OnMapCameraChangeListener listener) {
        cameraListener = listener;
    }

    int getZoom() {
        return zoom;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    /** Called by the view while it is dragged (finished false) and when the drag ends. */
    void moveCamera(LatLng latLng, boolean finished) {
        center = latLng;
        mapView.invalidate();
        if (cameraListener != null) {
            CameraPosition position = new CameraPosition(latLng);
            cameraListener.onCameraChange(position);
            if (finished) {
                cameraListener.onCameraChangeFinish(position);
            }
        }
    }

    void cancelAnimation() {
        if (pendingAnimation != null) {
            mapView.removeCallbacks(pendingAnimation);
            pendingAnimation = null;
            CancelableCallback cancelled = pendingCallback;
            pendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }
}
