/*
 * Shows the signed-in account and a drop-down popup listing the accounts stored by SpipeData, and
 * lets the user pick, delete or continue with one. onCreateView binds the views and measures the
 * layout once, then builds the popup. onActivityCreated fills the list from each user's shared
 * preferences and wires the clicks. Selecting a row loads that user through SpipeData and updates
 * the header. Deleting a row runs inside the static adapter, which reports back through the static
 * handler with what 1000 (no accounts left) or 1001 (switched to the first remaining account). The
 * next button continues to AutoLoginFragment.
 */
package com.ss.union.login.sdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.union.core.util.UIUtils;
import com.ss.union.util.MessageHandler;
import com.ss.union.util.ResourceHelper;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.LoginRouteBuilder;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ChangeUserFragment extends BaseLoginFragment implements MessageHandler.MessageCallback {
    public static final String TAG = ChangeUserFragment.class.getSimpleName();
    /**
     * Static so the static nested adapter can post to it; onCreate replaces it, so messages go to
     * the most recently created fragment.
     */
    private static MessageHandler handler;

    private ListView userListView;
    private LinearLayout currentUserLayout;
    private TextView currentUserText;
    private TextView nextButton;
    private String mobile;
    private ImageView arrowIcon;
    private LinearLayout loginPanel;
    private ImageView accountIcon;
    /**
     * Stays null until the first global layout calls applyTheme, so taps on the current-user row
     * before then show nothing.
     */
    PopupWindow popupWindow;
    /**
     * Measured in onGlobalLayout from the current-user row width and the panel space below that
     * row.
     */
    int popupWidth;
    int popupHeight;

    @Override
    protected void onCaptchaVerified(String ticket, int type) {

    }

    /**
     * Non-visitor names pass through maskMobile. A visitor with an empty name gets the fixed
     * visitor label, and a visitor with a name keeps it. The views are only touched once
     * onCreateView has bound them; accountIcon is bound before currentUserText, so the non-null
     * check covers both.
     */
    public void setCurrentUser(String user, boolean isVisitor) {
        if (!isVisitor) {
            user = maskMobile(user);
        } else if (TextUtils.isEmpty(user)) {
            user = "游客账号";
        }
        if (currentUserText != null) {
            currentUserText.setText(user);
            accountIcon.setImageResource(isVisitor ? ResourceHelper.getInstance().getResourceId("drawable", "visitor_icon") : ResourceHelper.getInstance().getResourceId("drawable", "phone_icon"));
        }
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected MobileActivity.FlowParams createPageConfig() {
        return getPrimaryConfig();
    }

    @Override
    public void handleMsg(Message message) {
        super.handleMsg(message);
        // 1000 comes from removeAccount after the last account is deleted and routes to the login
        // choice screen; 1001 carries the AccountInfo that switchToFirstAccount picked.
        if (message.what == 1000) {
            showFragment(LoginRouteBuilder.newBuilder(LoginSelectFragment.class).build());
            dismissPopup();
        } else if (message.what == 1001) {
            AccountInfo accountInfo = (AccountInfo) message.obj;
            if (accountInfo != null) {
                setCurrentUser(accountInfo.mobile, accountInfo.visitor);
            }
        }
    }

    /**
     * Holds the fragment's account list by reference, so removals here change the rows directly
     * and each removal ends in notifyDataSetChanged.
     */
    static class UserListAdapter extends BaseAdapter {
        private List<AccountInfo> accounts;
        private LayoutInflater inflater;
        private Context context;

        public UserListAdapter(Context context, List<AccountInfo> accounts, LayoutInflater inflater) {
            this.accounts = accounts;
            this.inflater = inflater;
            this.context = context;
        }

        /**
         * Needs a non-empty list. It is only reached after a removal from a list of two or more,
         * so index 0 exists.
         */
        private AccountInfo switchToFirstAccount() {
            final AccountInfo accountInfo = accounts.get(0);
            SpipeData.instance().loadData(context, accountInfo.getUserId());
            SpipeData.instance().saveHasLoginUser(context, accountInfo.getUserId());
            return accountInfo;
        }

        private void confirmDelete(final int position) {
            AppConfig.getInstance().createDialogBuilder(context)
                    .setMessage(ResourceHelper.getInstance().getResourceId("string", "sdk_change_user_del_msg"))
                    .setPositiveButton(ResourceHelper.getInstance().getResourceId("string", "label_ok"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeAccount(position);
                        }
                    })
                    .setNegativeButton(ResourceHelper.getInstance().getResourceId("string", "label_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        /**
         * The id is dropped from the persisted id set first, and any exception there is swallowed
         * so the list and session still update. With one account left, position must be 0, and
         * deleting it clears the session and returns to login selection. With more, the row is
         * removed, and if getLastLoginOpenId then reports empty, the first remaining account is
         * loaded and the header is told through message 1001. Example: deleting row 1 of [A, B]
         * while A is the last-login id keeps A and sends nothing.
         */
        private void removeAccount(int position) {
            try {
                final Set<String> userIDs = SpipeData.instance().getUserIDs();
                userIDs.remove(accounts.get(position).getUserId());
                SpipeData.instance().refreshUserIDs(userIDs);
            } catch (Exception e) {

            }
            // The size is checked before removal, so 1 means this delete empties the list.
            if (accounts.size() == 1) {
                accounts.remove(position);
                SpipeData.instance().invalidateSession();
                SpipeData.instance().saveHasLoginUser(context, "");
                Message message = Message.obtain();
                message.what = 1000;
                handler.sendMessage(message);
            } else {
                removeAccountAt(position);
                // removeAccountAt may have just saved an empty has-login user, which is the case
                // this check looks for.
                if (TextUtils.isEmpty(SpipeData.instance().getLastLoginOpenId(context))) {
                    AccountInfo info = switchToFirstAccount();
                    Message message = Message.obtain();
                    message.what = 1001;
                    message.obj = info;
                    handler.sendMessage(message);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * If the removed account's id equals the last-login open id, the whole session is
         * invalidated and an empty has-login user is saved. Otherwise only that id's session is
         * invalidated.
         */
        private void removeAccountAt(int position) {
            final AccountInfo removeAccountInfo = accounts.remove(position);
            if (removeAccountInfo != null && removeAccountInfo.getUserId() != null && removeAccountInfo.getUserId().equals(SpipeData.instance().getLastLoginOpenId(context))) {
                SpipeData.instance().invalidateSession();
                SpipeData.instance().saveHasLoginUser(context, "");
            } else {
                SpipeData.instance().invalidateSession(removeAccountInfo.getUserId());
            }
        }

        public AccountInfo getAccountAt(int position) {
            return accounts.get(position);
        }

        @Override
        public int getCount() {
            return accounts != null ? accounts.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return getAccountAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "username_item"), parent, false);
                holder = new ViewHolder();
                holder.iconView = convertView.findViewById(ResourceHelper.getInstance().getResourceId("id", "icon_account_iv"));
                holder.nameView = convertView.findViewById(ResourceHelper.getInstance().getResourceId("id", "user_del_tv"));
                holder.deleteView = convertView.findViewById(ResourceHelper.getInstance().getResourceId("id", "del_user_iv"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AccountInfo accountInfo = accounts.get(position);
            // Visitor rows show a fixed label instead of the stored mobile; mobiles of type-12
            // accounts were already masked by loadAccounts.
            if (accountInfo.isVisitor()) {
                holder.iconView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "visitor_icon"));
                holder.nameView.setText("游客账号");
            } else {
                holder.iconView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "phone_icon"));
                holder.nameView.setText(accountInfo.getMobile());
            }
            holder.deleteView.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "close"));
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(position);
                }
            });
            return convertView;
        }


        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            ImageView deleteView;
        }


    }

    /**
     * Does nothing without an activity. The footer is added before setAdapter because older
     * ListView versions accept footers only before an adapter is set. The footer has its own
     * listener that opens the login choice screen instead of acting as a row.
     */
    private void initUserList() {
        if (getActivity() == null) {
            return;
        }
        List<AccountInfo> accounts = loadAccounts();
        final UserListAdapter adapter = new UserListAdapter(getActivity(), accounts, getActivity().getLayoutInflater());
        userListView.addFooterView(footerView);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.reportEventWithType(getActivity(), "change_auto_login_window", "other_account_login_btn_click");
                showFragment(LoginRouteBuilder.newBuilder(LoginSelectFragment.class).build());
                dismissPopup();
            }
        });
        userListView.setAdapter(adapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the click position maps straight to the adapter
                // index.
                AccountInfo account = adapter.getAccountAt(position);
                if (account != null) {
                    String accountMobile = account.getMobile();
                    String userId = account.getUserId();
                    boolean visitor = account.isVisitor();

                    if (getActivity() != null) {
                        Context context = getActivity().getApplicationContext();
                        // Uses the application context so the loaded user data is not tied to this
                        // activity's lifetime. The header is then updated from the row's
                        // already-masked mobile.
                        SpipeData.instance().loadData(context, userId);
                        setCurrentUser(accountMobile, visitor);
                        dismissPopup();
                    }

                }
            }
        });

    }

    /**
     * Also copes with a popup that has not been built yet or is already hidden.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Snapshot of one stored account as read by loadAccounts; accessToken is stored but not read
     * by this code.
     */
    static class AccountInfo {
        String mobile;
        String userId;
        String accessToken;
        boolean visitor;

        public AccountInfo(String mobile, String userId, String accessToken, boolean visitor) {
            this.mobile = mobile;
            this.userId = userId;
            this.accessToken = accessToken;
            this.visitor = visitor;
        }

        public String getUserId() {
            return userId;
        }

        public String getMobile() {
            return mobile;
        }

        public boolean isVisitor() {
            return visitor;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // For a non-AccountInfo argument this falls to Object.equals, which is false here
            // because the identity case already returned.
            if (obj == null || !(obj instanceof AccountInfo)) {
                return super.equals(obj);
            }
            AccountInfo accountInfo = (AccountInfo) obj;
            // Equality uses only the mobile and the visitor flag, so two user ids with the same
            // mobile compare equal. getMobile must be non-null; loadAccounts defaults it to "".
            return this.getMobile().equals(accountInfo.mobile) && (this.isVisitor() == accountInfo.isVisitor());
        }
    }

    /**
     * contentView is the popup's list layout and footerView is the list footer; both are inflated
     * in onCreateView.
     */
    View contentView;
    View footerView;

    /**
     * Runs after onCreateView, so every view used here is bound. initUserList must come first so
     * the popup content has its adapter before it can be shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e(TAG, "onActivityCreated: ");
        initUserList();
        nextButton.setSelected(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    boolean isVisitor = SpipeData.instance().isVisitorLogin();
                    tracker.reportEventWithType(getActivity(), "change_auto_login_window", isVisitor ? "guest_login_btn_click" : "account_login_btn_click");
                    tracker.reportEventWithType(getActivity(), "call_login", "");
                    showFragment(LoginRouteBuilder.newBuilder(AutoLoginFragment.class).build());
                }
            }
        });
        currentUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrowIcon.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "up_arrow"));
                // Below API 24 the popup is anchored directly under the row.
                if (popupWindow != null && Build.VERSION.SDK_INT < 24) {
                    popupWindow.showAsDropDown(v);
                }
                // From API 24 the popup is placed by screen coordinates just below the row's
                // bottom. Example: row at y=300, height 120 and 1dp = 2px gives y = 422.
                if (Build.VERSION.SDK_INT >= 24 && popupWindow != null) {
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];
                    popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, (int) (y + v.getHeight() + UIUtils.dip2px(getActivity(), 1.0F)));

                }
            }
        });
    }

    /**
     * The mobile is read here, before onCreateView, so the header can show it straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobile = SpipeData.instance().getMobile();
        // Creating the handler here makes this instance the target of the adapter's 1000 and 1001
        // messages.
        handler = new MessageHandler(this);
        tracker.reportEventWithType(getActivity(), "change_auto_login_window", "window_show");
    }

    LayoutInflater inflater;

    /**
     * The popup content and the footer are inflated with no parent because they live in a
     * PopupWindow and a ListView, not in this fragment's view tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "change_user_fragment"), container, false);
        contentView = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "username_listview"), null);
        accountIcon = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "current_user_iv"));
        currentUserText = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "current_user_phone"));
        customerTelView = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "login_select_fragment_problem"));
        setCurrentUser(mobile, SpipeData.instance().isVisitorLogin());
        nextButton = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "next_btn"));
        footerView = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "change_user_foot_layout"),null);
        userListView = contentView.findViewById(ResourceHelper.getInstance().getResourceId("id", "user_list_view"));

        arrowIcon = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "change_user_iv"));
        currentUserLayout = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "current_user_rl"));
        loginPanel = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "login_panel_ll"));
        // Sizes are known only after layout, so the popup is built in a one-shot global-layout
        // listener that removes itself after running.
        currentUserLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                popupWidth = currentUserLayout.getMeasuredWidth();
                int top = currentUserLayout.getBottom();

                int height = loginPanel.getHeight();
                // Example: a panel 800px tall with the row bottom at 260 gives a popup 540px tall.
                popupHeight = height - top;
                Log.e(TAG, "onGlobalLayout: " + height +"  --- "+top );
                applyTheme();
                // removeOnGlobalLayoutListener exists from API 16; older devices need the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentUserLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    currentUserLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        return view;
    }

    /**
     * Builds a new popup each time it is called. Because it is focusable, outside-touchable and
     * has a background, a touch outside dismisses it, and the dismiss listener restores the down
     * arrow that the row click swapped to up.
     */
    void applyTheme(){
        popupWindow = new PopupWindow(contentView);
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowIcon.setImageResource(ResourceHelper.getInstance().getResourceId("drawable", "down_arrow"));
            }
        });
        // Keeps the soft keyboard from being requested while the list is open.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
    }

    /**
     * Builds one AccountInfo per id in SpipeData's id set, in that set's iteration order. With no
     * ids it returns an immutable empty list, which gives no rows and so no delete path.
     */
    public List<AccountInfo> loadAccounts() {
        List<AccountInfo> results = new ArrayList<AccountInfo>();
        List<String> userIDs = new ArrayList<String>(SpipeData.instance().getUserIDs());
        if (userIDs.isEmpty()) {
            results = Collections.emptyList();
        } else {
            SharedPreferences preference;
            String mobile;
            String userId;
            String token;
            boolean visitor;
            int type;
            for (String userID : userIDs) {
                // Each user has its own preferences file. Missing keys give an empty token, an
                // empty mobile and uid_type 0.
                preference = SpipeData.instance().getSharedPreferences(SpipeData.instance().getContext(), userID, "com.ss.spipe_setting");
                token = preference.getString("access_token", "");
                mobile = preference.getString("mobile", "");
                type = preference.getInt("uid_type", 0);
                // Only type-12 accounts with a mobile are masked; other types keep the stored
                // text.
                if (type == 12 && !TextUtils.isEmpty(mobile)) {
                    mobile = maskMobile(mobile);
                }
                // Only uid_type 14 marks a visitor; 0 and every other type count as mobile
                // accounts.
                visitor = type == 14;
                results.add(new AccountInfo(mobile, userID, token, visitor));
            }
        }
        return results;
    }
}
