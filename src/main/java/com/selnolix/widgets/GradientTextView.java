package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader.TileMode;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selnolix.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * When a gradient shader is set, the text is drawn twice: first with the shadow and no shader,
 * then with the gradient and no shadow. With no shader it draws as a plain TextView.
 */
public class GradientTextView extends TextView {
	
	/**
	 * The associated text paint instance that can be customized.
	 */
	private final TextPaint textPaint;
	/**
	 * The current shadow x-offset position.
	 */
	private float shadowDx;
	/**
	 * The current shadow y-offset position.
	 */
	private float shadowDy;
	/**
	 * The current shadow size (radius).
	 */
	private float shadowRadius;
	/**
	 * The current shadow color.
	 */
	private int shadowColor;
	/**
	 * The current linear gradient shader that paints the view.
	 */
	private LinearGradient linearGradient;
	/**
	 * The current linear gradient initial x-coordinate.
	 */
	private float gradientX0;
	/**
	 * The current linear gradient initial y-coordinate.
	 */
	private float gradientY0;
	/**
	 * The current linear gradient final x-coordinate.
	 */
	private float gradientX1;
	/**
	 * The current linear gradient final y-coordinate.
	 */
	private float gradientY1;
	/**
	 * The current linear gradient colors.
	 */
	private int[] gradientColors;
	/**
	 * The current linear gradient positions array.
	 */
	private float[] gradientPositions;
	/**
	 * The current linear gradient tile mode.
	 */
	private TileMode gradientTile;

	/**
	 * @param context The context for this view.
	 * @param attrs The XML attributes set with which this instance will be initialized.
	 */
	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// This is the view's own paint, so what onDraw sets on it is what super.onDraw draws with.
		this.textPaint = this.getPaint();
		
		final List<Integer> theGradientColorsSet = new ArrayList<Integer>();
		final TileMode theGradientTile;
		final TypedArray theTypedArray = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
		try {
            // start, center and end colors; transparent (0) ones are skipped
            int theColor = theTypedArray.getColor(R.styleable.GradientTextView_android_startColor, 0x00000000);
            // A color of 0 cannot be told apart from a missing attribute, so it is never added.
            // The list keeps the order index 0, 3, 1.
            if (theColor != 0) {
            	theGradientColorsSet.add(theColor);
            }
            theColor = theTypedArray.getColor(R.styleable.GradientTextView_android_centerColor, 0x00000000);
            if (theColor != 0) {
            	theGradientColorsSet.add(theColor);
            }
            theColor = theTypedArray.getColor(R.styleable.GradientTextView_android_endColor, 0x00000000);
            if (theColor != 0) {
            	theGradientColorsSet.add(theColor);
            }
            // A missing mode reads as 0 and gives CLAMP. Any other value gives a null tile, which
            // setGradient treats as no gradient.
            switch (theTypedArray.getInt(R.styleable.GradientTextView_android_tileMode, 0)) {
            	case 0:
            		theGradientTile = TileMode.CLAMP;
            		break;
            		
            	case 1:
            		theGradientTile = TileMode.REPEAT;
            		break;
            		
            	case 2:
            		theGradientTile = TileMode.MIRROR;
            		break;
            		
            	default:
            		theGradientTile = null;
            		
            }
        } finally {
            // Recycled in finally so the array is released even if reading an attribute throws.
            theTypedArray.recycle();
        }
		
		// With no colors, linearGradient stays null and onDraw draws as a plain TextView.
		if (!theGradientColorsSet.isEmpty()) {
			final Integer[] theDestArray = new Integer[theGradientColorsSet.size()];
			this.setGradient(ArrayUtils.toPrimitive(theGradientColorsSet.toArray(theDestArray)), theGradientTile);
		}
	}

	/**
	 * @param context The context for this view.
	 */
	public GradientTextView(Context context) {
		this(context, null);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Override to keep track of the shadow parameters being set so as to properly draw the text once the gradient is set.
	 * 
	 * 
	 * @see android.widget.TextView#setShadowLayer(float, float, float, int)
	 */
	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		// The values are stored for the gradient branch of onDraw and also passed to super, so the
		// plain branch draws the shadow as a normal TextView does.
		super.setShadowLayer(radius, dx, dy, color);
		this.shadowRadius = radius;
		this.shadowDx = dx;
		this.shadowDy = dy;
		this.shadowColor = color;
		this.invalidate();
	}
	
	/**
     * The shader instance will be automatically generated with vertical gradient from top to bottom.
     * 
	 * @param theGradientColors Gradient colors array.
	 * @param theGradientTile The TileMode for the gradient shader.
	 * @see #setGradient(float, float, float, float, int[], float[], TileMode)
	 */
	public void setGradient(final int[] theGradientColors, final TileMode theGradientTile) {
		// The gradient runs top to bottom over one text size, read at call time. For example, a 48
		// px text size gives y 0 to 48. Later text size changes do not move it.
		this.setGradient(0f, 0f, 0f, this.getTextSize(), theGradientColors, null, theGradientTile);
	}

	/**
	 * Sets the linear gradient shader used to paint the text.
	 * 
	 * @param theX0 The gradient initial x-coordinate.
	 * @param theY0 The gradient initial y-coordinate.
	 * @param theX1 The gradient final x-coordinate.
	 * @param theY1 The gradient final y-coordinate.
	 * @param theColors The gradient colors.
	 * @param thePositions The gradient positions, may be null.
	 * @param theTile The gradient tile mode.
	 * @see #setGradient(int[], TileMode)
	 */
	public void setGradient(float theX0, float theY0, float theX1, float theY1, int[] theColors, float[] thePositions, TileMode theTile) {
		this.gradientX0 = theX0;
		this.gradientY0 = theY0;
		this.gradientX1 = theX1;
		this.gradientY1 = theY1;
		this.gradientColors = theColors;
		this.gradientPositions = thePositions;
		this.gradientTile = theTile;
		
		// A null tile, null colors or a single color disables the gradient. Null positions spread
		// the colors evenly.
		if ((null != theTile) && (null != theColors) && (theColors.length > 1)) {
			this.linearGradient = new LinearGradient(this.gradientX0, this.gradientY0, this.gradientX1, this.gradientY1, this.gradientColors, this.gradientPositions, this.gradientTile);
		} else {
			this.linearGradient = null;
			this.textPaint.setShader(null);
		}
		this.invalidate();
	}

	/**
	 * This is the main method that do painting the view.
	 * It should paint the current text with gradient shader associated (if any) and the shadow parameters previously set.
	 * 
	 * @param theCanvas
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(final Canvas theCanvas) {
		if (null == this.linearGradient) {
			super.onDraw(theCanvas);
		} else {
			final TextPaint thePaint = this.textPaint;
			thePaint.setAntiAlias(true);
			// Order matters: the gradient pass is drawn last, over the shadow pass, and clearing
			// the shadow first keeps the shadow from taking on the gradient. The paint is left
			// with the shader and no shadow until setGradient turns the gradient off.
			thePaint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);
			thePaint.setShader(null);
			super.onDraw(theCanvas);
			thePaint.clearShadowLayer();
			thePaint.setShader(this.linearGradient);
			super.onDraw(theCanvas);
		}
	}
}
