package com.selnolix.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnolix.sdk.R;

/**
 * Layout wrapping a {@link TextView} with up and down buttons that scroll it as needed.
 */
public class ScrollableTextView extends RelativeLayout {

	/** The text view to use for display of text. */
	private TextView mTextView;
	/** The button for scrolling up. */
	private ImageButton mUpBtn;
	/** The button for scrolling down. */
	private ImageButton mDownBtn;
	/** The measure in pixels of the padding from the text. */
	private int mFromTextButtonsPadding;

	/**
	 * Basic Constructor, minimal functionality.
	 * 
	 * @param theContext
	 *            The context for this view.
	 */
	public ScrollableTextView(Context theContext) {
		super(theContext);
		this.init();
	}

	/**
	 * Full Constructor.
	 * 
	 * @param theContext
	 *            The context for this view.
	 * @param theAttributeSet
	 *            The XML attribute set.
	 */
	public ScrollableTextView(Context theContext, AttributeSet theAttributeSet) {
		super(theContext, theAttributeSet);
		this.init();

	}

	/**
	 * Full Constructor.
	 * 
	 * @param theContext
	 *            The context for this view.
	 * @param theAttributeSet
	 *            The XML attribute set.
	 * @param theDefaultStyle
	 *            The default style for this view.
	 */
	public ScrollableTextView(Context theContext, AttributeSet theAttributeSet, int theDefaultStyle) {
		super(theContext, theAttributeSet, theDefaultStyle);
		this.init();
	}

	/* (non-Javadoc)
	 * @see android.widget.RelativeLayout#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean theGainFocus, int theDirection, Rect thePreviouslyFocusedRect) {
		super.onFocusChanged(theGainFocus, theDirection, thePreviouslyFocusedRect);
		// pass the focus on to one of the scrolling buttons
		if (theGainFocus) {
			// Down is tried first. Up gets focus only if down refuses it, as it does when hidden.
			if (!this.mDownBtn.requestFocus()) {
				this.mUpBtn.requestFocus();
			}
		}
	}

	/**
	 * Initializes the {@link ScrollableTextView}
	 */
	private void init() {
		final Context theContext = this.getContext();
		// One movement method serves both the text view and the buttons, so every scroll path goes
		// through its overrides and refreshes the buttons.
		final AwaredScrollingMovementMethod theMethod = new AwaredScrollingMovementMethod();

		// set the layout of this view
		inflate(theContext, R.layout.scrollable_textview, this);

		// get and set the text view
		this.mTextView = (TextView) this.findViewById(R.id.scrollable_textview_text);
		// setMovementMethod keeps the text as a Spannable, which the casts in the click listeners
		// rely on.
		this.mTextView.setMovementMethod(theMethod);

		// get and set the up button
		this.mUpBtn = (ImageButton) this.findViewById(R.id.scrollable_textview_btnUp);
		this.mUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View theView) {
				// Calls the movement method directly with a synthetic DPAD key, bypassing the text
				// view's own key handling.
				theMethod.onKeyDown(ScrollableTextView.this.mTextView, (Spannable) ScrollableTextView.this.mTextView
						.getText(), KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			}
		});

		// get and set the down button
		this.mDownBtn = (ImageButton) this.findViewById(R.id.scrollable_textview_btnDown);
		this.mDownBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View theView) {
				theMethod.onKeyDown(ScrollableTextView.this.mTextView, (Spannable) ScrollableTextView.this.mTextView
						.getText(), KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_DOWN));
			}
		});

	}

	/**
	 * Updates the state of the up and down buttons according-to the amount of
	 * text contained within this {@link ScrollableTextView};
	 * 
	 */
	private void invalidateScrollingButtons() {
		// The layout is null before the first layout pass. The count is then 0 and the buttons are
		// left as they are.
		final Layout theLayout = this.mTextView.getLayout();
		// compute the amount of lines
		final int theLineCount = (theLayout != null) ? theLayout.getLineCount() : 0;
		if (theLineCount > 0) {
			// compute top and bottom of the text;
			final int theTop = theLayout.getLineTop(0);
			// getLineTop(lineCount) is the bottom of the last line.
			final int theBottom = theLayout.getLineTop(theLineCount);
			final int theLineHeight = this.mTextView.getLineHeight();
			final Rect theTextViewRect = new Rect();
			// get the actual displayed size of the text view
			this.mTextView.getDrawingRect(theTextViewRect);
			// compute the float number of lines that are displayed
			final float theVisibleHeight = (float) theTextViewRect.height() / (float) theLineHeight;
			// compute the top/bottom scrolling position
			final int theScrollY = this.mTextView.getScrollY();

			// hide/display the up button according-to the top line
			this.mUpBtn.setVisibility((theScrollY > theTop) ? View.VISIBLE : View.INVISIBLE);
			// hide/display down button down according-to the bottom line
			this.mDownBtn.setVisibility((theScrollY + (theLineHeight * theVisibleHeight))
					- this.mTextView.getPaddingBottom() - this.mTextView.getPaddingTop() < theBottom ? View.VISIBLE
					: View.INVISIBLE);

			// Focus is handled only outside touch mode, where it moves to the one visible button.
			// With neither visible, both become GONE and give up their space. In touch mode hidden
			// buttons stay INVISIBLE and keep it.
			if (!this.isInTouchMode()) {
				final boolean theUpVisibleFlag = (this.mUpBtn.getVisibility() == View.VISIBLE);
				final boolean theDownVisibleFlag = (this.mDownBtn.getVisibility() == View.VISIBLE);
				if (theUpVisibleFlag && !theDownVisibleFlag) {
					this.mUpBtn.requestFocus();
				} else if (!theUpVisibleFlag && theDownVisibleFlag) {
					this.mDownBtn.requestFocus();
				} else if (!theUpVisibleFlag && !theDownVisibleFlag) {
					this.mDownBtn.setVisibility(View.GONE);
					this.mUpBtn.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sets the text and places the buttons according-to its direction.
	 * 
	 * @param theText
	 *            The text to display.
	 */
	public void setText(CharSequence theText) {
		// set the text to the text view
		this.mTextView.setText(theText);

		// fix the layout (directions and position) according-to the text
		// direction
		if (!TextUtils.isEmpty(theText)) {
			// Direction comes from the text itself. Empty text keeps the previous arrangement.
			final boolean theIsRtl = com.selnolix.util.TextUtils.isRtlString(theText.toString());
			final RelativeLayout.LayoutParams theTextParams = (RelativeLayout.LayoutParams) this.mTextView
					.getLayoutParams();
			// fix up the text view
			theTextParams.addRule(RelativeLayout.LEFT_OF, theIsRtl ? R.id.scrollable_textview_btnDown : 0);
			theTextParams.addRule(RelativeLayout.RIGHT_OF, theIsRtl ? 0 : R.id.scrollable_textview_btnDown);
			theTextParams.addRule(RelativeLayout.LEFT_OF, theIsRtl ? R.id.scrollable_textview_btnUp : 0);
			theTextParams.addRule(RelativeLayout.RIGHT_OF, theIsRtl ? 0 : R.id.scrollable_textview_btnUp);
			// fix up the up button
			final RelativeLayout.LayoutParams theUpButtonParams = (RelativeLayout.LayoutParams) this.mUpBtn
					.getLayoutParams();
			// Padding goes on the side facing the text. It is read here, so
			// setButtonsPaddingFromText affects only later setText calls.
			theUpButtonParams.leftMargin = theIsRtl ? this.mFromTextButtonsPadding : 0;
			theUpButtonParams.rightMargin = theIsRtl ? 0 : this.mFromTextButtonsPadding;
			// -1 is RelativeLayout.TRUE and 0 clears the rule. Buttons are pinned to the left edge
			// for left-to-right text and to the right edge for right-to-left text.
			theUpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, theIsRtl ? 0 : -1);
			theUpButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, theIsRtl ? -1 : 0);
			// fix up the down button
			final RelativeLayout.LayoutParams theDownButtonParams = (RelativeLayout.LayoutParams) this.mDownBtn
					.getLayoutParams();
			theDownButtonParams.leftMargin = theIsRtl ? this.mFromTextButtonsPadding : 0;
			theDownButtonParams.rightMargin = theIsRtl ? 0 : this.mFromTextButtonsPadding;
			theDownButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, theIsRtl ? 0 : -1);
			theDownButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, theIsRtl ? -1 : 0);
		}

		// update the buttons once the text has been laid out
		this.mTextView.post(new Runnable() {
			@Override
			public void run() {
				ScrollableTextView.this.invalidateScrollingButtons();
			}
		});

	}

	/**
	 * See {@link TextView#setTypeface(Typeface)}}.
	 * 
	 * @param theTypeface
	 *            The Typeface.
	 */
	public void setTypeface(Typeface theTypeface) {
		this.mTextView.setTypeface(theTypeface);
	}

	/**
	 * See {@link TextView#setTypeface(Typeface, int)}}.
	 * 
	 * @param theTypeface
	 *            The Typeface.
	 * @param theStyle
	 *            The style.
	 */
	public void setTypeface(Typeface theTypeface, int theStyle) {
		this.mTextView.setTypeface(theTypeface, theStyle);
	}

	/**
	 * See {@link TextView#setTextSize(float)}}.
	 * 
	 * @param theSize
	 *            The size (in scaled pixels).
	 */
	public void setTextSize(float theSize) {
		this.mTextView.setTextSize(theSize);
	}

	/**
	 * See {@link TextView#setTextSize(int, float)}}.
	 * 
	 * @param theUnit
	 *            The unit.
	 * @param theSize
	 *            The size.
	 */
	public void setTextSize(int theUnit, float theSize) {
		this.mTextView.setTextSize(theUnit, theSize);
	}

	/**
	 * See {@link TextView#setTextColor(int)}}.
	 * 
	 * @param theColor
	 *            The color.
	 */
	public void setTextColor(int theColor) {
		this.mTextView.setTextColor(theColor);
	}

	/**
	 * See {@link TextView#setTextColor(ColorStateList)}}.
	 * 
	 * @param theColors
	 *            The set of colors for this view.
	 */
	public void setTextColor(ColorStateList theColors) {
		this.mTextView.setTextColor(theColors);
	}

	/**
	 * See {@link TextView#setTextAppearance(Context, int)}}.
	 * 
	 * @param theContext
	 *            The context to use to apply the appearance.
	 * @param theResourceId
	 *            The resource ID of the appearance.
	 */
	public void setTextAppearance(Context theContext, int theResourceId) {
		this.mTextView.setTextAppearance(theContext, theResourceId);
	}

	/**
	 * See {@link TextView#setShadowLayer(float, float, float, int)}}.
	 * 
	 * @param theRadius
	 *            The shadow radius.
	 * @param theDx
	 *            The shadow x-axis displacement.
	 * @param theDy
	 *            The shadow y-axis displacement.
	 * @param theColor
	 *            The shadow color.
	 */
	public void setShadowLayer(float theRadius, float theDx, float theDy, int theColor) {
		this.mTextView.setShadowLayer(theRadius, theDx, theDy, theColor);
	}

	/**
	 * @see TextView#setLines(int)
	 * @param theMaxLines
	 *            The number of lines.
	 */
	public void setLines(int theMaxLines) {
		this.mTextView.setLines(theMaxLines);
	}

	/**
	 * @see TextView#setMaxLines(int)
	 * @param theMaxLines
	 *            The maximum allowed number of lines.
	 */
	public void setMaxLines(int theMaxLines) {
		this.mTextView.setMaxLines(theMaxLines);
	}

	/**
	 * Sets the gravity for this view. Note that the up and down buttons will be
	 * unaffected.
	 * 
	 * @param theGravity
	 *            The gravity.
	 */
	public void setTextGravity(int theGravity) {
		this.mTextView.setGravity(theGravity);
	}

	/**
	 * Sets the image of the up button.
	 * 
	 * @param theDrawable
	 *            The inner image drawable.
	 */
	public void setUpButtonImage(Drawable theDrawable) {
		this.mUpBtn.setImageDrawable(theDrawable);
	}

	/**
	 * Sets the background of the up button.
	 * 
	 * @param theDrawable
	 *            The background drawable.
	 */
	public void setUpButtonBackground(Drawable theDrawable) {
		this.mUpBtn.setBackgroundDrawable(theDrawable);
	}

	/**
	 * Sets the image of the down button.
	 * 
	 * @param theDrawable
	 *            The inner image drawable.
	 */
	public void setDownButtonImage(Drawable theDrawable) {
		this.mDownBtn.setImageDrawable(theDrawable);
	}

	/**
	 * Sets the background of the down button.
	 * 
	 * @param theDrawable
	 *            The background drawable.
	 */
	public void setDownButtonBackground(Drawable theDrawable) {
		this.mDownBtn.setBackgroundDrawable(theDrawable);
	}

	/**
	 * Sets the image of the up button.
	 * 
	 * @param theResourceId
	 *            The inner image drawable's resource's identifier.
	 */
	public void setUpButtonImage(int theResourceId) {
		this.mUpBtn.setImageResource(theResourceId);
	}

	/**
	 * Sets the background of the up button.
	 * 
	 * @param theResourceId
	 *            The background drawable's resource's identifier.
	 */
	public void setUpButtonBackground(int theResourceId) {
		this.mUpBtn.setBackgroundResource(theResourceId);
	}

	/**
	 * Sets the image of the down button.
	 * 
	 * @param theResourceId
	 *            The inner image drawable's resource's identifier.
	 */
	public void setDownButtonImage(int theResourceId) {
		this.mDownBtn.setImageResource(theResourceId);
	}

	/**
	 * Sets the background of the down button.
	 * 
	 * @param theResourceId
	 *            The background drawable's resource's identifier.
	 */
	public void setDownButtonBackground(int theResourceId) {
		this.mDownBtn.setBackgroundResource(theResourceId);
	}

	/**
	 * Access the internal {@link TextView}.
	 * 
	 * @return The {@link TextView} which this view contains.
	 */
	public TextView getTextView() {
		return this.mTextView;
	}

	/**
	 * {@link TextView#setFadingEdgeLength(int)}.
	 * 
	 * @param theFadingEdgeLength
	 *            The length in pixels.
	 */
	public void setTextFadingEdgeLength(int theFadingEdgeLength) {
		this.mTextView.setFadingEdgeLength(theFadingEdgeLength);
	}

	/**
	 * Set the padding of the buttons from the text displayed.
	 * 
	 * @param thePaddingValue
	 *            The padding value in PIXELS to set from the text left or right
	 *            according-to the text direction.
	 */
	public void setButtonsPaddingFromText(int thePaddingValue) {
		// Takes effect on the next setText call with non-empty text.
		this.mFromTextButtonsPadding = thePaddingValue;
	}

	/**
	 * Internal class that customizes the {@link ScrollingMovementMethod} to
	 * trigger scrolling buttons update.
	 */
	private class AwaredScrollingMovementMethod extends ScrollingMovementMethod {

		@Override
		public boolean onKeyDown(TextView theWidget, Spannable theBuffer, int theKeyCode, KeyEvent theEvent) {
			// Buttons refresh after super so they see the new scroll position. The result of super
			// is returned unchanged.
			boolean theSuperResult = super.onKeyDown(theWidget, theBuffer, theKeyCode, theEvent);
			// trigger update
			ScrollableTextView.this.invalidateScrollingButtons();
			return theSuperResult;
		}

		@Override
		public boolean onTouchEvent(TextView theWidget, Spannable theBuffer, MotionEvent theEvent) {
			boolean theSuperResult = super.onTouchEvent(theWidget, theBuffer, theEvent);
			// trigger update
			ScrollableTextView.this.invalidateScrollingButtons();
			return theSuperResult;

		}

		@Override
		public boolean onTrackballEvent(TextView theWidget, Spannable theText, MotionEvent theEvent) {
			boolean theSuperResult = super.onTrackballEvent(theWidget, theText, theEvent);
			// trigger update
			ScrollableTextView.this.invalidateScrollingButtons();
			return theSuperResult;
		}

	}


	/**
	 * Wrapper class for {@link TextView} which sets the focusable, clickable,
	 * enabled flags to false and overrides the {@link TextView#onKeyDown(int, KeyEvent)}
	 * method to do nothing.
	 */
	public static class NoKeysTextView extends TextView {
		
		/**
		 * Basic Constructor, minimal functionality.
		 * @param theContext The context for this view.
		 */
		public NoKeysTextView(Context theContext) {
			super(theContext);
			this.textInit();
		}

		/**
		 * Full Constructor. 
		 * @param theContext The context for this view.
		 * @param theAttributeSet The XML attribute set.
		 */
		public NoKeysTextView(Context theContext, AttributeSet theAttributeSet) {
			super(theContext, theAttributeSet);
			this.textInit();
		}

		/**
		 * Full Constructor. 
		 * @param theContext The context for this view.
		 * @param theAttributeSet The XML attribute set.
		 * @param theDefaultStyle The default style for this view.
		 */
		public NoKeysTextView(Context theContext, AttributeSet theAttributeSet, int theDefaultStyle) {
			super(theContext, theAttributeSet, theDefaultStyle);
			this.textInit();
		}
		
		/**
		 * Initializes this {@link NoKeysTextView}
		 */
		private void textInit() {
			// The text never takes focus or key input. Scrolling goes through the buttons and the
			// shared movement method.
			this.setFocusable(false);
			this.setFocusableInTouchMode(false);
			this.setClickable(false);
			this.setEnabled(false);
			this.setVerticalFadingEdgeEnabled(true);
			// Posted so getHeight returns the laid-out height. The edge is 30% of the height in
			// pixels, truncated, then treated as dp. For example, 200 px gives 60, which at
			// density 2.0 becomes 120 px.
			this.post(new Runnable() {
				public void run() {
					WindowManager windowMan = (WindowManager)NoKeysTextView.this.getContext().getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					windowMan.getDefaultDisplay().getMetrics(metrics);
					int realViewSize = NoKeysTextView.this.getHeight();
					float emulatedSize = (int) (realViewSize * 0.30);
					int edgePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, emulatedSize, metrics);
					NoKeysTextView.this.setFadingEdgeLength(edgePadding);
				}
			});
		}
		
		/* (non-Javadoc)
		 * @see android.view.View#getSolidColor()
		 */
		@Override
		public int getSolidColor() {
			// no solid background color, so the fading edges are drawn with alpha
			return Color.TRANSPARENT;
		}

		/** purposely does nothing - implements empty behavior */
		@Override
		public boolean dispatchKeyEvent(KeyEvent theEvent) {
			// Reports every key as unhandled, so it passes on through the view hierarchy.
			return false;
		}

		/** purposely does nothing - implements empty behavior */
		@Override
		public boolean onKeyDown(int theKeyCode, KeyEvent theEvent) {
			return false;
		}

		/** purposely does nothing - implements empty behavior */
		@Override
		public boolean onKeyLongPress(int theKeyCode, KeyEvent theEvent) {
			return false;
		}

		/** purposely does nothing - implements empty behavior */
		@Override
		public boolean onKeyMultiple(int theKeyCode, int theRepeatCount, KeyEvent theEvent) {
			return false;
		}

		/** purposely does nothing - implements empty behavior */
		@Override
		public boolean onKeyUp(int theKeyCode, KeyEvent theEvent) {
			return false;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
		 */
		@Override
		protected void onFocusChanged(final boolean theFocused, final int theDirection, final Rect thePreviouslyFocusedRect) {
			// Requires the direct parent to be a ScrollableTextView, or the cast throws. super is
			// not called. When neither button accepts focus, focus is cleared from this view and
			// from the parent.
			final ScrollableTextView thisScrollableTextView = (ScrollableTextView) this.getParent();
			if (theFocused && 
				!thisScrollableTextView.mDownBtn.requestFocus() && 
				!thisScrollableTextView.mUpBtn.requestFocus()) {
				this.clearFocus();
				thisScrollableTextView.clearFocus();
			}
		}
	}
}
