/*
 * Loads large images in the background and reports each decoded bitmap to an ImageCallback. load
 * hashes the url into a cache key and queues it on an AsyncLoader; on a worker, loadImage reuses a
 * cached or block file or downloads the image through AppUtil, then decodeLocal turns the file
 * into a compact bitmap. Only Bitmap results are passed on, and only while enabled, which cancel
 * clears and resume sets again.
 */
package com.ss.union.sdk.article.base.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ss.union.core.cache.AsyncLoader;
import com.ss.union.core.util.BitmapUtils;
import com.ss.union.util.Cancellable;
import com.ss.union.core.util.HashUtils;
import com.ss.union.util.IndexedConsumer;
import com.ss.union.util.Logger;
import com.ss.union.sdk.article.base.FileCacheManager;
import com.ss.union.sdk.article.base.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LargeImageLoader {
    /**
     * Receives the url given to load and the decoded bitmap; a null bitmap is sent only when the
     * url cannot be hashed.
     */
    public interface ImageCallback {
        void onImageLoaded(String url, Bitmap bitmap);
    }

    final FileCacheManager                          downloader;                             // 文件缓存管理
    final Cancellable                               fileStore;
    final AsyncLoader<String, String, String, Void, Object>   loadQueue;                              // 图片下载队列
    AsyncLoader.LoaderProxy<String, String, String, Void, Object>       loaderCallback;
    final ImageCallback                             listener;                               // 图片加载结束后通知
    final IndexedConsumer<String>                         resolver;
    final Context                                   appContext;
    /**
     * When false, new loads and finished results are both ignored.
     */
    boolean                                         enabled;                                // 是否启用加载

    public LargeImageLoader(Context context, Cancellable fileStore, FileCacheManager downloader, IndexedConsumer<String> resolver, ImageCallback listener) {
        // Defaults to a queue of 16 entries served by 2 threads.
        this(context, fileStore, downloader, resolver, listener, 16, 2);
    }

    public LargeImageLoader(Context context, Cancellable fileStore, FileCacheManager downloader, IndexedConsumer<String> resolver, ImageCallback listener,
                            int maxQueue, int threads) {
        // The application context is kept rather than the caller's, so background work does not
        // hold a dialog or activity context.
        appContext = context.getApplicationContext();
        this.fileStore = fileStore;
        this.downloader = downloader;
        this.listener = listener;
        this.resolver = resolver;
        this.loaderCallback = new AsyncLoader.LoaderProxy<String, String, String, Void, Object>() {
            @Override
            public Object doInBackground(String key, String url, String baseUrl) {
                return LargeImageLoader.this.loadImage(key, url, baseUrl);
            }

            @Override
            public void onLoaded(String key, String url, String baseUrl, Void unused, Object result) {
                // A failed load yields null, which is dropped here, so the listener gets no call
                // for download or decode failures.
                if (!(result instanceof Bitmap)) {
                    return;
                }
                notifyLoaded(url, (Bitmap)result);
            }
        };
        this.loadQueue = new AsyncLoader<String, String, String, Void, Object>(maxQueue, threads, loaderCallback);
        enabled = true;
    }

    Bitmap decodeLocal(String path) {
        Bitmap result = null;
        try {
            // The bitmap is re-encoded as JPEG at quality 80 and decoded again as purgeable
            // RGB_565, two bytes per pixel instead of four for ARGB_8888; the original is recycled
            // as soon as it is compressed.
            Bitmap original = BitmapUtils.loadBitmap(path, -1);
            if (original != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                original.compress(Bitmap.CompressFormat.JPEG, 80, output);
                original.recycle();
                byte[] buffer = output.toByteArray();
                output.close();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
            }
        }
        catch (Exception e) {
            Logger.d("LargeImageLoader", "loadLocal exception " + e);
        }
        catch (Throwable e) {
            // Errors such as OutOfMemoryError are logged and leave the result null.
            Logger.e("LargeImageLoader", "loadLocal oom:" + e);
        }
        return result;
    }

    //
    // 第一步先提取本地缓存，第二部下载指定的图片
    //
    Object loadImage(String key, String url, String baseUrl) {
        try {
            // An existing file at either the cached or the block path counts as cached and skips
            // the download.
            String cachedPath = downloader.getCachedPath(key);
            String blockFile = downloader.getBlockPath(key);
            boolean cached = new File(cachedPath).isFile() || new File(blockFile).isFile();
            if (!cached) {
                String saveDir = downloader.getSaveDir(key);
                String fileName = downloader.getFileName(key);
                String fallbackDir = downloader.getFallbackDir(key);
                // Downloads into the save directory, with fallbackDir as the alternative location,
                // passing resolver and fileStore through.
                cached = AppUtil.downloadImage(appContext, -1, url, baseUrl, saveDir, fallbackDir, fileName, resolver, fileStore);
            }
            if (cached) {
                // The cached path wins when both files exist.
                String original = new File(cachedPath).isFile() ? cachedPath : blockFile;
                return decodeLocal(original);
            }
        }
        catch (Throwable e) {
            Logger.e("LargeImageLoader", "loadImage exception " + e);
        }
        return null;
    }

    public void resume() {
        enabled = true;
        loadQueue.resume();
    }

    void notifyLoaded(String url, Bitmap bitmap) {
        // Results finishing after cancel are discarded here.
        if (!enabled) {
            return;
        }
        listener.onImageLoaded(url, bitmap);
    }

    public void load(String url, String baseUrl) {
        if (!enabled) {
            return;
        }
        String key = HashUtils.hash(url);
        // A url that cannot be hashed gets an immediate null result instead of being queued.
        if (key == null) {
            listener.onImageLoaded(url, null);
            return;
        }
        loadQueue.loadData(key, url, baseUrl, null);
    }

    public void pause() {
        // Only pauses the queue; enabled stays true, so results already in flight are still
        // delivered.
        loadQueue.pause();
    }

    public void cancel() {
        // Clearing enabled first makes load and notifyLoaded ignore anything still in flight;
        // fileStore is also flagged when present.
        enabled = false;
        loadQueue.stop();
        if (fileStore != null) {
            fileStore.setFlag();
        }
    }
}
