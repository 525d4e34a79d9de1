/*
 * Base activity that replaces the support action bar's header with the activity logo or, failing
 * that, a gradient-painted title, and removes the bar's home view. It shows the submenu of the
 * R.id.comigo_options_menu item as a full-width drop-down popup instead of the regular menu.
 * onCreateOptionsMenu stores the menu and wires the item's click to showComigoMenuPopup, which
 * builds the popup once and rebuilds its item views on each show through invalidateMenuPopup. The
 * popup animates its content and a dimmed background together when shown and dismissed. The
 * controller returned by getComigoMenuController edits items and refreshes the popup contents
 * after each change.
 */
package com.selnolix.enhancedactionbar;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evravan.util.ComigoUtils;
import com.evravan.util.ViewUtils;

import java.lang.ref.WeakReference;

/**
 * <p>
 * Base Activity which shows the activity logo (or a gradient title) as the {@link ActionBar} header,
 * and shows the submenu of the Comigo options menu item as an animated drop-down popup.
 *
 */
public class ActionBarActivity extends android.support.v7.app.ActionBarActivity {

  private static final String TAG = ActionBarActivity.class.getSimpleName();

  /**
   * This is an <b>internal</b> constant, and is not meant to be changed!
   */
  private static final int LIBRARY_MIN_SDK_INT = 14;

  /**
   * Menu received in onCreateOptionsMenu; invalidateMenuPopup and the controller read it, so
   * neither works before that callback.
   */
  private Menu                 mMenu;
  /**
   * Created lazily on the first show and reused afterwards; only its item views are rebuilt on
   * each show.
   */
  private AnimatedPopupWindow  mOptionsMenuPopup;
  /**
   * Built on the first successful call to getComigoMenuController and cached from then on.
   */
  private ComigoMenuController mComigoMenuController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);

    invalidateActionBar();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mOptionsMenuPopup != null) {
      // Closes at once without the hide animation, since the activity is leaving the foreground.
      mOptionsMenuPopup.dismiss(false);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The popup was sized for the old orientation, so it is closed without animation rather than
    // left at the wrong width.
    if (mOptionsMenuPopup != null) {
      mOptionsMenuPopup.dismiss(false);
    }
  }

  /**
   * Runs from onCreate and again from setTitle, and only changes the header on API 14 or higher
   * when a support action bar exists.
   */
  @SuppressWarnings("deprecation")
  private void invalidateActionBar() {
    int thisSdkVersion = Build.VERSION.SDK_INT;
    Log.d(getClass().getSimpleName(), "invalidateActionBar(); thisSdkVersion=" + thisSdkVersion + ", minSdkVersion=" + LIBRARY_MIN_SDK_INT);
    if (thisSdkVersion >= LIBRARY_MIN_SDK_INT) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {

        View customView = null;

        // attempt to set logo as header...
        Drawable logo = null;
        try {
          // A missing component only logs the stack trace and leaves logo null, so the title
          // branch is tried next.
          logo = getPackageManager().getActivityLogo(getComponentName());
        }
        catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

        if (logo != null) {
          customView = new ImageView(this);
          ImageView titleIv = (ImageView) customView;
          // Bounds are set to the intrinsic size so the drawable draws at its natural dimensions.
          logo.setBounds(0, 0, logo.getIntrinsicWidth(), logo.getIntrinsicHeight());
          titleIv.setImageDrawable(logo);
        }
        // ...otherwise, if no logo found, and title is valid, set title as header
        else if (!TextUtils.isEmpty(getTitle())) {
          TextView titleTv = (TextView) getLayoutInflater().inflate(R.layout.header_title_text, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content),
              false);
          customView = titleTv;
          Resources res = getResources();
          // The gradient runs vertically from y=0 to the text size, so the start colour is at the
          // top of the glyphs and the end colour at the bottom, clamped beyond that range.
          titleTv.getPaint().setShader(
              new LinearGradient(0, 0, 0, titleTv.getTextSize(), res.getColor(R.color.comigo_header_title_colorStart), res.getColor(R.color.comigo_header_title_colorEnd),
                  Shader.TileMode.CLAMP));
          titleTv.setText(getTitle());
        }

        if (customView != null) {
          actionBar.setDisplayShowCustomEnabled(true);
          actionBar.setCustomView(customView, new ActionBar.LayoutParams(Gravity.CENTER));

          // remove the first visible child of the action bar view which holds the home view
          ViewGroup actionBarView = (ViewGroup) customView.getParent();
          // Only the first visible child that contains android.R.id.home is removed; the break
          // stops the loop after it.
          int childrenCount = actionBarView.getChildCount();
          for (int i = 0; i < childrenCount; i++) {
            View child = actionBarView.getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE && child.findViewById(android.R.id.home) != null) {
              actionBarView.removeView(child);
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Must be stored before anything else, because the popup and the controller look items up in
    // this menu.
    mMenu = menu;

    MenuItem comigoOptionsMenu = mMenu.findItem(R.id.comigo_options_menu);
    if (comigoOptionsMenu != null) {
      comigoOptionsMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          // The popup is anchored to the view that shows the options item in the action bar.
          showComigoMenuPopup(findViewById(R.id.comigo_options_menu));
          return true;
        }
      });
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item is reported as handled; when the superclass did not handle it, the open popup is
    // closed as the item's response.
    boolean superRes = super.onOptionsItemSelected(item);
    if (!superRes && mOptionsMenuPopup != null) {
      mOptionsMenuPopup.dismiss();
    }
    return true;
  }

  private void showComigoMenuPopup(View anchor) {
    // The container view, close button listener and popup are created only on the first call.
    if (mOptionsMenuPopup == null) {

      final ViewGroup baseContentView = (ViewGroup) getLayoutInflater().inflate(R.layout.header_dropdown_content_container, (ViewGroup) getWindow().getDecorView(), false);

      ImageButton closeBtn = (ImageButton) baseContentView.findViewById(R.id.comigo_header_dropdown_closeBtn);
      closeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mOptionsMenuPopup.dismiss();
        }
      });

      // Focusable, so the popup takes key and touch focus while it is open.
      mOptionsMenuPopup = new AnimatedPopupWindow(baseContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
      // Style 0 equals INNER_ANIM_CODE, which makes the popup run its own content and dim
      // animations.
      mOptionsMenuPopup.setAnimationStyle(0);
    }

    // Rebuilt before every show so that title, icon or item changes made since the last show
    // appear in the popup.
    invalidateMenuPopup();
    mOptionsMenuPopup.showAsDropDown(anchor);
  }

  private void invalidateMenuPopup() {
    if (mOptionsMenuPopup != null) {
      MenuItem comigoOptionsMenu = mMenu.findItem(R.id.comigo_options_menu);
      if (comigoOptionsMenu != null) {
        SubMenu subMenu = comigoOptionsMenu.getSubMenu();
        if (subMenu == null) {
          // The popup lists the submenu's items, so a plain options item without a submenu cannot
          // be shown.
          throw new IllegalStateException("MenuItem with id of 'R.id.comigo_options_menu' must have a submenu");
        }

        ViewGroup baseContentView = (ViewGroup) mOptionsMenuPopup.getContentView();
        ViewGroup menuItemsContainer = (ViewGroup) baseContentView.findViewById(R.id.comigo_header_dropdown_itemsContainer);
        ImageButton closeBtn = (ImageButton) baseContentView.findViewById(R.id.comigo_header_dropdown_closeBtn);

        // set content view alpha to that of header (this way both will look the same...)
        float actionBarViewAlpha = ((View) getWindow().getDecorView().findViewById(R.id.comigo_options_menu).getParent().getParent().getParent()).getAlpha();
        // The alpha is taken from the view three levels above the options item in the action bar.
        baseContentView.setAlpha(actionBarViewAlpha);

        boolean screenIsPortrait;
        {
          Point screenSize = new Point();
          getWindowManager().getDefaultDisplay().getSize(screenSize);
          // Any orientation other than landscape, including undefined, is treated as portrait.
          screenIsPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

          mOptionsMenuPopup.setWidth(screenIsPortrait ? screenSize.x : screenSize.y);

          // GOTCHA: if you don't set a background drawable to the popupwindow, it won't close when clicking outside its bounds...
          ColorDrawable bg = new ColorDrawable(screenIsPortrait ? Color.BLACK : Color.TRANSPARENT);
          // The background starts fully transparent and is faded in by the dim animation; a
          // TRANSPARENT colour keeps the landscape background invisible at any alpha.
          bg.setAlpha(0);
          mOptionsMenuPopup.setBackgroundDrawable(bg);
        }

        // The action views from the previous build are still attached here and a view with a
        // parent cannot be added again, so they are detached first.
        menuItemsContainer.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        int itemCount = subMenu.size();
        boolean isRtl = ComigoUtils.isRightToLeft();
        for (int i = 0; i < itemCount; i++) {

          final MenuItem item = subMenu.getItem(i);
          // Hidden in the regular menu because the item is shown only through its view in the
          // popup.
          item.setVisible(false);

          View v = item.getActionView();
          // Only missing views and InnerMenuTextView instances get title and icon set here; any
          // other action view is added as it is.
          if (v == null || v instanceof InnerMenuTextView) {
            TextView tv;
            if (v == null) {
              v = (TextView) inflater.inflate(R.layout.header_dropdown_item_default, menuItemsContainer, false);
              tv = (TextView) v;
              // The inflated view is stored as the item's action view so the next rebuild reuses
              // it instead of inflating again.
              item.setActionView(v);
            }
            else {
              tv = (TextView) v;
            }

            tv.setText(item.getTitle());

            // set icons
            Drawable icon = item.getIcon();
            if (icon != null) {
              icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
              // In right-to-left layouts the icon goes to the right side of the text, otherwise to
              // the left.
              Drawable startIcon = isRtl ? null : icon;
              Drawable endIcon = isRtl ? icon : null;
              tv.setCompoundDrawables(startIcon, null, endIcon, null);
            }
          }

          ViewUtils.setViewEnabled(v, true);

          v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // A tap is routed through onOptionsItemSelected, which also closes the popup when
              // nothing else handles the item.
              onOptionsItemSelected(item);
            }
          });

          menuItemsContainer.addView(v);
        }

        // calculate max height
        FrameLayout.LayoutParams closeBtnLp = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
        // Margins are zeroed first so the measurement below is not inflated by values set on a
        // previous rebuild.
        closeBtnLp.topMargin = 0;

        FrameLayout.LayoutParams bottomHighlighterLp = (FrameLayout.LayoutParams) baseContentView.findViewById(R.id.comigo_header_dropdown_bottomHighlighter).getLayoutParams();
        bottomHighlighterLp.bottomMargin = 0;

        FrameLayout.LayoutParams menuItemsContainerParenLp = (FrameLayout.LayoutParams) ((View) menuItemsContainer.getParent()).getLayoutParams();
        menuItemsContainerParenLp.bottomMargin = 0;

        // Measured at the popup's exact width with unlimited height to get the natural content
        // height.
        baseContentView.measure(View.MeasureSpec.makeMeasureSpec(mOptionsMenuPopup.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int closeBtnHalfHeight = closeBtn.getMeasuredHeight() / 2;
        // With content height 400 and a 60-high close button, the button's top margin becomes 370
        // so it straddles the bottom edge, and both bottom margins become 30.
        closeBtnLp.topMargin = baseContentView.getMeasuredHeight() - closeBtnHalfHeight;
        bottomHighlighterLp.bottomMargin = closeBtnHalfHeight;
        menuItemsContainerParenLp.bottomMargin = closeBtnHalfHeight;
        baseContentView.requestLayout();
      }
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // The hardware menu key is swallowed, so the popup opens only through the action bar item.
    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setTitle(CharSequence title) {
    super.setTitle(title);
    // Rebuilds the header so the new title appears; a logo, when present, still takes precedence
    // over the title.
    invalidateActionBar();
  }

  public ComigoMenuController getComigoMenuController() {
    // Without a menu there is nothing to edit, so null is returned and callers must handle it.
    if (mMenu == null) {
      Log.w(TAG, "getComigoMenuController() cannot be called before ActionBarActivity.onCreateOptionsMenu() has been called!");
      return null;
    }

    if (mComigoMenuController == null) {
      mComigoMenuController = new ComigoMenuController() {

        @Override
        public void setMenuItemTitle(int menuItemId, int titleResId) {
          innerSetTitle(menuItemId, getString(titleResId));
        }

        @Override
        public void setMenuItemTitle(int menuItemId, CharSequence title) {
          innerSetTitle(menuItemId, title);
        }

        private void innerSetTitle(int menuItemId, CharSequence title) {
          MenuItem menuItem = mMenu.findItem(menuItemId);
          if (menuItem != null) {
            menuItem.setTitle(title);
            // Each change rebuilds the popup, which writes the new title or icon into the item's
            // view.
            invalidateMenuPopup();
          }
        }

        @Override
        public void setMenuItemIcon(int menuItemId, Drawable icon) {
          innerSetIcon(menuItemId, icon);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void setMenuItemIcon(int menuItemId, int iconResId) {
          innerSetIcon(menuItemId, getResources().getDrawable(iconResId));
        }

        private void innerSetIcon(int menuItemId, Drawable icon) {
          MenuItem menuItem = mMenu.findItem(menuItemId);
          if (menuItem != null) {
            menuItem.setIcon(icon);
            invalidateMenuPopup();
          }
        }

        @Override
        public void removeMenuItem(int menuItemId) {
          // The id is removed from both the top-level menu and the options item's submenu.
          mMenu.removeItem(menuItemId);
          MenuItem comigoOptionsMenu = mMenu.findItem(R.id.comigo_options_menu);
          if (comigoOptionsMenu != null) {
            SubMenu subMenu = comigoOptionsMenu.getSubMenu();
            subMenu.removeItem(menuItemId);
            invalidateMenuPopup();
          }
        }

        @Override
        public void addMenuItem(int groupId, int itemId, int order, CharSequence title) {
          // The item is added to the top-level menu, not to the options item's submenu.
          mMenu.add(groupId, itemId, order, title);
          invalidateMenuPopup();
        }
      };
    }

    return mComigoMenuController;
  }

  /**
   * Action view type that invalidateMenuPopup fills with the item's title and icon, unlike other
   * custom action views.
   */
  public static final class InnerMenuTextView extends TextView {

    public InnerMenuTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public InnerMenuTextView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }
  }

  /**
   * Frame layout that ignores touches while its animation runs and reports a height in which the
   * close button counts for half.
   */
  public static final class PopupWindowContentView extends FrameLayout {

    public PopupWindowContentView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      // Don't dispatch touch events on the view while animation is active
      Animation currAnim = getAnimation();
      // Touches are consumed while the show or hide animation is active, so items cannot be tapped
      // mid-animation.
      if (currAnim != null && currAnim.hasStarted() && !currAnim.hasEnded()) {
        return true;
      }
      return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int childCount = getChildCount();
      int reqHeight = 0;
      for (int i = 0; i < childCount; i++) {
        View child = getChildAt(i);
        if (child.getVisibility() != GONE) {
          int childHeight = child.getMeasuredHeight();
          if (child.getId() == R.id.comigo_header_dropdown_closeBtn) {
            childHeight /= 2;
          }
          reqHeight += childHeight;
        }
      }
      // Children 300 and 60 pixels high, the 60 being the close button, give an exact height of
      // 330; GONE children are skipped.
      setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(reqHeight, MeasureSpec.EXACTLY));
    }
  }

  // subclass of a PopupWindow which adds some animation when showing and dismissing
  private final class AnimatedPopupWindow extends PopupWindow {

    /**
     * Animation style value meaning the popup runs its own animations instead of a window
     * animation.
     */
    private static final int INNER_ANIM_CODE = 0;

    /**
     * Held weakly so an open popup does not keep the anchor view alive; it is cleared of selection
     * on dismiss.
     */
    private WeakReference<View> mAnchorView;
    private Animation mContentViewAnimation;
    /**
     * Set once a hide animation begins, so a second dismiss during it does not report the panel
     * closed twice.
     */
    private boolean mHiding;
    private ValueAnimator mDimBackgroundAnimation;

    public AnimatedPopupWindow(View contentView, int width, int height, boolean focusable) {
      super(contentView, width, height, focusable);
    }

    /**
     * Animations are skipped once the activity is finishing.
     */
    private boolean shouldPlayInnerAnim() {
      return getAnimationStyle() == INNER_ANIM_CODE && !isFinishing();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
      // The one-argument showAsDropDown used earlier reaches this override through PopupWindow's
      // own delegation; the anchor stays selected while the popup is open.
      anchor.setSelected(true);
      super.showAsDropDown(anchor, xoff, yoff);

      // The parent is the container PopupWindow wraps the content in; its listener dismisses on a
      // touch down that no child view consumes.
      View popupView = (View) getContentView().getParent();
      {
        // dismiss the popup on any touch down on the popup view's parent view
        popupView.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            boolean consume = false;
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                consume = true;
                dismiss();
                break;
            }
            return consume;
          }
        });
      }

      // A new show resets the hiding flag so the next dismiss reports the panel closed again.
      mAnchorView = new WeakReference<View>(anchor);
      mHiding = false;

      if (shouldPlayInnerAnim()) {
        startAnimation(anchor, true);
      }

      Window window = getWindow();
      // The window callback, normally this activity, is told the options panel opened, matching
      // the onPanelClosed call in dismiss.
      window.getCallback().onMenuOpened(Window.FEATURE_OPTIONS_PANEL, mMenu);
    }

    @Override
    public void dismiss() {
      // Animates the hide when the inner style is active and the activity is not finishing.
      dismiss(shouldPlayInnerAnim());
    }

    public void dismiss(boolean animate) {
      if (isShowing()) {
        if (!mHiding) {
          Window window = getWindow();
          window.getCallback().onPanelClosed(Window.FEATURE_OPTIONS_PANEL, mMenu);
        }

        View anchor = mAnchorView != null ? mAnchorView.get() : null;
        // A hide animation is started only if no animation is running; the popup stays open until
        // that animation ends.
        if (animate && !hasRunningAnimation()) {
          mHiding = true;
          startAnimation(anchor, false);
        }
        else {
          // An animation already running, such as the show or a hide in progress, is cancelled and
          // the popup closes immediately.
          if (hasRunningAnimation()) {
            mContentViewAnimation.cancel();
          }
          super.dismiss();
          if (anchor != null) {
            anchor.setSelected(false);
          }
        }
      }
    }

    private void startAnimation(final View anchor, final boolean down) {
      // While an animation runs, a new request does nothing, so dismiss closes the popup at once
      // instead of asking for a hide then.
      if (!hasRunningAnimation()) { // avoid 2 animations at once
        ViewGroup content = (ViewGroup) getContentView();
        // Loaded from the application context with a different resource for show and hide.
        mContentViewAnimation = AnimationUtils.loadAnimation(getApplicationContext(), down ? R.anim.popup_show : R.anim.popup_hide);
        mContentViewAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // After the hide animation the base dismiss is called directly, skipping this class's
            // dismiss so the panel is not reported closed again.
            if (!down) {
              AnimatedPopupWindow.super.dismiss();
              if (anchor != null) {
                anchor.setSelected(false);
              }
            }
            // Clearing the field makes hasRunningAnimation false, so later shows and dismisses can
            // animate again.
            mContentViewAnimation = null;
          }
        });

        // A dim animation still fading from an earlier request is stopped so two animators do not
        // write the background alpha.
        if (mDimBackgroundAnimation != null) {
          mDimBackgroundAnimation.cancel();
        }
        final int maxAlpha = 190;
        // The evaluator writes each value to the background alpha, fading between 0 and 190 out of
        // 255 in the direction of the request.
        mDimBackgroundAnimation = ValueAnimator.ofObject(new IntEvaluator() {
          @Override
          public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            int evaluate = super.evaluate(fraction, startValue, endValue);
            getBackground().setAlpha(evaluate);
            return evaluate;
          }
        }, down ? 0 : maxAlpha, down ? maxAlpha : 0);
        // Matching durations keep the dim fade and the content animation in step.
        mDimBackgroundAnimation.setDuration(mContentViewAnimation.getDuration());
        mDimBackgroundAnimation.setInterpolator(new LinearInterpolator());

        content.startAnimation(mContentViewAnimation);
        mDimBackgroundAnimation.start();
      }
    }

    /**
     * True only between the content animation's start and end, and false once onAnimationEnd has
     * cleared the field.
     */
    private boolean hasRunningAnimation() {
      return mContentViewAnimation != null && mContentViewAnimation.hasStarted() && !mContentViewAnimation.hasEnded();
    }
  }
}
