package com.ss.union.sdk.common.ui.view.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class SimpleMenu implements Menu {

    private Context context;
    private List<MenuItem> items = new ArrayList<>();

    public SimpleMenu(Context context) {
        this.context = context;
    }

    public List<MenuItem> getItems() {
        return items;
    }

    @Override
    public MenuItem add(int titleRes) {

        return add(-1, -1, 0, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        MenuItemImpl item = new MenuItemImpl(itemId, title);
        // order 0 appends the item at the end
        order = order == 0 ? items.size() + 1 : order;
        items.add(order - 1, item);
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {

        return add(-1, -1, 0, title);
    }

    @Override
    public int addIntentOptions(int i, int i1, int i2, ComponentName componentName, Intent[] intents, Intent intent, int i3, MenuItem[] menuItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int i, int i1, int i2, int i3) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int i, int i1, int i2, CharSequence charSequence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(CharSequence charSequence) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }

    @Override
    public MenuItem findItem(int i) {
        for (MenuItem item : items) {
            if (item.getItemId() == i) {
                return item;
            }
        }
        return null;
    }

    @Override
    public MenuItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public boolean hasVisibleItems() {
        for (MenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShortcutKey(int i, KeyEvent keyEvent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean performIdentifierAction(int i, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean performShortcut(int i, KeyEvent keyEvent, int i1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroup(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(int i) {
        items.remove(findItem(i));
    }

    @Override
    public void setGroupCheckable(int i, boolean b, boolean b1) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupEnabled(int i, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupVisible(int i, boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setQwertyMode(boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return items.size();
    }

    public class MenuItemImpl implements MenuItem {
        private int itemId;
        private CharSequence title;
        private CharSequence titleCondensed;

        private char alphabeticShortcut;
        private char numericShortcut;
        private boolean checkable;
        private boolean checked;
        private boolean visible = true;
        private boolean enabled = true;
        MenuItem.OnMenuItemClickListener clickListener;

        public MenuItemImpl(int itemId, CharSequence title) {
            this.itemId = itemId;
            this.title = title;
        }

        @Override
        public boolean collapseActionView() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean expandActionView() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ActionProvider getActionProvider() {
            throw new UnsupportedOperationException();
        }

        @Override
        public View getActionView() {
            throw new UnsupportedOperationException();
        }

        @Override
        public char getAlphabeticShortcut() {
            return alphabeticShortcut;
        }

        @Override
        public int getGroupId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Drawable getIcon() {
            // skip icon
            return null;
        }

        @Override
        public Intent getIntent() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public char getNumericShortcut() {
            return numericShortcut;
        }

        @Override
        public int getOrder() {
            return items.indexOf(this);
        }

        @Override
        public SubMenu getSubMenu() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public CharSequence getTitleCondensed() {
            return titleCondensed;
        }

        @Override
        public boolean hasSubMenu() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isActionViewExpanded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCheckable() {
            return checkable;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setActionView(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setActionView(View view) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setAlphabeticShortcut(char c) {
            alphabeticShortcut = c;
            return this;
        }

        @Override
        public MenuItem setCheckable(boolean b) {
            checkable = b;
            return this;
        }

        @Override
        public MenuItem setChecked(boolean b) {
            checked = b;
            return this;
        }

        @Override
        public MenuItem setEnabled(boolean b) {
            enabled = b;
            return this;
        }

        @Override
        public MenuItem setIcon(int i) {
            return this;
        }

        @Override
        public MenuItem setIcon(Drawable drawable) {
            // skip icon
            return this;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            throw new UnsupportedOperationException();

        }

        @Override
        public MenuItem setNumericShortcut(char c) {
            numericShortcut = c;
            return this;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener onActionExpandListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
            clickListener = onMenuItemClickListener;
            return this;
        }

        @Override
        public MenuItem setShortcut(char c, char c1) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setShowAsAction(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setShowAsActionFlags(int i) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setTitle(int i) {
            title = context.getString(i);
            return this;
        }

        @Override
        public MenuItem setTitle(CharSequence charSequence) {
            title = charSequence;
            return this;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence charSequence) {
            titleCondensed = charSequence;
            return this;
        }

        @Override
        public MenuItem setVisible(boolean b) {
            visible = b;
            return this;
        }
        @Override
        public String toString() {
            return title.toString();
        }
    }
}
