/*
 * Glide transformation that paints the source image into a same-sized ARGB_8888 bitmap with
 * rounded corners. The radius is computed once in the constructor, transform passes each bitmap to
 * roundCrop, and getId puts the rounded radius into the key Glide uses to tell transformations
 * apart.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.brilerix.utils.Consts;

public class GlideRoundTransform extends BitmapTransformation {

    private float radius;

    public GlideRoundTransform(Context context) {
        // Uses a radius value of 10 before Consts.getDensity converts it.
        this(context, 10);
    }

    public GlideRoundTransform(Context context, int dpRadius) {
        super(context);
        radius = Consts.getDensity(context, dpRadius);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return roundCrop(pool, toTransform);
    }

    private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
        if (source == null) return null;
        // The output keeps the source size; outWidth and outHeight go unused. A pooled bitmap of
        // that size is reused when one is available, otherwise a new one is allocated.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // With CLAMP the shader maps source pixels one-to-one onto result coordinates, so each
        // shape drawn shows the image at that spot and leaves everything else transparent.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        paint.setDither(true);
        RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        canvas.drawRoundRect(rectF, radius, radius, paint);
        canvas.drawCircle(rectF.width() / 2.0f, rectF.height() / 2.0f, Math.min(rectF.width(), rectF.height()) / 2.0f, paint);
        return result;
    }

    @Override
    public String getId() {
        // A radius of 12.6 yields the class name followed by 13; radii that round to the same
        // integer share an id.
        return getClass().getName() + Math.round(radius);
    }
}
