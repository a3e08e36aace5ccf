/*
 * A full-screen image viewer dialog that pages through a list of ImageHelper items in a ViewPager.
 * Callers hand it images with setImages, and on each show refreshImages pushes that list into
 * PageAdapter, which inflates or reuses page views and asks a LargeImageLoader for any bitmap not
 * already in bitmapCache. Results come back through onImageLoaded, which finds the page by url and
 * shows either the bitmap or a retry button. Download progress arrives through insert, is queued
 * on handler and applied in handleMsg to the page whose key matches. onStop empties the list so
 * the pages are dropped and their bitmaps released.
 */
package com.ss.union.sdk.article.base.jsbridge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.core.cache.MemoryCache;
import com.ss.union.core.util.HashUtils;
import com.ss.union.util.IndexedConsumer;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.sdk.article.base.FileCacheManager;
import com.ss.union.sdk.article.base.helper.ImageHelper;
import com.ss.union.sdk.common.imagezoom.ImageViewTouch;
import com.ss.union.sdk.common.ui.view.ImageViewTouchViewPager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 全屏图片显示对话框
 */
public class FullImageDialog extends Dialog
                             implements MessageHandler.MessageCallback, IndexedConsumer<String>, LargeImageLoader.ImageCallback {
    /**
     * Per-page state stored as the page view's tag; image and key are rebound every time the view
     * is reused, and key holds the downloader file name that progress messages are matched
     * against.
     */
    class PageHolder {
        ImageHelper       image;
        String            key;
        boolean           loaded   = false;
        ProgressBar       progressBar;
        TextView          progressText;
        View              retryButton;
        ImageViewTouch    imageView;                // 图片

        /**
         * Looks up one inflated page's child views by resource name and wires them: a tap on the
         * page or the image dismisses the dialog, a double tap reports "zoom_in" to onEvent, and
         * retry reloads this same holder through bindHolder.
         */
        public void bindView(View v, boolean fitToWidth) {
            v.setOnClickListener(dismissListener);
            progressBar = (ProgressBar)v.findViewById(ResourceHelper.getInstance().getResourceId("id", "progress"));
            progressText = (TextView)v.findViewById(ResourceHelper.getInstance().getResourceId("id", "progress_text"));
            retryButton = v.findViewById(ResourceHelper.getInstance().getResourceId("id", "retry"));
            imageView = (ImageViewTouch)v.findViewById(ResourceHelper.getInstance().getResourceId("id", "full_image"));
            if (fitToWidth) {
                imageView.setFitToWidth(true);
            }
            ViewCompat.setLayerType(imageView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
            progressBar.setVisibility(View.GONE);
            imageView.setMyOnClickListener(dismissListener);
            imageView.setDoubleTapListener(new ImageViewTouch.OnDoubleTapListener() {
                @Override
                public void onDoubleTap() {
                    onEvent("zoom_in");
                }
            });
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bindHolder(PageHolder.this);
                }
            });
        }
    }

    /**
     * PagerAdapter over its own copy of the image list, so its count only changes when setImages
     * is called on it. Detached page views are parked in recycled and reused by instantiateItem
     * instead of being inflated again.
     */
    class PageAdapter extends PagerAdapter {
        final LinkedList<View> recycled = new LinkedList<View>();
        final List<ImageHelper> imageList  = new ArrayList<ImageHelper>();
        LayoutInflater         inflater;

        public PageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        //
        // 获取页面的下载 view
        //
        View getPageView(int pos, View v, ViewGroup container) {
            // A new page is inflated only when no recycled view is offered; otherwise the
            // PageHolder in the view's tag is reused. The item itself is read from the dialog's
            // images list at pos.
            PageHolder holder;
            if (v == null) {
                holder = new PageHolder();
                v = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "full_image_page"), container, false);
                holder.bindView(v, fitToWidth);
                v.setTag(holder);
            }
            else {
                holder = (PageHolder)v.getTag();
            }

            // 更新图片子页面的状态
            ImageHelper item = images.get(pos);
            // Reset before rebinding so a reused holder never keeps the previous page's image or
            // key.
            holder.loaded = false;
            holder.image = item;
            holder.key = null;
            // 更新下载子页面的状态
            if (item.key != null) {
                // handleMsg compares progress urls against this file name; a null item.key leaves
                // key null, so that page shows no percentage.
                holder.key = downloader.getFileName(item.key);
            }
            loadHolder(holder);
            return v;
        }

        //
        // 用 url 查找页面
        //
        PageHolder findHolder(String url) {
            // Scans only pages currently attached to the pager and returns the first whose image
            // url equals url, so late results for pages already destroyed are dropped.
            if (pager == null || StringUtils.isEmpty(url)) {
                return null;
            }
            PageHolder result = null;
            int count = pager.getChildCount();
            for (int i = 0; i < count; i++) {
                Object tag = pager.getChildAt(i).getTag();
                if (tag instanceof PageHolder) {
                    result = (PageHolder)tag;
                }
                if (result == null || result.image == null) {
                    continue;
                }
                if (url.equals(result.image.url)) {
                    return result;
                }
            }
            return null;
        }

        //
        // 获取 item
        //
        public ImageHelper getImage(int position) {
            // Out-of-range positions, including -1, give null instead of throwing, which lets
            // showPage and downloadCurrent simply return.
            if (position < 0 || position >= imageList.size()) {
                return null;
            }
            return imageList.get(position);
        }

        //
        // 准备回收一个页面，不要让它再持有引用
        //
        void recycleView(View v) {
            if (v == null) {
                return;
            }
            PageHolder holder = null;
            Object tag = v.getTag();
            if (tag instanceof PageHolder) {
                holder = (PageHolder)tag;
            }
            if (holder == null) {
                return;
            }
            // Dropping image and key stops findHolder and handleMsg from matching this detached
            // view, and clearing the image view frees its bitmap while the view waits in recycled.
            holder.image = null;
            holder.key = null;
            holder.imageView.clear();       // 释放掉 bitmap
        }

        //
        // 从下载器中加载一个 bitmap ，更新 imageView 的状态
        //
        void loadHolder(PageHolder holder) {
            // Each load starts from a hidden image and retry button; the branches below decide
            // which of progress, image or retry ends up visible.
            holder.imageView.setVisibility(View.GONE);
            holder.retryButton.setVisibility(View.GONE);
            // With no image or url there is nothing to fetch, so the page stays blank with no
            // retry option.
            if (holder.image == null || holder.image.url == null) {
                // 图片未定义
                holder.progressBar.setVisibility(View.GONE);
                return;
            }

            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.progressText.setVisibility(View.VISIBLE);
            holder.progressText.setText("");

            // A cache hit is shown at once without touching the loader.
            Bitmap bitmap = null;
            if (bitmapCache != null) {
                bitmap = bitmapCache.get(holder.image.url);
            }
            if (bitmap != null) {
                showBitmap(holder, bitmap);
            }
            else {
                // 通知更新状态，包括 RetryButton
                if (loader == null) {
                    // Passing null makes showBitmap reveal the retry button, so without a loader
                    // every page ends in the retry state.
                    showBitmap(holder, null);           // 没有下载器直接报告错误
                }
                // 发出去下载图片
                else {
                    // Progress stays visible until the loader answers through onImageLoaded, which
                    // reaches this page via updateImage.
                    loader.load(holder.image.url, holder.image.baseUrl);
                }
            }
        }

        //
        // 显示下载好的 bitmap ，刷新界面状态
        //
        void showBitmap(PageHolder holder, Bitmap bitmap) {
            // Progress views are hidden in both outcomes; a null bitmap means failure and shows
            // the retry button in place of the image.
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
            if (bitmap == null) {
                holder.imageView.setVisibility(View.GONE);
                holder.retryButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.retryButton.setVisibility(View.GONE);
                holder.imageView.setImageBitmap(bitmap);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }

        //
        // 从下载器中更新图片状态
        //
        void updateImage(String url, Bitmap b) {
            // Results for urls with no attached page are ignored.
            PageHolder holder = findHolder(url);
            if (holder == null) {
                return;
            }

            showBitmap(holder, b);
        }

        //
        // 设置图片列表
        //
        void setImages(List<ImageHelper> list) {
            // The list is copied, so later changes to the caller's list do not alter getCount;
            // null empties the adapter.
            imageList.clear();
            if (list != null) {
                imageList.addAll(list);
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null) {
                return;
            }
            View v = (View)object;
            // The view is pushed to the front of recycled and instantiateItem takes from the
            // front, so the most recently removed page is reused first.
            container.removeView(v);

            // 回收页面，解除相关引用
            recycled.addFirst(v);
            recycleView(v);
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // While the list is empty every existing page reports POSITION_NONE, so
            // notifyDataSetChanged makes the pager destroy all of them; otherwise the default
            // keeps pages in place.
            if (imageList.isEmpty()) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View reused = null;
            // A detached page is reused when one is available, else getPageView inflates a new
            // one.
            if (recycled.size() > 0) {
                reused = recycled.removeFirst();
            }

            View v = getPageView(position, reused, container);
            container.addView(v);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    final Context                         context;
    PageAdapter                           adapter;
    TextView                              pageNumberView;
    final boolean                         fitToWidth;
    final FileCacheManager                downloader;
    LargeImageLoader                          loader;
    View                                  downloadButton;                               // 下载按钮，下载当前图片
    ImageViewTouchViewPager               pager;                                        // 图片浏览器
    MemoryCache<String, Bitmap>           bitmapCache;                                  // 图片的缓存
    /**
     * Delivers queued messages back to this dialog's handleMsg.
     */
    final MessageHandler                  handler      = new MessageHandler(this);


    final List<ImageHelper>               images      = new ArrayList<ImageHelper>();               // 当前显示的图片列表
    /**
     * Position to jump to on the next refreshImages; -1 means none, and refreshImages sets it back
     * to -1 after use.
     */
    int                                   startIndex  = -1;                             // 显示开始时定位到这张
    /**
     * Page last passed to showPage; -1 until the first page change, which makes that first change
     * skip the zoom reset.
     */
    int                                   currentIndex = -1;
    private boolean                       showPageNumber = true;

    //
    // 点击图片开始隐藏
    //
    final View.OnClickListener            dismissListener = new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View view) {
                                                                   dismiss();
                                                               }
                                                          };


    public FullImageDialog(Context context, FileCacheManager downloader, boolean fitToWidth) {
        // Uses a full-screen theme without a title bar.
        super(context, android.R.style.Theme_NoTitleBar);

        this.context = context;
        this.downloader = downloader;
        this.fitToWidth = fitToWidth;
        this.bitmapCache = new MemoryCache<String, Bitmap>();
    }

    public void reset() {
    }

    //
    // showPage()
    //
    // 页面切换时
    //
    void showPage(int position) {
        // pager only exists after onCreate, so calls before the dialog is created do nothing.
        if (pager == null) {
            return;
        }

        // 更新页码
        updatePageNumber(position);

        // 动画过渡
        int previous = currentIndex;
        // Stored before the checks so the next change compares against this page even when no
        // animation runs now.
        currentIndex = position;
        // 动画过渡条件不足
        if (previous < 0 || previous >= adapter.getCount()) {
            return;
        }
        // For example, swiping from page 2 to 3 looks up the items at 2 and 3 and, if the page for
        // 2 is still attached and has a drawable, zooms it back to scale 1.0 over 300 ms so it is
        // unzoomed when the user returns.
        ImageHelper prevItem = adapter.getImage(previous);
        ImageHelper nextItem = adapter.getImage(position);
        if (prevItem == null || nextItem == null) {
            return;
        }
        PageHolder prevHolder = null;
        PageHolder nextHolder = null;
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            Object object = pager.getChildAt(i).getTag();
            PageHolder holder = null;
            if (object instanceof PageHolder) {
                holder = (PageHolder)object;
            }
            if (holder == null) {
                continue;
            }
            if (holder.image == prevItem) {
                prevHolder = holder;
            }
            if (holder.image == nextItem) {
                nextHolder = holder;
            }
        }
        if (prevHolder == null || prevHolder.imageView.getDrawable() == null) {
        }
        else {
            prevHolder.imageView.animateZoomTo(1.0f, 300);
        }
    }

    //
    // insert()
    //
    @Override
    public void insert(int progress, String url) {
        // Progress is not applied here; it is wrapped in an IMAGE_LOAD_PROGRESS message with the
        // percentage in arg1 and the url in obj, and handleMsg applies it later.
        Message m = handler.obtainMessage(IMAGE_LOAD_PROGRESS);
        m.arg1 = progress;
        m.obj = url;
        handler.sendMessage(m);
    }

    //
    // bindHolder
    //
    void bindHolder(PageHolder holder) {
        // Retry path from a page; ignored until onCreate has built the adapter.
        if (adapter == null) {
            return;
        }
        adapter.loadHolder(holder);
    }

    public void setLoader(LargeImageLoader loader) {
        this.loader = loader;
    }

    public void onEvent(String action) {
    }

    //
    // onImageLoaded()
    //
    @Override
    public void onImageLoaded(String url, Bitmap bitmap) {
        // Results that arrive after the dialog is hidden, or before it was created, are dropped.
        if (!isShowing() || adapter == null) {
            return;
        }
        adapter.updateImage(url, bitmap);
    }

    //
    // setImages()
    //
    public void setImages(List<ImageHelper> list, int startIndex) {
        // Only stores the list and start position; the pager sees them on the next refreshImages,
        // which runs when the dialog is shown.
        images.clear();
        if (list != null) {
            images.addAll(list);
        }
        this.startIndex = startIndex;
    }

    //
    // refreshImages()
    //
    // 刷新图片列表
    //
    void refreshImages() {
        if (pager == null) {
            return;
        }

        // 更新页面
        adapter.setImages(null);
        // The first pass with an empty list makes getItemPosition return POSITION_NONE for every
        // page, so all current pages are destroyed and recycled; the second pass then builds fresh
        // pages from the new list rather than keeping stale ones.
        adapter.notifyDataSetChanged();
        adapter.setImages(images);
        adapter.notifyDataSetChanged();

        // 更新浏览器页面
        int count = adapter.getCount();
        // An out-of-range start index is ignored and the pager stays on its current item; either
        // way the page number is refreshed and startIndex is consumed.
        if (startIndex >= 0 && startIndex < count) {
            pager.setCurrentItem(startIndex, false);
        }
        updatePageNumber(pager.getCurrentItem());
        startIndex = -1;

        // The download button only appears when there is at least one image to save.
        if (count > 0) {
            downloadButton.setVisibility(View.VISIBLE);
        }
        else {
            downloadButton.setVisibility(View.GONE);
        }
    }

    //
    // updatePageNumber()
    //
    void updatePageNumber(int position) {
        if (adapter == null || pageNumberView == null || !showPageNumber) {
            return;
        }

        int count = adapter.getCount();
        String text;
        // position arrives zero-based: page 0 of 5 shows "1/5", while an empty list or an
        // out-of-range position clears the text.
        position += 1;
        if (position <= 0 || position > count || count <= 0) {
            text = "";
        }
        else {
            text = position + "/" + count;
        }
        pageNumberView.setText(text);
    }

    //
    // downloadCurrent()
    //
    // 下载当前图片
    //
    void downloadCurrent() {
        if (pager == null) {
            return;
        }
        int position = pager.getCurrentItem();
        ImageHelper item = adapter.getImage(position);
        if (item == null) {
            return;
        }
        String url = item.url;
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The saved file name is the hash of the url, so saving the same image twice targets the
        // same name.
        String fileName = HashUtils.hash(url);
        downloader.saveImage(context, fileName, url);
    }

    //
    // handleMsg
    //
    // 消息处理
    //
    @Override
    public void handleMsg(Message msg) {
        // Only progress messages are handled, and only once the pager and adapter exist.
        if (msg.what != IMAGE_LOAD_PROGRESS || pager == null || adapter == null) {
            return;
        }
        int progress = msg.arg1;
        String url = null;
        if (msg.obj instanceof String) {
            url = (String)msg.obj;
        }
        if (url == null || !isShowing()) {
            return;
        }
        // Clamped to 0..99, e.g. 120 becomes 99 and -3 becomes 0, so the text never reads 100%
        // while the page is still waiting for its bitmap.
        if (progress < 0){
            progress = 0;
        }
        if (progress >= 100) {
            progress = 99;
        }
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            Object object = pager.getChildAt(i).getTag();
            PageHolder holder = null;
            if (object instanceof PageHolder) {
                holder = (PageHolder)object;
            }
            // Every attached page whose key equals the url is updated, so repeated entries of the
            // same image advance together.
            if (holder != null && url.equals(holder.key)) {
                holder.progressBar.setProgress(progress);
                holder.progressText.setText(progress + "%");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name through ResourceHelper, and these views are
        // used below without null checks, so the layout must contain them.
        setContentView(ResourceHelper.getInstance().getResourceId("layout", "full_image_dlg"));
        setCancelable(true);

        // 初始化
        downloadButton = findViewById(ResourceHelper.getInstance().getResourceId("id", "download"));
        pageNumberView = (TextView)findViewById(ResourceHelper.getInstance().getResourceId("id", "page_number"));
        pager = (ImageViewTouchViewPager)findViewById(ResourceHelper.getInstance().getResourceId("id", "image_pager"));
        adapter = new PageAdapter(context);
        // Page changes drive showPage, which updates the page number and resets the zoom of the
        // page being left.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        pager.setAdapter(adapter);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadCurrent();
                onEvent("download");
            }
        });

        // 显示之后刷新状态
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs on every show, so images set with setImages between shows are picked up
                // each time.
                refreshImages();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (pager == null) {
            return;
        }

        // 清空图片，释放所有的 bitmap
        images.clear();
        // With an empty list getItemPosition returns POSITION_NONE, so the notify below destroys
        // the pages and clears their bitmaps through recycleView.
        adapter.setImages(images);
        adapter.notifyDataSetChanged();

        // 释放界面上的图片
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            Object object = pager.getChildAt(i).getTag();
            PageHolder holder = null;
            if (object instanceof PageHolder) {
                holder = (PageHolder)object;
            }
            // Also clears any page still attached that holds an image, releasing its bitmap.
            if (holder != null && holder.image != null && holder.image.url != null) {
                holder.imageView.clear();
            }
        }
    }

    /**
     * Message code that tags progress updates between insert and handleMsg.
     */
    private static final int IMAGE_LOAD_PROGRESS = 0x101;

}
