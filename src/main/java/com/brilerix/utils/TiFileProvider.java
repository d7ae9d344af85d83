package com.brilerix.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class TiFileProvider {
    /**
     * Must match the manifest's provider authority, or getUriForFile throws
     * IllegalArgumentException.
     */
    private static final String authority = "com.brilerix.messenger.fileprovider";

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, authority, file);
    }
}
