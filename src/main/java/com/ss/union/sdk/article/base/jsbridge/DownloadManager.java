package com.ss.union.sdk.article.base.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.ss.union.util.Logger;
import com.ss.union.util.StringUtils;

import java.util.List;

import org.apache.http.Header;

/** Hands a download to Android's DownloadManager, into the public Downloads folder. */
public class DownloadManager {

    /**
     * Queues url; allowed lets it run on a metered network, allowBySize on roaming. Returns the
     * download's id, or -1 when the system could not take it.
     */
    public static long startDownload(String url, String description, boolean allowed, Context context,
                                     String userAgent, List<Header> headers, boolean allowBySize) {
        try {
            android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(url));
            if (headers != null) {
                for (Header header : headers) {
                    request.addRequestHeader(header.getName(), header.getValue());
                }
            }
            if (!StringUtils.isEmpty(description)) {
                request.setDescription(description);
            }
            request.setAllowedOverMetered(allowed);
            request.setAllowedOverRoaming(allowBySize);
            request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, null, null));
            return dm.enqueue(request);
        } catch (Exception e) {
            Logger.w("DownloadManager", "download failed: " + e);
            return -1;
        }
    }
}
