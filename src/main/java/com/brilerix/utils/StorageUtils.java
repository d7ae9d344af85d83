package com.brilerix.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brilerix.application.BrilerixApplication;

import java.io.File;

public class StorageUtils {

    /**
     * The shared storage root when it is mounted and writable, otherwise the app's own external
     * files folder, and the internal files folder when there is none.
     */
    public static String getExternalSdCardPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()) {
                return root.getAbsolutePath();
            }
        }
        File own = BrilerixApplication.getInstance().getExternalFilesDir(null);
        return (own != null ? own : BrilerixApplication.getInstance().getFilesDir()).getAbsolutePath();
    }

    /**
     * The media store's content Uri of the image at path, or a file Uri when the media store does
     * not know it.
     */
    public static Uri getImageContentUri(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return Uri.fromFile(new File(path));
    }
}
