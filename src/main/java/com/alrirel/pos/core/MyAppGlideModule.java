/*
 * Glide is configured to keep its image disk cache in a folder under the app's files directory,
 * capped at 250 MiB. Two model types, StorageReference and ItemImageUrls, are registered so Glide
 * can turn each one into an InputStream through its loader factory.
 */
package com.alrirel.pos.core;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.InputStream;

import p.ItemImageUrls;
import p.ItemImageUrlsLoader;
import p.StorageReferenceLoader;

/**
 * Glide configuration: custom disk cache and model loaders
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    private static File imageDiskCacheDir(Context context) {
        return new File(context.getFilesDir(), "image_manager_disk_cache");
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Overwrite default disk cache by a custom one
        builder.setDiskCache(new DiskLruCacheFactory(() -> imageDiskCacheDir(context), 250 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append places these loaders after the loaders already registered for these types instead
        // of replacing them.
        registry.append(StorageReference.class, InputStream.class,
                new StorageReferenceLoader.StorageReferenceFactory());
        registry.append(ItemImageUrls.class, InputStream.class,
                new ItemImageUrlsLoader.Factory());
    }
}
