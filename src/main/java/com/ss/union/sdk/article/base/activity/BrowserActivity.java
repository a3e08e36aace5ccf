/*
 * Shows a web page inside a fragment hosted in the themed title-bar shell. init reads launch
 * options from the Intent, sets the screen orientation before super.init builds the title bar,
 * then either finishes at once when the URL fails AppUtil.isHttpUrl or packs the options into a
 * Bundle and adds the fragment. The fragment is held only through a WeakReference, and every
 * reader checks that it is still present and isAlive before using it. Back presses walk the
 * WebView history first and then close the activity with an animation chosen from the swipe flags,
 * while the right title button opens a menu to open externally, copy the link or reload.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.ss.union.core.util.ClipboardUtils;
import com.ss.union.util.ResourceHelper;
import com.ss.union.util.StringUtils;
import com.ss.union.core.util.ToastUtils;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.article.base.jsbridge.BrowserFragment;
import com.ss.union.sdk.article.base.jsbridge.SwipeBackControl;
import com.ss.union.sdk.article.base.util.AppUtil;
import com.ss.union.sdk.common.ui.view.menu.MenuPresenter;

import java.lang.ref.WeakReference;

public class BrowserActivity extends ThemeActivity implements SwipeBackControl
{
	public static final String BUNDLE_ORIENTATION = "orientation";
	public static final String BUNDLE_TITLE = "title";

	/**
	 * Assigned only in init once a URL is accepted, so it stays null when the activity finishes
	 * early.
	 */
	protected WeakReference<BrowserFragment> mBrowserFragmentRef;

	private boolean mUseAnim = false;
	private boolean mUseSwipe = false;

	protected String mTitle = "";
	/**
	 * 1 and 2 both turn swipe on; 1 makes a left swipe close the page and picks the right-to-left
	 * close slide, 2 picks the left-to-right slide.
	 */
	private int mSwipeMode = 0;

	/**
	 * Defaults to 1 (portrait) when the Intent lacks the extra.
	 */
	private int mOrientation = 1;

	protected void copyLink(String url) {
		if(StringUtils.isEmpty(url))
			return;
		
		// The clip label is an empty string; only the URL matters to the user.
		ClipboardUtils.copyToClipboard(this, "", url);
		
		showToast(ResourceHelper.getInstance().getResourceId("string", "toast_copylink_success"));
	}

	/**
	 * Subclasses may return a pre-filled Bundle; init adds its own keys on top of it.
	 */
	protected Bundle createBundle() {
		return new Bundle();
	}

	@Override
	public void disableSwipeBack() {
		if(mSwipeOverlay != null) {
			mSwipeOverlay.setSwipeEnabled(false);
		}
	}

	protected String getActivityTitle() {
		return getString(ResourceHelper.getInstance().getResourceId("string", "ss_title_browser"));
	}

	@Override
	protected int getBackAnimation() {
		return AppConfig.getInstance().getBackAnimationType();
	}

	/**
	 * Creates a new fragment through AppConfig on each call, so init calls it exactly once.
	 */
	protected BrowserFragment getBrowserFragment() {
		return AppConfig.getInstance().createBrowserFragment();
	}

	protected BrowserFragment getCurrentFragment() {
		BrowserFragment browserFragment = null;
		if(mBrowserFragmentRef != null) {
			browserFragment = mBrowserFragmentRef.get();
		}
		
		// Yields null when the fragment was never made, has been collected, or reports it is no
		// longer alive.
		return browserFragment != null && browserFragment.isAlive() ? browserFragment : null;
	}

	@Override
	protected int getLayout() {
		return ResourceHelper.getInstance().getResourceId("layout", "browser_activity");
	}

	@Override
	protected int getThemeMode() {
		return THEME_MODE_OVERLAY;
	}

	protected WebView getWebView() {
		BrowserFragment browserFragment = null;
		if(mBrowserFragmentRef != null) {
			browserFragment = mBrowserFragmentRef.get();
		}
		return browserFragment != null && browserFragment.isAlive() ? browserFragment.webView : null;
	}

	/**
	 * Item ids are compared with ids looked up by name on every click; the click is reported
	 * handled even when no WebView is available.
	 */
	private MenuPresenter.ItemClickCallback mMenuItemClickListener = new MenuPresenter.ItemClickCallback() {
		@Override
		public boolean onItemClick(MenuItem item) {
			WebView webView = getWebView();
			if(webView != null) {
				int id = item.getItemId();

				String url = webView.getOriginalUrl();
				if(id == ResourceHelper.getInstance().getResourceId("id", "openwithbrowser")) {
					startWebBrowser(url);
				} else if(id == ResourceHelper.getInstance().getResourceId("id", "copylink")){
					copyLink(url);
				} else if(id == ResourceHelper.getInstance().getResourceId("id", "refresh")) {
					refreshWebBrowser();
				}
			}
			return true;
		}
	};

	@Override
	protected void init() {
		// These defaults stand when the activity was started without an Intent.
		String url = null;
		boolean showTitle = false;
		boolean userWebviewTitle = false;
		String referer = null;
		boolean disableHardwareAcc = false;
		Intent intent = getIntent();
		if(intent != null) {
			url = intent.getDataString();
			showTitle = intent.getBooleanExtra("show_toolbar", false);
			mUseAnim = intent.getBooleanExtra("use_anim", false);
			mUseSwipe = intent.getBooleanExtra("use_swipe", false);
			mSwipeMode = intent.getIntExtra("swipe_mode", 0);
			referer = intent.getStringExtra("referer");
			mOrientation = intent.getIntExtra(BUNDLE_ORIENTATION, 1);
			userWebviewTitle = intent.getBooleanExtra("bundle_user_webview_title", false);
			disableHardwareAcc = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
		}
		
		// orientation codes: 0 = sensor, 1 = portrait, 2 = landscape
		switch(mOrientation) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
		}

		// Must run after the orientation request and before the title bar is used below, since
		// super.init is what finds mTitleView and mRightBtn.
		super.init();
		
		// An absent or empty title extra falls back to getActivityTitle.
		String title = intent == null ? null : intent.getStringExtra(BUNDLE_TITLE);
		if(StringUtils.isEmpty(title)) {
			title = getActivityTitle();
		}
		mTitle = title;
		mTitleView.setText(title);
		
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure while building or showing the menu is caught, so the tap then shows
				// nothing.
				try {
					MenuPresenter menu = MenuPresenter.create(com.ss.union.sdk.article.base.activity.BrowserActivity.this, mRightBtn);
					menu.inflate(ResourceHelper.getInstance().getResourceId("menu", "browser_more"));
					menu.setCallback(mMenuItemClickListener);
					menu.show();
				} catch (Exception e) {
					
				}
			}
		});
		
		// A rejected URL ends the activity without creating a fragment, leaving
		// mBrowserFragmentRef null.
		if (!AppUtil.isHttpUrl(url)) {
			finish();
		} else {
			Bundle args = createBundle();
			args.putString("bundle_url", url);
			args.putBoolean("show_toolbar", showTitle);
			args.putBoolean("bundle_user_webview_title", userWebviewTitle);
			// Optional keys are only added when meaningful, so the fragment sees a missing key for
			// an empty referer or enabled hardware acceleration.
			if(!StringUtils.isEmpty(referer)) {
				args.putString("referer", referer);
			}
			if(disableHardwareAcc) {
				args.putBoolean("bundle_no_hw_acceleration", disableHardwareAcc);
			}
			
			
			BrowserFragment fragment = getBrowserFragment();
			mBrowserFragmentRef = new WeakReference<BrowserFragment>(fragment);
			fragment.setFinishOnClose(true);
			fragment.setArguments(args);
			
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(ResourceHelper.getInstance().getResourceId("id", "browser_fragment"), fragment);
			transaction.commit();
		}
	}

	@Override
	protected void onBackBtnClick() {
		// mBackAnimation came from getBackAnimation, which here defers to AppConfig.
		if(mBackAnimation == BACK_ANIMATION_ACTIVITY) {
			finish();
			// Example: mSwipeMode 1 with both flags false picks slide_in_right/slide_out_left, but
			// setting use_anim to true switches it to the left slide.
			if(mUseAnim || mUseSwipe || (mSwipeMode == 2)) {
				overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_left"), ResourceHelper.getInstance().getResourceId("anim", "slide_out_right"));
			} else if(mSwipeMode == 1) {
				overridePendingTransition(ResourceHelper.getInstance().getResourceId("anim", "slide_in_right"), ResourceHelper.getInstance().getResourceId("anim", "slide_out_left"));
			}
		} else {
			// View-based exit: the root view slides out before the activity finishes.
			finishAfterAnimation();
		}
	}

	@Override
	public void onBackPressed() {
		WebView webView = getWebView();
		// Web history is consumed before the activity itself closes.
		if(webView != null && webView.canGoBack()){
			webView.goBack();
		} else {
			onBackBtnClick();
		}
	}

	protected void refreshWebBrowser() {
		BrowserFragment browserFragment = null;
		if(mBrowserFragmentRef != null) {
			browserFragment = mBrowserFragmentRef.get();
		}
		if(browserFragment != null && browserFragment.isAlive()) {
			browserFragment.reload();
		}
	}

	public void setCustomUserAgent() {
	}

	void showToast(int strResId) {
		ToastUtils.show(this, strResId);
	}

	protected void startWebBrowser(String url) {
		if(StringUtils.isEmpty(url))
			return;
		
		// Launching can throw when no app handles the VIEW intent; the error is only printed.
		try {
			Intent intent = new Intent();
			intent.setData(Uri.parse(url));
			intent.setAction("android.intent.action.VIEW");
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean useSwipe() {
		// True for mode 1 or 2 even when the use_swipe extra is false.
		return mUseSwipe || (mSwipeMode == 1) || 
				(mSwipeMode == 2);
	}

	
	@Override
	protected boolean useSwipeRight() {
		// Modes 0 and 2 close on a right swipe; mode 1 closes on a left swipe.
		return mSwipeMode != 1;
	}
}
