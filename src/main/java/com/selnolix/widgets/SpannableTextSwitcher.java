/*
 * Switches text while keeping its spans. Spannable text is set with the SPANNABLE buffer type;
 * other text uses the NORMAL type.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.widget.TextSwitcher;
import android.widget.TextView;

public class SpannableTextSwitcher extends TextSwitcher {

	public SpannableTextSwitcher(Context context) {
		super(context);
	}

	public SpannableTextSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text) {
		// Fills the hidden child, then showNext brings it in with the switcher's animations.
		TextView t = (TextView) getNextView();
		t.setText(text, text instanceof Spannable ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
		showNext();
	}

	@Override
	public void setCurrentText(CharSequence text) {
		// Changes the visible child in place, with no switch.
		TextView t = (TextView) getCurrentView();
		t.setText(text, text instanceof Spannable ? TextView.BufferType.SPANNABLE : TextView.BufferType.NORMAL);
	}
}
