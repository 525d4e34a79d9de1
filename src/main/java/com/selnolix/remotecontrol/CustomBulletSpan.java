package com.selnolix.remotecontrol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A bullet span whose gap, colour and bullet radius are given.
 */
public class CustomBulletSpan implements LeadingMarginSpan {

	private final int mGapWidth;
	private final int mColor;
	private final int mRadius;

	public CustomBulletSpan(int gapWidth, int color, int radius) {
		mGapWidth = gapWidth;
		mColor = color;
		mRadius = radius;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		return 2 * mRadius + mGapWidth;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout l) {
		if (((Spanned) text).getSpanStart(this) == start) {
			Paint.Style style = p.getStyle();
			int oldColor = p.getColor();
			p.setColor(mColor);
			p.setStyle(Paint.Style.FILL);
			c.drawCircle(x + dir * mRadius, (top + bottom) / 2.0f, mRadius, p);
			p.setColor(oldColor);
			p.setStyle(style);
		}
	}
}
