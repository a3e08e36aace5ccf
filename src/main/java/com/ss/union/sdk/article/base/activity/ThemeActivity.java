/*
 * Base activity that builds a standard title bar, a swipe-to-go-back overlay and day/night styling
 * around a layout chosen by subclasses. onCreate fixes the back animation type before
 * super.onCreate, runs onCreateHook before setContentView because window features must be
 * requested before content is set, then init finds views by resource name and wires the back
 * button and swipe listener. Subclasses customise it by overriding hooks such as getLayout,
 * getThemeMode, useSwipe, useSwipeRight and getBackAnimation, which are read during onCreate and
 * init. On every resume tryRefreshTheme compares the stored night flag with AppConfig and restyles
 * only when it differs.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.UIUtils;
import com.ss.union.sdk.article.base.AppConfig;
import com.ss.union.sdk.common.activity.MobClickActivity;
import com.ss.union.sdk.common.ui.view.SwipeOverlayFrameLayout;

public class ThemeActivity extends MobClickActivity
{
	/**
	 * Values for mBackAnimation: ACTIVITY closes through finish with window transitions, VIEW
	 * slides the root view out first.
	 */
	public static final int BACK_ANIMATION_ACTIVITY = 0;
	public static final int BACK_ANIMATION_VIEW = 1;
	public static final int BACK_ANIMATION_DEFAULT = BACK_ANIMATION_ACTIVITY;


	/**
	 * Read once in onCreate, before super.onCreate, so later overrides of getBackAnimation have no
	 * effect.
	 */
	protected int mBackAnimation;

	protected TextView mBackBtn;
	protected TextView mRightBtn;
	protected ProgressBar mRightProgress;
	protected AppConfig mSdkAppData;
	protected SwipeOverlayFrameLayout mSwipeOverlay;
	protected TextView mTitleView;
	
	protected View mRootView;
	protected View mTitleBar;
	
	/**
	 * Prevents a second slide from starting when back is triggered again mid-animation; cleared in
	 * onAnimationEnd.
	 */
	private boolean mFinishAnimating = false;
	
	protected void finishAfterAnimation() {
		// Nothing to do once the activity is already finishing.
		if(!isFinishing()) {
			View rootView = mRootView;
			if(rootView != null) {
				if(!mFinishAnimating) {
					mFinishAnimating = true;
					try {
						Animation anim = AnimationUtils.loadAnimation(this, ResourceHelper.getInstance().getResourceId("anim", "slide_out_right"));
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								mFinishAnimating = false;
								finish();
								// The view has already slid out, so the window transition is
								// turned off to avoid a second animation.
								overridePendingTransition(0, 0);
							}});
						rootView.startAnimation(anim);
					} catch (Throwable e) {
						finish();
					}
				}
			} else {
				// Without a root view there is nothing to animate, so it finishes directly.
				finish();
			}
		}
	}

	protected int getBackAnimation() {
		return BACK_ANIMATION_DEFAULT;
	}

	public TextView getBackBtn() {
		return mBackBtn;
	}

	protected int getDayBackgroundRes() {
		return ResourceHelper.getInstance().getResourceId("color", "default_window_bg");
	}

	protected int getLayout() {
		return ResourceHelper.getInstance().getResourceId("layout", "fragment_activity");
	}

	protected int getNightBackgroundRes() {
		return ResourceHelper.getInstance().getResourceId("color", "default_window_bg_night");
	}

	public TextView getRightBtn() {
		return this.mRightBtn;
	}

	protected int getThemeMode() {
		return THEME_MODE_DAYNIGHT;
	}

	protected int getTitleBarLayout() {
		return ResourceHelper.getInstance().getResourceId("layout", "title_bar");
	}

	public TextView getTitleView() {
		return this.mTitleView;
	}

	public void hideTitleBar() {
		if(mTitleBar != null) {
			mTitleBar.setVisibility(View.GONE);
		}
	}

	protected void init() {
		// Normalises the hook value: anything other than NONE or OVERLAY becomes DAYNIGHT, so for
		// example 5 is treated as 0.
		mThemeMode = getThemeMode();
		if (mThemeMode != THEME_MODE_NONE) {
			if (mThemeMode != THEME_MODE_OVERLAY)
				mThemeMode = THEME_MODE_DAYNIGHT;
		}
		mRootView = findViewById(ResourceHelper.getInstance().getResourceId("id", "root_view"));
		mTitleBar = findViewById(ResourceHelper.getInstance().getResourceId("id", "title_bar"));
		
		mNightModeOverlay = findViewById(ResourceHelper.getInstance().getResourceId("id", "night_mode_overlay"));

		// When the layout has no title bar, all four title views stay null and every later use
		// checks for that.
		if(mTitleBar != null) {
			mBackBtn = (TextView)mTitleBar.findViewById(ResourceHelper.getInstance().getResourceId("id", "back"));
			mRightBtn = (TextView)mTitleBar.findViewById(ResourceHelper.getInstance().getResourceId("id", "right_text"));
			mTitleView = (TextView)mTitleBar.findViewById(ResourceHelper.getInstance().getResourceId("id", "title"));
			mRightProgress = (ProgressBar)mTitleBar.findViewById(ResourceHelper.getInstance().getResourceId("id", "right_progress"));
		}
		
		if (mBackBtn != null) {
			this.mBackBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackBtnClick();
				}
			});
		}
	
		View swipeOverlay = findViewById(ResourceHelper.getInstance().getResourceId("id", "swipe_overlay"));
		// instanceof also rejects null; any other view type leaves mSwipeOverlay null.
		if(swipeOverlay != null && swipeOverlay instanceof SwipeOverlayFrameLayout) {
			mSwipeOverlay = (SwipeOverlayFrameLayout)swipeOverlay;
		}
		
		// The listener is only installed if useSwipe is true during init, and each callback
		// re-reads both hooks, so exactly one swipe direction triggers back at a time.
		if(useSwipe() && mSwipeOverlay != null) {
			mSwipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.SwipeListener() {
				@Override
				public boolean onSwipeRight() {
					if(ThemeActivity.this.useSwipe() && ThemeActivity.this.useSwipeRight()) {
						onBackPressed();
						return true;
					}
					
					return false;
				}
				
				@Override
                public boolean onSwipeLeft() {
					if(ThemeActivity.this.useSwipe() && !ThemeActivity.this.useSwipeRight()) {
						onBackPressed();
						return true;
					}
					
					return false;
                }
			});
		}
	}

	/**
	 * Defaults to the normal back handling; subclasses override this to pick their own exit
	 * animation.
	 */
	protected void onBackBtnClick() {
		onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		mBackAnimation = getBackAnimation();
		super.onCreate(savedInstanceState);
		onCreateHook();
		setContentView(getLayout());
		// Set after setContentView but before init, and must be non-null before onResume calls
		// tryRefreshTheme.
		mSdkAppData = AppConfig.getInstance();
		init();
	}

	protected void onCreateHook() {
		// Runs before setContentView, as window features must be requested before content is
		// added.
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
	}

	protected void onDayNightThemeChanged() {
		// NONE disables all restyling; OVERLAY only toggles the night overlay view and skips the
		// per-view colours below.
		if(mThemeMode == THEME_MODE_NONE)
			return;
		
		if(mThemeMode == THEME_MODE_OVERLAY) {
			if(mNightModeOverlay != null) {
				if(mIsNightMode) {
					mNightModeOverlay.setVisibility(View.VISIBLE);
				} else {
					mNightModeOverlay.setVisibility(View.GONE);
				}
			}
			return;
		}
		
	    Resources resources;
	    int titleBarBg = 0;
	    int btnBackBg = 0;
	    int titleTextColor = 0;
	    ColorStateList btnTextColor = null;
	    int btnBg = 0;
	    int bg = 0;
	    resources = getResources();
	    boolean isNightMode = mIsNightMode;
	    // Each resource is picked as a night or day pair from the same flag, keeping title bar,
	    // buttons and background consistent.
	    bg = isNightMode ? getNightBackgroundRes() : getDayBackgroundRes();
	    titleBarBg = isNightMode ? ResourceHelper.getInstance().getResourceId("drawable", "bg_titlebar_night") : ResourceHelper.getInstance().getResourceId("drawable", "bg_titlebar");
	    titleTextColor = isNightMode ? ResourceHelper.getInstance().getResourceId("color", "title_text_color_night") : ResourceHelper.getInstance().getResourceId("color", "title_text_color");
	    btnBg = isNightMode ? ResourceHelper.getInstance().getResourceId("drawable", "btn_common_night") : ResourceHelper.getInstance().getResourceId("drawable", "btn_common");
	    btnBackBg = isNightMode ? ResourceHelper.getInstance().getResourceId("drawable", "btn_back_night") : ResourceHelper.getInstance().getResourceId("drawable", "btn_back");
	    btnTextColor = resources.getColorStateList(isNightMode ? ResourceHelper.getInstance().getResourceId("color", "btn_common_text_night") : ResourceHelper.getInstance().getResourceId("color", "btn_common_text"));
	
	    View rootView = mRootView;
	    if(rootView != null) {
	    	rootView.setBackgroundResource(bg);
	    }
	
	    if(mTitleView != null) {
	    	mTitleView.setTextColor(resources.getColor(titleTextColor));
	    }
	    
	    if(mTitleBar != null) {
	    	mTitleBar.setBackgroundResource(titleBarBg);
	    }
	
	    if(mBackBtn != null) {
	    	// Back button background tint and icon are each gated by their own AppConfig switch,
	    	// while its text colour is always applied.
	    	if(mSdkAppData.shouldTintBackBtn()) {
	    		UIUtils.setViewBackground(mBackBtn, btnBg);
	    	}
	    	mBackBtn.setTextColor(btnTextColor);
	    	if(mSdkAppData.shouldShowBackIcon()) {
	    		// Clears any existing compound drawables before setting the themed back icon on
	    		// the left.
	    		mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    		mBackBtn.setCompoundDrawablesWithIntrinsicBounds(btnBackBg, 0, 0, 0);
	    	}
	    }
	    
	    if(mRightBtn != null) {
	    	UIUtils.setViewBackground(mRightBtn, btnBg);
	    	mRightBtn.setTextColor(btnTextColor);
	    }
	}

	protected void onResume() {
		super.onResume();
		tryRefreshTheme();
	}

	protected boolean useSwipe() {
		return true;
	}
	
	protected boolean useSwipeRight() {
		return true;
	}
	
	@Override
	public void setTitle(CharSequence title) {
		if(mTitleView != null) {
			mTitleView.setText(title);
		}
	}

	/**
	 * DAYNIGHT is 0, the same as an unset int field, so mThemeMode reads as DAYNIGHT before init
	 * assigns it.
	 */
	protected static final int THEME_MODE_NONE = 1;
	protected static final int THEME_MODE_OVERLAY = 2;
	protected static final int THEME_MODE_DAYNIGHT = 0;

	protected int mThemeMode;
	/**
	 * Starts false, so if AppConfig reports day mode on the first resume no restyle runs and the
	 * layout's own styling stays.
	 */
	protected boolean mIsNightMode = false;
	protected View mNightModeOverlay;
	
	/**
	 * Only changes the mode; the new styling appears at the next night-flag change seen by
	 * tryRefreshTheme.
	 */
	public void setDayNightThemeMode() {
		mThemeMode = THEME_MODE_DAYNIGHT;	
	}
	
	
	protected void tryRefreshTheme() {
		boolean nightModeEnable = mSdkAppData.isNightMode();
		// Example: stored false and config true sets the flag to true and restyles once; further
		// resumes with true do nothing.
		if (mIsNightMode != nightModeEnable) {
			mIsNightMode = nightModeEnable;
			onDayNightThemeChanged();
		}
	}
	
	public void showTitleBar() {
		if(mTitleBar != null) {
			mTitleBar.setVisibility(View.VISIBLE);
		}
	}
}
