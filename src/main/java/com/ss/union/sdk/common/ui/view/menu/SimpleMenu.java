/*
 * Implements the Menu interface as a plain ordered list of items, filled through the add methods,
 * for example by the MenuInflater in AlertMenuDialog. Items keep title, id, shortcuts, check,
 * enabled and visible state, and their position in the list serves as their order. Groups,
 * submenus, intents and action views are not stored, and the calls that need them throw
 * UnsupportedOperationException, while icon calls do nothing.
 */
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
    /**
     * Display order is list order: add inserts by position, and getOrder reports the current
     * index.
     */
    private List<MenuItem> items = new ArrayList<>();

    public SimpleMenu(Context context) {
        this.context = context;
    }

    public List<MenuItem> getItems() {
        return items;
    }

    @Override
    public MenuItem add(int titleRes) {

        // Id -1 and order 0: the item is appended with no id of its own, so several such items
        // share id -1.
        return add(-1, -1, 0, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, context.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        // The group id is dropped; only the item id and title are stored.
        MenuItemImpl item = new MenuItemImpl(itemId, title);
        // order 0 appends the item at the end
        order = order == 0 ? items.size() + 1 : order;
        // Order k inserts at index k-1 and shifts later items down. With 3 items, order 0 becomes
        // 4 and appends at index 3, while order 1 puts the item first. An order above size+1, or a
        // negative one, makes the list throw IndexOutOfBoundsException.
        items.add(order - 1, item);
        return item;
    }

    @Override
    public MenuItem add(CharSequence title) {

        return add(-1, -1, 0, title);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        // Every addSubMenu overload throws, so a menu resource with nested menus cannot be
        // inflated into this class.
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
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
    public MenuItem findItem(int id) {
        // A linear scan returns the first item with that id, or null. With duplicate ids, such as
        // the -1 given by add(CharSequence), later matches are never found.
        for (MenuItem item : items) {
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public MenuItem getItem(int index) {
        // The index is the list position, so this throws IndexOutOfBoundsException outside
        // 0..size()-1.
        return items.get(index);
    }

    @Override
    public boolean hasVisibleItems() {
        // Only the visible flag counts: a visible but disabled item still makes this true, though
        // AlertMenuDialog would not list it.
        for (MenuItem item : items) {
            if (item.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeGroup(int groupId) {
        // Group ids are not stored, so group operations cannot be applied.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(int id) {
        // Removes only the first item with that id; for an unknown id, findItem gives null and
        // remove(null) leaves the list unchanged.
        items.remove(findItem(id));
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Inner rather than static, because setTitle(int) reads the menu's context and getOrder reads
     * its item list.
     */
    public class MenuItemImpl implements MenuItem {
        private int itemId;
        private CharSequence title;
        private CharSequence titleCondensed;

        private char alphabeticShortcut;
        private char numericShortcut;
        private boolean checkable;
        private boolean checked;
        /**
         * Visible and enabled start true, so a new item is listed by AlertMenuDialog until either
         * flag is turned off.
         */
        private boolean visible = true;
        private boolean enabled = true;
        /**
         * Package-private so AlertMenuDialog can call it directly when no presenter callback is
         * set.
         */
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
            // add drops group ids, so there is none to return.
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
            // Returns the current index rather than the order passed to add. It shifts as items
            // are inserted or removed before this one, and it is -1 once the item is removed.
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
        public MenuItem setActionView(int resId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setActionView(View view) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            alphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            this.checkable = checkable;
            return this;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            // Checked state is stored whether or not the item is checkable.
            this.checked = checked;
            return this;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            // Icon resources are ignored like drawables, and getIcon always returns null.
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
        public MenuItem setNumericShortcut(char numericChar) {
            numericShortcut = numericChar;
            return this;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener onActionExpandListener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
            // The listener is only stored here; AlertMenuDialog invokes it on click, and nothing
            // in this class calls it.
            clickListener = onMenuItemClickListener;
            return this;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setShowAsAction(int actionEnum) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            throw new UnsupportedOperationException();
        }

        @Override
        public MenuItem setTitle(int titleRes) {
            // The resource is resolved to text at call time and stored as a plain title.
            title = context.getString(titleRes);
            return this;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            titleCondensed = title;
            return this;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }
        @Override
        public String toString() {
            return title.toString();
        }
    }
}
