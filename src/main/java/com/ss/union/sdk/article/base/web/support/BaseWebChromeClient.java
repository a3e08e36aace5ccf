/*
 * Lets a web page's file input open a picker through the hosting fragment and hands the choice
 * back to the page. onShowFileChooser keeps the page's callback and starts the picker under
 * REQUEST_FILE. The fragment must pass its activity results to handleActivityResult, which answers
 * the callback once and drops it.
 */
package com.ss.union.sdk.article.base.web.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** A WebChromeClient that lets a page pick a file through the fragment that hosts it. */
public class BaseWebChromeClient extends WebChromeClient {

    private static final int REQUEST_FILE = 0x2301;

    private final Fragment fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public BaseWebChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser that is still waiting is answered with null first, so that page is not left
        // hanging when a new one opens.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
        try {
            fragment.startActivityForResult(params.createIntent(), REQUEST_FILE);
            return true;
        } catch (Exception e) {
            // The callback is dropped here so that it is never answered after false is returned.
            filePathCallback = null;
            return false;
        }
    }

    /** Hands the picked file to the page. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE && filePathCallback != null) {
            // A cancelled pick, or any result other than RESULT_OK, gives the page null.
            filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK
                    ? FileChooserParams.parseResult(resultCode, data) : null);
            filePathCallback = null;
        }
    }
}
