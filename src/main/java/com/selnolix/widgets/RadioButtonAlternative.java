package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.selnolix.sdk.R;
import com.evravan.util.ComigoUtils;

/**
 * Radio button that draws its button drawable as a compound drawable on a configurable side.
 */
public class RadioButtonAlternative extends RadioButton {
	
	/** The button is always on the left side. */
	public static final int BUTTON_LEFT = 2;
	/** The button is on the right side, or on the left side in right-to-left mode. */
	public static final int BUTTON_DEFAULT = 0;
	/** The button is always on the right side. */
	public static final int BUTTON_RIGHT = 3;
	/** The button is on the left side, or on the right side in right-to-left mode. */
	public static final int BUTTON_REVERSE_DEFAULT = 1;
	
	/** The drawable to be used as the button drawable. */ 
	private Drawable mButtonDrawable;
	/** The horizontal dimension of the button drawable. */
	private int mButtonWidth;
	/** The vertical dimension of the button drawable. */
	private int mButtonHeight;
	/** The direction where to put the button drawable. */
	private int mButtonDirection;
	
	/**
	 * Constructor with standard set of parameters.
	 * @param theContext The context where the object is being inflated.
	 * @param theAttributeSet The attribute set yielded from the XML.
	 */
	public RadioButtonAlternative(final Context theContext, final AttributeSet theAttributeSet) {
		// If the superclass constructor installs a button drawable, it goes through the override
		// below while the sizes are still 0, so it gets its intrinsic size.
		super(theContext, theAttributeSet);
		final TypedArray thoseAttributes = this.getContext().obtainStyledAttributes(theAttributeSet, R.styleable.RadioButton);
	    this.mButtonWidth = thoseAttributes.getDimensionPixelSize(R.styleable.RadioButton_button_width, 0);
	    this.mButtonHeight = thoseAttributes.getDimensionPixelSize(R.styleable.RadioButton_button_height, 0);
	    thoseAttributes.recycle();
	    if (null != this.mButtonDrawable) {
	    	this.setButtonDimensions(this.mButtonWidth, this.mButtonHeight);
	    }
	    this.mButtonDirection = BUTTON_DEFAULT;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.RadioButton#setButtonDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void setButtonDrawable(final Drawable theButtonDrawable) {
		// The drawable is shown as a compound drawable on the chosen side.
		this.mButtonDrawable = theButtonDrawable;
	    
	    if (this.isButtonLeft()) {
	      this.setCompoundDrawablesWithIntrinsicBounds(this.mButtonDrawable, null, null, null);
	    } else {
	      this.setCompoundDrawablesWithIntrinsicBounds(null, null, this.mButtonDrawable, null);
	    } 
	    
	    this.setButtonDimensions (this.mButtonWidth, this.mButtonHeight);
	}
	  
	/**
	 * Should we position the button in the left side?.
	 * @return true if the button goes on the left side.
	 */
	private boolean isButtonLeft() {
	    // BUTTON_LEFT is always left and BUTTON_RIGHT never is. BUTTON_DEFAULT is left only in
	    // right-to-left mode, BUTTON_REVERSE_DEFAULT only in left-to-right mode.
	    final boolean isLeft = (ComigoUtils.isRightToLeft() && this.mButtonDirection == BUTTON_DEFAULT) || 
	    							(!ComigoUtils.isRightToLeft() && this.mButtonDirection == BUTTON_REVERSE_DEFAULT) || 
	    							this.mButtonDirection == BUTTON_LEFT;
	    return isLeft;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#drawableStateChanged()
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		if (null != this.mButtonDrawable) {
			this.mButtonDrawable.setState(this.getDrawableState());
			this.invalidate();
		}
	}
	
	/**
	 * Sets the side on which the button is drawn; unknown values are ignored.
	 * @param thePosition One of the BUTTON_* constants.
	 */
	public void setButtonDirection(int thePosition) {
		if ((thePosition == BUTTON_LEFT) 
			|| (thePosition == BUTTON_RIGHT)
			|| (thePosition == BUTTON_DEFAULT)
			|| (thePosition == BUTTON_REVERSE_DEFAULT)) {
			this.mButtonDirection = thePosition;
			if (null != this.mButtonDrawable) {
				// Moves the drawable to the new side. The stored sizes are kept as they are, so a
				// 0 (intrinsic) setting keeps following the drawable's intrinsic size.
				this.setButtonDrawable(this.mButtonDrawable);
				this.setButtonDimensions(this.mButtonWidth, this.mButtonHeight);
			}
		}
	}
	
	/**
	 * 0 for default size (not expanded)
	 * Negative values are not allowed, may result in strange behavior.
	 * 
	 * @param theWidth The desired width. 0 will use the original one.
	 * @param theHeight The desired height. 0 will use the original one.
	 */ 
	public void setButtonDimensions (int theWidth, int theHeight) {
		this.mButtonWidth = theWidth;
		this.mButtonHeight = theHeight;
		if (null == this.mButtonDrawable) {
			return;
		}
		// The stored sizes stay 0, so later calls keep following the intrinsic size. Only the
		// bounds get the real value.
		if (theWidth == 0) {
			theWidth = this.mButtonDrawable.getIntrinsicWidth();
		}
		if (theHeight == 0) {
			theHeight = this.mButtonDrawable.getIntrinsicHeight();
		}
	    // align to the outer edge and center vertically
	    int left;
	    if (this.isButtonLeft()) {
	      left = 0;
	    } else {
	    	// Bounds are relative to the intrinsic slot. On the right side the drawable keeps to
	    	// the outer edge: intrinsic 40 and width 30 give left 10, right 40. On the left it
	    	// starts at 0.
	    	left = this.mButtonDrawable.getIntrinsicWidth () - theWidth;
	    }
	    // Centers vertically: intrinsic height 40 and height 20 give top 10.
	    int top = (this.mButtonDrawable.getIntrinsicHeight () - theHeight) / 2;
	    this.mButtonDrawable.setBounds(left, top, left + theWidth, top + theHeight);
	    this.invalidate();
	}
}
