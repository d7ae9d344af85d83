/*
 * A Glide bitmap Transformation that crops the image to a centered square and draws it as a
 * circle. The square bitmap is taken from Glide's BitmapPool when one of that size is available,
 * otherwise created. It is then wrapped so it is tied to the same pool.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

public class CropCircleTransformation implements Transformation<Bitmap> {

    // - 字段
    // --------------------------------------------------------------------------
    private BitmapPool mBitmapPool;

    // - 构造函数
    // --------------------------------------------------------------------------
    public CropCircleTransformation(Context context) {
        this(Glide.get(context).getBitmapPool());
    }

    // - 构造函数
    // --------------------------------------------------------------------------
    public CropCircleTransformation(BitmapPool pool) {
        this.mBitmapPool = pool;
    }

    // - 重写方法
    // --------------------------------------------------------------------------
    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {

        Bitmap source = resource.get();
        int size = Math.min(source.getWidth(), source.getHeight());

        // These offsets center the crop: a 200x100 source gives size 100, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = mBitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (squared == null) {
            squared = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(squared);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            // Shifting the shader by the offsets makes the circle sample the middle of the source;
            // with no offset the default mapping already lines up.
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // A circle of radius size/2 centered in the square touches all four edges, and the shader
        // supplies the source pixels.
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return BitmapResource.obtain(squared, mBitmapPool);
    }

    @Override
    public String getId() {
        // Glide uses this id in its cache key, so it must change whenever the output of transform
        // changes.
        return "CropCircleTransformation()";
    }
}
