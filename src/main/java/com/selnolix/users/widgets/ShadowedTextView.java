/*
 * Renders the text with a black glow by drawing it twice per frame: first with a wide blur, then
 * with a narrower blur on top.
 */
package com.selnolix.users.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShadowedTextView extends TextView {

	private int mOuterShadowSize = DEFAULT_OUTER_SHADOW_SIZE;
	private int mShadowSize = DEFAULT_SHADOW_SIZE;
	
	private static final int DEFAULT_OUTER_SHADOW_SIZE = 2;
	private static final int DEFAULT_SHADOW_SIZE = 1;
	
	public ShadowedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOuterShadowSize(int size) {
		mOuterShadowSize = size;
	}
	
	public void setShadowSize(int size) {
		mShadowSize = size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint p = getPaint();
		p.clearShadowLayer();
		p.setDither(true);
		p.setAntiAlias(true);
		
		// Zero x and y offsets centre the blur on each glyph; with the defaults this pass uses
		// radius 2.
		p.setShadowLayer(mOuterShadowSize, 0f, 0f, Color.BLACK);
		
		super.onDraw(canvas);
		p.clearShadowLayer();
		
		// The second pass redraws the same text over the first, at radius 1 by default, so the
		// glyph edges darken twice.
		p.setShadowLayer(mShadowSize, 0f, 0f, Color.BLACK);
		
		super.onDraw(canvas);
	}

}
