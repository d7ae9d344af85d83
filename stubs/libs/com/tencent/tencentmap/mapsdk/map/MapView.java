// Stand-in for the Tencent raster map SDK (com.tencent.tencentmap.mapsdk.map), not the SDK itself:
// a plain view with no map tiles. It draws a grid that follows the camera (Web Mercator at the
// current zoom) and the markers at their positions, and can be dragged to move the camera.
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;

public class MapView extends View {

    private static final float TILE_DP = 256f;

    private final TencentMap map = new TencentMap(this);
    private final Paint gridPaint = new Paint();
    private float lastX, lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.rgb(210, 208, 202));
        gridPaint.setStrokeWidth(1f);
    }

    public TencentMap getMap() {
        return map;
    }

    // The stand-in holds no map resources: the lifecycle calls have nothing to resume or release.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** World size in pixels at the current zoom. */
    private double worldSize() {
        return TILE_DP * getResources().getDisplayMetrics().density * Math.pow(2, map.getZoom());
    }

    private static double mercatorX(LatLng p) {
        return (p.getLongitude() + 180.0) / 360.0;
    }

    private static double mercatorY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.getLatitude())));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    private static LatLng fromMercator(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        double lng = x * 360.0 - 180.0;
        lng = ((lng + 540.0) % 360.0) - 180.0;
        return new LatLng(lat, lng);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 234, 228));
        double world = worldSize();
        LatLng center = map.getMapCenter();
        double cx = mercatorX(center) * world;
        double cy = mercatorY(center) * world;
        float tile = (float) (world / Math.pow(2, map.getZoom()));
        float offX = (float) ((getWidth() / 2.0 - cx) % tile);
        float offY = (float) ((getHeight() / 2.0 - cy) % tile);
        for (float x = offX; x < getWidth(); x += tile) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = offY; y < getHeight(); y += tile) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition() == null || marker.getIcon() == null) {
                continue;
            }
            Drawable icon = ContextCompat.getDrawable(getContext(), marker.getIcon().getResourceId());
            if (icon == null) {
                continue;
            }
            int w = Math.max(icon.getIntrinsicWidth(), 1);
            int h = Math.max(icon.getIntrinsicHeight(), 1);
            // The marker's point is the bottom centre of its image.
            int px = (int) (getWidth() / 2.0 + mercatorX(marker.getPosition()) * world - cx);
            int py = (int) (getHeight() / 2.0 + mercatorY(marker.getPosition()) * world - cy);
            icon.setBounds(px - w / 2, py - h, px - w / 2 + w, py);
            icon.draw(canvas);
        }
    }

    Bitmap render() {
        int w = getWidth() > 0 ? getWidth() : 720;
        int h = getHeight() > 0 ? getHeight() : 480;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags move the camera. Every other action, including a second finger
        // going down, is consumed without updating lastX/lastY or the camera. So this stub has no
        // pinch zoom, whereas the SDK's map view zooms on that gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                map.cancelAnimation();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                double world = worldSize();
                LatLng center = map.getMapCenter();
                double x = mercatorX(center) - (event.getX() - lastX) / world;
                double y = mercatorY(center) - (event.getY() - lastY) / world;
                map.moveCamera(fromMercator(x, Math.max(0, Math.min(1, y))),
                        event.getActionMasked() == MotionEvent.ACTION_UP);
                break;
            default:
                return true;
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
