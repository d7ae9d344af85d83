package com.brilerix.utils;

import android.content.Context;

import com.brilerix.application.BrilerixApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;

/**
 * Puts Glide's disk cache in a known folder, so the storage screen can measure and clear it.
 * Registered in the manifest as meta-data with the value "GlideModule".
 */
public class TiGlideModule implements GlideModule {

    public static final String DISK_CACHE_PATH = BrilerixApplication.getInstance().getCacheDir().getAbsolutePath() + "/glide/";

    private static final int DISK_CACHE_SIZE = 250 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskLruCacheFactory(DISK_CACHE_PATH, DISK_CACHE_SIZE));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
