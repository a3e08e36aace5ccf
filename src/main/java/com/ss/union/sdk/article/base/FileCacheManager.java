package com.ss.union.sdk.article.base;

import android.content.Context;

/**
 * Where the gallery's images are kept by key: a file named getFileName(key) in the directory
 * getSaveDir(key), or, when that can't be written, in the fallback directory getFallbackDir(key).
 */
public interface FileCacheManager {

    String getSaveDir(String key);

    String getFallbackDir(String key);

    String getFileName(String key);

    /** getSaveDir(key)/getFileName(key) */
    String getCachedPath(String key);

    /** getFallbackDir(key)/getFileName(key) */
    String getBlockPath(String key);

    /** Copies the kept image of the key fileName to the pictures folder; false when there is none. */
    boolean saveImage(Context context, String fileName, String url);
}
