/*
 * Base for presenting a menu resource and reporting item clicks; callers get an instance from
 * create, then call inflate, setCallback and show.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.content.Context;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

public abstract class MenuPresenter {
    private Context context;

    protected MenuPresenter(Context context) {
        this.context = context;
    }

    public abstract void inflate(int resId);

    /**
     * API level 11 and above gets a popup anchored at view; lower levels get a list dialog, which
     * ignores the view.
     */
    public static MenuPresenter create(Context context, View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            return new PopupMenuPresenter(context, view);
        } else {
            return new AlertMenuDialog(context);
        }
    }

    public Context getContext() {
        return context;
    }

    public abstract void setCallback(ItemClickCallback callback);

    public abstract void show();

    public interface ItemClickCallback {
        public boolean onItemClick(MenuItem menuItem);
    }
}
