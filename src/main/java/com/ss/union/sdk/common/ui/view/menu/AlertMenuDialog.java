/*
 * Shows a menu as a plain list dialog: a SimpleMenu collects the items, usually through inflate,
 * and show() builds the dialog from them. A click goes to the presenter callback if one was set,
 * otherwise to the item's own click listener.
 */
package com.ss.union.sdk.common.ui.view.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

class AlertMenuDialog extends MenuPresenter {
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private SimpleMenu menu;
    private ItemClickCallback callback;

    public AlertMenuDialog(Context context) {
        super(context);
        menu = new SimpleMenu(context);
        builder = new AlertDialog.Builder(context);
    }

    public Menu getMenu() {
        return menu;
    }

    @Override
    public void inflate(int resId) {
        getMenuInflater().inflate(resId, getMenu());
    }

    @Override
    public void setCallback(ItemClickCallback callback) {
        this.callback = callback;
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(getContext());
    }

    @Override
    public void show() {
        final List<MenuItem> items = menu.getItems();
        final List<CharSequence> titles = new ArrayList<>();
        final List<MenuItem> enabledItems = new ArrayList<>();

        // Only items that are both enabled and visible are listed, and enabledItems keeps them in
        // the same order as titles so a dialog position maps back to its item.
        for (MenuItem item : items) {
            if (item.isEnabled() && item.isVisible()) {
                titles.add(item.getTitle());
                enabledItems.add(item);
            }
        }

        builder.setItems(titles.toArray(new CharSequence[titles.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SimpleMenu.MenuItemImpl item = (SimpleMenu.MenuItemImpl) enabledItems.get(i);
                // A set callback takes precedence, so per-item listeners run only when no callback
                // was set; with neither, nothing is called.
                if (callback == null && item.clickListener != null) {
                    item.clickListener.onMenuItemClick(item);
                } else if (callback != null) {
                    callback.onItemClick(item);
                }
            }
        });
        // The same builder is reused, so each show() call replaces the item list and opens a new
        // dialog from it.
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
    }
}
