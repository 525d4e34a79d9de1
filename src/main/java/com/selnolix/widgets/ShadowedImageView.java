/*
 * Draws a filled rectangle with a blurred shadow behind the image. The rectangle is inset from
 * each edge by the shadow size, so the blur fits inside the view. It is rebuilt on each size
 * change and shifted in place when the shadow size changes later. A padding that is the same on
 * all four sides is taken as the shadow size.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShadowedImageView extends ImageView {

	private static final int DEFAULT_SHADOW_SIZE = 1;

	private final Paint mPaint = new Paint();
	private int mPaintColor = 0xFF000000;
	private int mShadowColor = 0xFF000000;
	private int mShadowSize = DEFAULT_SHADOW_SIZE;
	private Rect mRect;

	public ShadowedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// apply shadow size if defined as padding
		int bottom = getPaddingBottom();
		int top = getPaddingTop();
		int left = getPaddingLeft();
		int right = getPaddingRight();
		if (bottom == left && left == right && right == top) {
			setShadowSize(bottom);
		}
	}

	public void setShadowSize(int shadowSize) {
		if (shadowSize >= 0) {
			if (mRect != null) {
				// Example: going from 1 to 4 moves each edge 3 px inward, so the inset matches the
				// new size.
				int sizeDiff = shadowSize - mShadowSize;
				mRect.top += sizeDiff;
				mRect.left += sizeDiff;
				mRect.bottom -= sizeDiff;
				mRect.right -= sizeDiff;
			}
			mShadowSize = shadowSize;
		}
	}

	public void setColors(int paintColor, int shadowColor) {
		mPaintColor = paintColor;
		mShadowColor = shadowColor;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(mPaintColor);
		mPaint.setShadowLayer(mShadowSize, 0, 0, mShadowColor);
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		// Drawn before super.onDraw, so the image paints over the rectangle and only the shadow
		// edge shows.
		canvas.drawRect(mRect, mPaint);
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRect = new Rect(mShadowSize, mShadowSize, w - mShadowSize, h - mShadowSize);
	}
}
