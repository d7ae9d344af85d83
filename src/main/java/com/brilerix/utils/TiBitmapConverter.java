package com.brilerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TiBitmapConverter {

    private static final int IMAGE_MAX_SIDE = 1280;

    private static final int THUMB_MAX_SIDE = 200;

    /**
     * Thumbnails travel in one header, whose value must stay under 32000 bytes.
     */
    private static final int THUMB_MAX_BYTES = 32000;

    /**
     * The bitmap drawn through the matrix. The source is recycled when a new bitmap results.
     */
    public static Bitmap bitmapWithMatrix(Bitmap bitmap, Matrix matrix) {
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * A new edgeLength square cut from the middle of the bitmap; the source is left as it is.
     */
    public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
        return centerCrop(bitmap, edgeLength, edgeLength);
    }

    /**
     * A new width x height bitmap cut from the middle of a map shot, so the marked centre stays
     * in the middle; the source is left for the caller to recycle.
     */
    public static Bitmap cutLocationScaleBitmap(Bitmap bitmap, int width, int height) {
        return centerCrop(bitmap, width, height);
    }

    /**
     * Scales the bitmap to cover width x height and keeps the middle, always into a new bitmap.
     */
    private static Bitmap centerCrop(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cropWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
        int cropHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
        int left = (bitmap.getWidth() - cropWidth) / 2;
        int top = (bitmap.getHeight() - cropHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Scaled down so that its longer side is at most maxSide; smaller bitmaps come back as they are.
     */
    private static Bitmap fit(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Decodes the image file no larger than maxSide and turned upright by its EXIF orientation.
     * Returns null when the file is not an image.
     */
    private static Bitmap decode(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Power-of-two sampling first, so a large photo is never held at full size.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap fitted = fit(bitmap, maxSide);
        if (fitted != bitmap) {
            bitmap.recycle();
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (degrees == 0) {
            return fitted;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return bitmapWithMatrix(fitted, matrix);
    }

    /**
     * The image at path reduced for sending, or null when it cannot be decoded.
     */
    public static Bitmap revisionImageSize(String path) {
        return decode(path, IMAGE_MAX_SIDE);
    }

    /**
     * JPEG thumbnail of the image at path, or null when it cannot be decoded.
     */
    public static byte[] revisionThumb(String path) {
        Bitmap bitmap = decode(path, THUMB_MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        byte[] thumb = revisionBitmapThumb(bitmap);
        bitmap.recycle();
        return thumb;
    }

    /**
     * JPEG thumbnail of the bitmap, lowering the quality until it is under THUMB_MAX_BYTES. A null
     * bitmap, e.g. a video whose frame could not be read, gives null.
     */
    public static byte[] revisionBitmapThumb(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap fitted = fit(bitmap, THUMB_MAX_SIDE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 80;
        do {
            out.reset();
            fitted.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 10;
        } while (out.size() >= THUMB_MAX_BYTES && quality > 0);
        if (fitted != bitmap) {
            fitted.recycle();
        }
        return out.toByteArray();
    }

    public static void saveAsJpeg(Bitmap bitmap, String path) throws IOException {
        if (bitmap == null) {
            throw new IOException("no image to save as " + path);
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    public static void saveAsJpeg(Bitmap bitmap, String directory, String fileName) throws IOException {
        saveAsJpeg(bitmap, new File(directory, fileName).getAbsolutePath());
    }
}
