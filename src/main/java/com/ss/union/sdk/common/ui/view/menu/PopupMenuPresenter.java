/*
 * Wraps a platform PopupMenu anchored to a view: the menu resource is inflated into the popup's
 * own menu, and show() opens it next to the anchor.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

class PopupMenuPresenter extends MenuPresenter {
    private PopupMenu popupMenu;

    public PopupMenuPresenter(Context context, View anchorView) {
        super(context);
        popupMenu = new PopupMenu(context, anchorView);
    }

    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    @Override
    public void inflate(int resId) {
        getMenuInflater().inflate(resId, getMenu());
    }

    @Override
    public void setCallback(final ItemClickCallback callback) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The callback's return value goes back to the PopupMenu as whether the click was
                // handled; calling setCallback again replaces the listener.
                return callback.onItemClick(menuItem);
            }
        });

    }

    public MenuInflater getMenuInflater() {
        return popupMenu.getMenuInflater();
    }

    @Override
    public void show() {
        popupMenu.show();
    }
}
