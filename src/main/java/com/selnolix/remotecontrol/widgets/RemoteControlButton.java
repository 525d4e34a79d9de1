/*
 * A clickable view that draws an optional icon bitmap centered horizontally, with an optional
 * title just below it, the pair centered vertically as one block. Icon, title, text size and
 * background come from the RC_ActionButton attributes. drawableStateChanged pushes the view state
 * into the icon, and onDraw draws whichever bitmap the icon currently shows.
 */
package com.selnolix.remotecontrol.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.aremote.R;
import com.selnolix.util.TextUtils;

public class RemoteControlButton extends View {

    private String mTitle;
    private int mTextSize;
    private Drawable mIcon;
    private Paint mIconPaint = new Paint();
	private TextPaint mTitlePaint = new TextPaint();
	
    public RemoteControlButton(Context context) {
        this(context, null);
    }

    public RemoteControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    	mTitlePaint = new TextPaint();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RC_ActionButton, 0, 0);
        mIcon = a.getDrawable(R.styleable.RC_ActionButton_rc_actionButton_icon);
        mTitle = TextUtils.fixPreHoneycombCanvasRtlTextDrawing(a.getString(R.styleable.RC_ActionButton_rc_actionButton_text));
        // Read as a plain integer and applied later as a pixel text size; without the attribute it
        // defaults to rc_button_text_size in pixels.
        mTextSize = a.getInt(R.styleable.RC_ActionButton_rc_actionButton_text_size, getResources().getDimensionPixelSize(R.dimen.rc_button_text_size));

        setBackgroundDrawable(a.getDrawable(R.styleable.RC_ActionButton_rc_actionButton_background));
        a.recycle();
        setClickable(true);
        setFocusable(true);
        
        if (mIcon != null) {
            // The callback lets the icon's own invalidations reach this view, which redraws only
            // if verifyDrawable accepts the icon.
            mIcon.setCallback(this);
            if(mIcon.isStateful()) {
                mIcon.setState(getDrawableState());
            }
        }
        invalidate();
    }

    /**
     * The icon is also verified when it is a state list drawable.
     */
	@Override
	protected boolean verifyDrawable(Drawable who) {
        // Only a StateListDrawable icon is accepted, so its state changes trigger a redraw.
        return mIcon instanceof StateListDrawable ? (who == mIcon || super.verifyDrawable(who)) : super.verifyDrawable(who);
    }

    /**
     * Sizes the icon bounds to the right and bottom edges of the layout.
     */
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mIcon != null) {
            // onDraw draws the bitmap at computed coordinates instead of calling the drawable's
            // draw, so these bounds do not move the icon.
            mIcon.setBounds(0, 0, r, b);
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
        Resources r = getResources();
        float iconLeft = 0.0f;
        float iconTop = 0.0f;
        int h = getWidth();
        int v = getHeight();
        float titleTop = 0.0f;
        Paint.FontMetrics fm;
        BitmapDrawable bd = null;

        if (mTitle != null) {
            titleTop = mTextSize;

            mTitlePaint.setColor(r.getColor(R.color.rc_heading));
            mTitlePaint.setAntiAlias(true);
            mTitlePaint.setTextSize(titleTop);
            mTitlePaint.setTypeface(Typeface.SANS_SERIF); 
            mTitlePaint.setTextAlign(Paint.Align.LEFT);

            fm = mTitlePaint.getFontMetrics();
            // ascent is negative, so titleTop becomes the text height above the baseline.
            titleTop = fm.ascent * -1;
        }

        if (mIcon != null) {
            // The icon must be a BitmapDrawable or a StateListDrawable whose current item is a
            // BitmapDrawable; other types make these casts throw ClassCastException.
            if (mIcon instanceof BitmapDrawable)
                bd = (BitmapDrawable) mIcon;
            else
            {
                mIcon.setCallback(this);
                if(mIcon.isStateful()) {
                    mIcon.setState(getDrawableState());
                }
                bd = (BitmapDrawable) ((StateListDrawable)mIcon).getCurrent();
            }
        }

        int bmLeft = 0;
        int bmTop = 0;
        float contentTop = 0.0f;
        float contentHeight = 0.0f;

        // With no bitmap the title is centered alone: a height of 120 and an ascent of 20 give
        // contentTop 50 and a baseline at 70.
        contentHeight = (v - titleTop)/2;
        contentTop = contentHeight;

        if (bd != null) {
            Bitmap b = bd.getBitmap();
            bmLeft = b.getWidth();
            bmTop= b.getHeight();
            // With a bitmap, icon and title are centered together: height 120, bitmap height 60
            // and ascent 20 give contentTop 20, icon rows 20 to 80 and a baseline at 100.
            contentHeight = v - (bmTop + titleTop);
            contentTop = contentHeight / 2;
        }

        iconTop = contentTop;

        if (mTitle != null) {
            // get widths of items for horizontal layout of items
            final float textWidth = mTitlePaint.measureText(mTitle);
            // The baseline sits one ascent below the bitmap bottom, so the text top meets the
            // icon.
            canvas.drawText(mTitle, (h/2 - textWidth /2), iconTop + bmTop + titleTop, mTitlePaint);
        }

        if (bd != null) {
            // Integer division is used: a width of 101 and a bitmap width of 50 give 50 - 25 = 25.
            iconLeft = (h/2 - bmLeft /2);

            mIconPaint.setAntiAlias(true);
            mIconPaint.setFilterBitmap(true);

            //this is where we decide how and where the icon will be drawn
            canvas.drawBitmap(bd.getBitmap(), iconLeft, iconTop, mIconPaint);
        }
    }

    /**
     * Called by the drawable when the state changes.
     */
	@Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A pressed or focused change switches the state list's current item, which the next
        // onDraw reads through getCurrent.
        Drawable d = mIcon;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    public String getText()
    {
        // Returns the title as stored after TextUtils.fixPreHoneycombCanvasRtlTextDrawing.
        return mTitle;
    }
}
