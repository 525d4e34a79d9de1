/*
 * Static helpers for Android views, with no shared mutable state (only the log tag). They cover
 * DPAD key listeners that make list and grid selection wrap around, enabling and disabling views,
 * and alpha applied down a view tree. Other helpers show or hide text, size compound drawables,
 * append characters to an EditText, set window alpha, request focus, run one-shot layout callbacks
 * and swap backgrounds without losing padding. Several public methods are thin entry points over
 * shared workers: initStylishGridView calls makeGridCyclic, setTextOrGone and setTextOrInvisible
 * call setTextOrHide, and setViewGroupEnabled calls setViewEnabled. setViewAlpha and
 * setViewGroupAlpha recurse into each other.
 */
package com.evravan.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolix.util.DrawableUtils;

public class ViewUtils {
    /**
     * Used only by the warning logged in runOnNextGlobalLayout.
     */
    private static final String TAG = ViewUtils.class.getSimpleName();

    public static void initStylishGridView(final GridView gv,
            final int numOfColumns, final boolean isUpDownCyclic) {

        // The column count is applied before makeGridCyclic validates it, so a zero count is set
        // on the grid before the exception is thrown.
        gv.setNumColumns(numOfColumns);
        makeGridCyclic(gv, numOfColumns, isUpDownCyclic);
    }

    /**
     * Makes DPAD up/down selection wrap around between the first and last items.
     */
    public static void makeListCyclic(final ListView lv) {
        // A view holds a single key listener, so this replaces any earlier one. Returning true
        // consumes the key so the list does not also move; returning false leaves the default
        // navigation in place.
        lv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(@SuppressWarnings("unused") final View v, final int keyCode, final KeyEvent keyEvent) {
                // Only key-down events act; key-up always falls through to the default handling.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int position = lv.getSelectedItemPosition();
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // With 5 items, pressing down on position 4 selects position 0.
                        if (position + 1 == lv.getCount()) {
                            lv.setSelection(0);
                            return true;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Pressing up on position 0 selects the last item, count - 1.
                        if (position - 1 == -1) {
                            lv.setSelection(lv.getCount() - 1);
                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    public static void makeGridCyclic(final GridView gv,
            final int numOfColumns, final boolean upDownCyclic) {

        // Only zero is rejected here; the grid math below divides by this value.
        if (numOfColumns == 0) {
            throw new IllegalArgumentException("numOfColumns must be > 0!");
        }

        gv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(@SuppressWarnings("unused") final View v,
                    final int keyCode, final KeyEvent keyEvent) {

                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                            keyCode == KeyEvent.KEYCODE_DPAD_UP   ||
                            keyCode == KeyEvent.KEYCODE_DPAD_RIGHT||
                            keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {

                        int position = gv.getSelectedItemPosition();

                        int count = gv.getCount();
                        // Row count is the ceiling of count / columns. For 7 items in 3 columns,
                        // 7/3 = 2.33 is bumped to 3.33 and truncated to 3; for 6 items, 2.0 stays
                        // 2.
                        float numOfRowsF = (float) count / numOfColumns; // mind the int division
                        if (numOfRowsF - (int)numOfRowsF != 0) {
                            numOfRowsF++;
                        }
                        int numOfRows = (int) numOfRowsF;

                        // Position 7 with 3 columns gives row 2, column 1.
                        int currRow = position / numOfColumns;
                        int currCol = position - (numOfColumns * currRow);

                        if (upDownCyclic) {
                            // Down in the last row jumps to the same column in the first row. A
                            // single-row grid is left to the default handling.
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                                    currRow == numOfRows-1 &&
                                    numOfRows > 1) {
                                gv.setSelection(currCol);
                                return true;
                            }
                            else if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                                    currRow == 0 &&
                                    numOfRows > 1) {

                                // Up in the first row targets the same column in the last row,
                                // clamped to the last item when that row is short. For 7 items, 3
                                // columns and column 2, the target 2*3+2 = 8 becomes 6.
                                int selection = (numOfRows - 1) * numOfColumns + currCol;
                                if (count - 1 < selection) {
                                    selection = count - 1;
                                }
                                gv.setSelection(selection);
                                return true;
                            }
                        }

                        // Right is handled whether or not upDownCyclic is set. From the last
                        // column or the last item, it moves to the next item if one exists,
                        // otherwise to item 0. With 7 items and 3 columns, position 2 goes to 3,
                        // and position 6 goes to 0.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                                (currCol == numOfColumns-1 || position == count-1)) {
                            // move to next row, unless it does not exist:
                            if (currRow + 1 < numOfRows &&
                                    count - 1 >= position + 1) {
                                gv.setSelection(position + 1);
                            } else {
                                gv.setSelection(0);
                            }

                            return true;
                        }
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                                currCol == 0) {
                            // Left from column 0 goes to the end of the previous row, or from the
                            // first row wraps to the last item.
                            if (currRow - 1 >= 0) {
                                gv.setSelection(position - 1);
                            } else {
                                gv.setSelection(count - 1);
                            }

                            return true;
                        }
                    }
                }

                // Any key or position not handled above keeps the grid's own navigation.
                return false;
            }
        });
    }

    public static void setOutsideTouchable(final Context context, final View viewGroup) {
        // The view's parent must be a FrameLayout whose layout params are
        // WindowManager.LayoutParams, as with a window added directly through WindowManager;
        // otherwise these casts throw. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach
        // windows behind it, and updateViewLayout applies the changed flags.
        FrameLayout popupContainer = (FrameLayout) viewGroup.getParent();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupContainer.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.updateViewLayout(popupContainer, p);
    }

    /**
     * Only clickability and focusability change; setEnabled is not called, so the drawn state
     * stays the same. A null view is ignored.
     */
    public static void setViewEnabled(final View v, final boolean enabled) {
        if (v != null) {
            v.setClickable(enabled);
            v.setFocusable(enabled);
        }
    }

    /**
     * Enables/disables the given <code>ViewGroup</code> and its direct children.
     */
    public static void setViewGroupEnabled(final ViewGroup viewGroup, final boolean enabled) {
        if (viewGroup != null) {

            setViewEnabled(viewGroup, enabled);

            // Only direct children are changed; deeper descendants keep their state.
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                setViewEnabled(child, enabled);
            }
        }
    }

    public static boolean isEmptyEditText(final EditText et) {
        boolean result = false;
        if (et != null) {
            String txt = et.getText().toString();
            // Whitespace-only text counts as empty, so " \n\t" returns true. A null EditText
            // returns false.
            if ((TextUtils.isEmpty(txt)) ||
                    (txt.replaceAll("\\s", "").replaceAll("\\n", "").replaceAll("\\t", "").length() == 0)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Divides by the display's scaledDensity, so 30 px at a scaled density of 1.5 gives 20 sp.
     */
    public static float pixelsToSp(final Context context, final float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    /**
     * A ViewGroup is checked first, and a TextView second. Any other view gets only its background
     * alpha. Drawable alpha runs from 0 to 255.
     */
    public static void setViewAlpha(final View v, final int alpha) {
        if (v instanceof ViewGroup) {
            setViewGroupAlpha((ViewGroup) v, alpha);
        } else if (v instanceof TextView) {
            setTextViewAlpha((TextView) v, alpha);
        } else if (v instanceof View) {
            Drawable drawable = v.getBackground();
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
    }

    /**
     * Sets alpha value to the text color, compound drawables, background
     * and paint of the given TextView.
     */
    private static void setTextViewAlpha(final TextView tv, final int alpha) {
        if (tv != null) {
            // withAlpha replaces the alpha of every color in the state list, so pressed and
            // disabled colors fade too.
            tv.setTextColor(tv.getTextColors().withAlpha(alpha));

            Drawable[] compound = tv.getCompoundDrawables();
            if (compound != null) {
                for (int i = 0; i < compound.length; i++) {
                    Drawable drawable = compound[i];
                    if (drawable != null) {
                        drawable.setAlpha(alpha);
                    }
                }
            }

            Drawable drawable = tv.getBackground();
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }

            // The paint alpha also affects text drawn with this paint.
            tv.getPaint().setAlpha(alpha);
        }
    }

    /**
     * Sets alpha value to the background and all children of the given {@link ViewGroup}
     */
    private static void setViewGroupAlpha(final ViewGroup viewGroup, final int alpha) {
        if (viewGroup != null) {

            Drawable drawable = viewGroup.getBackground();
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }

            int cnt = viewGroup.getChildCount();
            for (int i = 0; i < cnt; i++) {
                View child = viewGroup.getChildAt(i);
                // Recurses through setViewAlpha, so nested groups and text views at any depth are
                // faded.
                setViewAlpha(child, alpha);
            }
        }
    }

    /** {@link View#GONE} is assumed */
    public static void setTextOrGone(final TextView tv, final String txt) {
        setTextOrHide(tv, txt, View.GONE);
    }

    /** {@link View#INVISIBLE} is assumed */
    public static void setTextOrInvisible(final TextView tv, final String txt) {
        setTextOrHide(tv, txt, View.INVISIBLE);
    }

    /**
     * @param hideMode View.GONE or View.INVISIBLE
     */
    public static void setTextOrHide(final TextView tv, final String txt, final int hideMode) {
        if (tv != null) {
            // Null or empty text only hides the view. The old text is kept and is replaced only
            // when non-empty text arrives.
            if (TextUtils.isEmpty(txt)) {
                tv.setVisibility(hideMode);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(txt);
            }
        }
    }

    public static void setCompoundDrawablesSize(final TextView tv, final int width, final int height) {
        final Drawable[] drawables = tv.getCompoundDrawables();

        // Every drawable gets bounds anchored at 0,0, ignoring its intrinsic size.
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                drawable.setBounds(0, 0, width, height);
            }
        }

        // setCompoundDrawables keeps the bounds set above, in left, top, right, bottom order.
        tv.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public static void setImageViewSaturation(final ImageView iv, final float sat) {
        if (iv != null) {
            final Drawable drawable = iv.getDrawable();
            // The saturation is handed to DrawableUtils, and the same drawable is then set back on
            // the ImageView.
            DrawableUtils.setDrawableSaturation(iv.getResources(), drawable, sat);
            iv.setImageDrawable(drawable);
        }
    }

    /**
     * Injects a character to end of given EditText (to simulate a user pressed
     * on a character key), and places cursor after the last character.<br>
     * <br>
     * A lowercase letter is uppercased if the current text is empty; an uppercase
     * letter is lowercased if the current text's last character is not a space.
     */
    public static void injectSearchCharacter(final char charToAdd,
            final EditText searchView) {

        // find out if current text is empty and what its last character is,
        // then decide whether to lower/upper-case the desired character
        Editable currentText = searchView.getText();
        boolean isTextNull = TextUtils.isEmpty(currentText);

        char charToInject = charToAdd;
        // Examples: empty text with 'a' injects 'A'; "Ab" with 'C' injects 'c'; "Ab " with 'C'
        // keeps 'C'.
        if (isTextNull && Character.isLowerCase(charToAdd)) {
            charToInject = Character.toUpperCase(charToAdd);
        } else if (!isTextNull                      &&
                Character.isUpperCase(charToAdd)  &&
                currentText.toString()
                        .charAt(currentText.length()-1) !=' ') {
            charToInject = Character.toLowerCase(charToAdd);
        }

        searchView.requestFocus();
        // append changes the Editable in place before it is set back. Moving the selection to the
        // end makes the next injection follow it.
        searchView.setText(currentText.append(charToInject));
        searchView.setSelection(searchView.length());
    }

    /**
     * @return true if window was transformed successfully, false otherwise.
     */
    public static boolean setWindowAlpha(final Window window, final float alpha) {
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            // Alpha is compared exactly; an unchanged value returns false without touching the
            // window.
            if (lp != null && lp.alpha != alpha) {
                lp.alpha = alpha;
                window.setAttributes(lp);
                return true;
            }
        }

        return false;
    }

    /**
     * @return true if view got focus, false otherwise.
     */
    public static boolean focusView(final View v) {
        boolean isFocused = false;
        if (v != null) {
            isFocused = v.requestFocus();
            // When the plain request fails and the device check passes, it retries with
            // requestFocusFromTouch.
            if (!isFocused && ComigoUtils.isComigoBox()) {
                isFocused = v.requestFocusFromTouch();
            }
        }

        return isFocused;
    }

    /**
     * Allows to run a Runnable after view was layout.<br>
     * Useful for operations that require knowledge on view's sizes.
     */
    public static void runOnNextGlobalLayout(final View v, final Runnable runnable) {
        if (v != null && runnable != null) {
            final ViewTreeObserver treeObserver = v.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after one run, so the runnable runs once. The
                    // observer is fetched from the view again because the one captured earlier may
                    // no longer be alive.
                    runnable.run();
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        } else {
            // Nothing is scheduled when either argument is null; only this warning is logged.
            Log.w(TAG, "runOnNextGlobalLayout(); illegal parameters!"
                    + " v=" + v
                    + ", runnable=" + runnable);
        }
    }

    /**
     * Unlike {@link View#setBackgroundDrawable}
     * - this method preserves view's padding.
     */
    public static void setViewBackgroundDrawable(final View v,
            final Drawable background) {
        // Padding is read first because setting a background can apply the drawable's own padding.
        // Restoring it afterwards keeps the view's layout.
        int paddingLeft = v.getPaddingLeft();
        int paddingTop  = v.getPaddingTop();
        int paddingRight = v.getPaddingRight();
        int paddingBottom = v.getPaddingBottom();

        v.setBackgroundDrawable(background);

        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
