/*
 * Stores gallery images under a large_image folder in the cache directory, with a large_image
 * folder in the files directory as the fallback. Each file is named after its key plus .dat. Both
 * directories are fixed at construction and do not depend on the key. saveImage copies a kept
 * image into the app's external pictures folder and adds an extension from the detected image
 * type.
 */
package com.ss.union.sdk.article.base;

import android.content.Context;
import android.os.Environment;

import com.ss.union.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;

/** The gallery's image files, in the app's cache directory with its files directory as the fallback. */
public class ImageDataSource implements FileCacheManager {

    private final String saveDir;
    private final String fallbackDir;

    public ImageDataSource(Context context) {
        saveDir = new File(context.getCacheDir(), "large_image").getPath();
        fallbackDir = new File(context.getFilesDir(), "large_image").getPath();
    }

    @Override
    public String getSaveDir(String key) {
        return saveDir;
    }

    @Override
    public String getFallbackDir(String key) {
        return fallbackDir;
    }

    @Override
    public String getFileName(String key) {
        return key + ".dat";
    }

    @Override
    public String getCachedPath(String key) {
        return new File(saveDir, getFileName(key)).getPath();
    }

    @Override
    public String getBlockPath(String key) {
        return new File(fallbackDir, getFileName(key)).getPath();
    }

    @Override
    public boolean saveImage(Context context, String fileName, String url) {
        File source = new File(getCachedPath(fileName));
        // The cache copy is preferred; the fallback is tried only when the cache copy is absent.
        if (!source.isFile()) {
            source = new File(getBlockPath(fileName));
        }
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!source.isFile() || pictures == null) {
            return false;
        }
        // The type constant's name, lower-cased, becomes the extension, so a constant named JPG
        // would give fileName.jpg.
        String type = FileUtils.getImageType(source).name().toLowerCase();
        try {
            return FileUtils.saveStream(new FileInputStream(source), pictures.getPath(), fileName + "." + type);
        } catch (Exception e) {
            return false;
        }
    }
}
