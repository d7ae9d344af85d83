package com.brilerix.ui.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

/**
 * Shows chat pictures in the shape of a chat bubble: rounded corners and a small pointer near the
 * top, on the left for the peer's messages (side 1) and on the right for the user's own (side 2).
 */
public class TiChatMessageDisplay {

    public static final int SIDE_PEER = 1;
    public static final int SIDE_SELF = 2;

    private final int _cornerRadius;
    private final int _side;

    /**
     * @param cornerRadius corner radius in pixels; the pointer is sized from it
     * @param side         SIDE_PEER or SIDE_SELF
     */
    public TiChatMessageDisplay(int cornerRadius, int side) {
        _cornerRadius = cornerRadius;
        _side = side;
    }

    /**
     * Sets the bubble-shaped copy of bitmap on imageView. A null bitmap clears the view.
     */
    public void displayBitmap(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null) {
            imageView.setImageBitmap(null);
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Small pictures get a smaller radius so the shape still fits.
        float radius = Math.min(_cornerRadius, Math.min(width, height) / 4f);
        float pointer = radius * 0.8f;

        Path path = new Path();
        path.setFillType(Path.FillType.WINDING);
        float pointerTop = radius * 1.2f;
        if (_side == SIDE_SELF) {
            path.addRoundRect(new RectF(0, 0, width - pointer, height), radius, radius, Path.Direction.CW);
            path.moveTo(width - pointer, pointerTop);
            path.lineTo(width, pointerTop + pointer * 0.8f);
            path.lineTo(width - pointer, pointerTop + pointer * 1.6f);
        } else {
            path.addRoundRect(new RectF(pointer, 0, width, height), radius, radius, Path.Direction.CW);
            path.moveTo(pointer, pointerTop);
            path.lineTo(0, pointerTop + pointer * 0.8f);
            path.lineTo(pointer, pointerTop + pointer * 1.6f);
        }
        path.close();

        Bitmap shaped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(shaped).drawPath(path, paint);
        imageView.setImageBitmap(shaped);
    }
}
