package com.selnolix.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evravan.util.ComigoUtils;

/***
 * AutoAlignmentTextView - Hebrew and English TextView, using this class 
 * you don't need to worry about aligning your TextView, the TextView automatically
 * detects whether the system is rtl / ltr and begins writing from that side. 
 * Please note: 
 * ======================
 * This TextView prefixes the text with a right-to-left or left-to-right mark char
 * that makes the TextView align accordingly; this char is invisible. 
 * 
 * getText() returns the text including that leading mark char.
 *
 */
public class AutoAlignmentTextView extends TextView {

	private ColorStateList textColors;
	public AutoAlignmentTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AutoAlignmentTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public AutoAlignmentTextView(Context context) {
		super(context);

		init();
	}

	private void init() {
		// textColors must be captured before the text is reset below, because setText reads it to
		// colour the text.
		textColors = getTextColors();
		super.setTextColor(Color.TRANSPARENT); // the visible text color is applied by colorfyTextView in setText
		// prevent double mark in case text is being loaded from a layout file.
		CharSequence text = getText();
		// Layout text already went through the overridden setText inside the super constructor, so
		// its first char is the mark.
		if(!TextUtils.isEmpty(text)) setText(text.toString().substring(1));
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#setTextColor(int)
	 * Only stores the color; it is applied to the text in setText.
	 */
	@Override
	public void setTextColor(int color) {
		// The new colour shows only after the next setText.
		textColors = ColorStateList.valueOf(color); 
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		if(TextUtils.isEmpty(text)) super.setText(text, type); // don't do nothing for empty strings
		else {
			boolean isLayoutDirectionRTL = ComigoUtils.isRightToLeft();
			// The mark is chosen on each call from ComigoUtils.isRightToLeft(), so text set before
			// a direction change keeps its old mark.
			CharSequence validText = (isLayoutDirectionRTL?"\u200F":"\u200E")+text;
			super.setText(validText, BufferType.SPANNABLE); // Push the new text to it's native method
			// Colouring starts at index 1 to skip the mark. The colour follows the current
			// drawable state and falls back to transparent.
			com.selnolix.util.TextUtils.colorfyTextView(this, (textColors!=null)?textColors.getColorForState(getDrawableState(), Color.TRANSPARENT):getTextColors().getDefaultColor(), 1, getText().length());
		}
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		CharSequence text = getText();
		setText(TextUtils.isEmpty(text) ? text : text.subSequence(1, text.length())); // reset text to apply enabled color.
	}
	
}
