package com.ss.union.sdk.article.base.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ss.union.util.StringUtils;

/** Opens a URL: http(s) in the SDK's web activity, sslocal/localsdk pages by their url parameter, anything else by ACTION_VIEW. */
public class IntentNavigator {

    /** The page that an sslocal:// or localsdk:// URL carries in its url parameter, or the URL itself. */
    public static String convertLocalUrl(String url) {
        if (url != null && (url.startsWith("sslocal:") || url.startsWith("localsdk:"))) {
            String target = Uri.parse(url).getQueryParameter("url");
            if (!StringUtils.isEmpty(target)) {
                return target;
            }
        }
        return url;
    }

    /** Opens url (with mimeType for a viewer when given); false when nothing could take it. */
    public static boolean openIntent(Context context, String url, String mimeType, Class<?> webActivityClass) {
        if (context == null || StringUtils.isEmpty(url)) {
            return false;
        }
        url = convertLocalUrl(url);
        Intent intent;
        if ((url.startsWith("http://") || url.startsWith("https://")) && webActivityClass != null) {
            intent = new Intent(context, webActivityClass).setData(Uri.parse(url));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            if (StringUtils.isEmpty(mimeType)) {
                intent.setData(Uri.parse(url));
            } else {
                intent.setDataAndType(Uri.parse(url), mimeType);
            }
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
