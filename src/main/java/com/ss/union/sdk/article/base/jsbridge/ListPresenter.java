/*
 * Lets the JS bridge ask its host to show a list of images.
 */
package com.ss.union.sdk.article.base.jsbridge;

import com.ss.union.sdk.article.base.helper.ImageHelper;

import java.util.List;

public interface ListPresenter {
    void showPopup(List<ImageHelper> list, int i);
}
