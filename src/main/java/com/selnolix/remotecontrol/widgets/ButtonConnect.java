/*
 * Every setText call rebuilds the label as the connected_to string, a space, then the given text,
 * forcing a spannable buffer so the prefix can be recolored afterwards.
 */
package com.selnolix.remotecontrol.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.selnolix.aremote.R;

/**
 * Button that shows its text prefixed with the "connected to" string,
 * drawing the prefix in gray.
 */
public class ButtonConnect extends Button {
	
	
	public ButtonConnect(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		String prefex = getResources().getString(R.string.connected_to);
		super.setText(prefex + " " + text, TextView.BufferType.SPANNABLE);
		
		// The span runs from 0 up to the prefix length, exclusive, so the space and the given text
		// keep the default color; a 12-character prefix is tinted over 0 to 12.
		if (getText() instanceof Spannable) 
		{
			int prefexLength = prefex.length();
		    Spannable s = (Spannable)getText();
		    s.setSpan(new ForegroundColorSpan(0xff9f9f9f), 0, prefexLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

}
