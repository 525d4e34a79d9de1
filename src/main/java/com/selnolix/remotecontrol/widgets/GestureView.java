/*
 * Forwards every touch to an optional GestureListener and shows swipe feedback: the down point is
 * stored, and on release the dominant direction picks a rotation for an arrow bitmap drawn near
 * the release point. setArrowProps builds the arrow matrix and starts a fade whose end listener
 * clears mShowArrow, so onDraw shows the arrow only until the fade ends. The arrow must come from
 * the arrow XML attribute.
 */
package com.selnolix.remotecontrol.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.selnolix.aremote.R;
import com.selnolix.remotecontrol.RemoteControlUtils;
import com.selnolix.remotecontrol.listeners.GestureListener;

public class GestureView extends View implements View.OnTouchListener {

	public static final int SCREEN_POSITION_THIRD = 3;
	public static final int SCREEN_POSITION_HALF = 2;

	private static final String TAG = "GestureView";
	private static final int FADE_DURATION = 700;

	private GestureListener mGestureListener;
	private int firstX = 0;
	private int firsty = 0;

	private boolean mShowArrow = false;
	private Bitmap mBmpArrow = null;
	private Matrix mMtxArrow = null;
	private AlphaAnimation mFadeAnim = null;

	public GestureView(Context context) {
		this(context, null);
	}

	public GestureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GestureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attribute initialization
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setOnTouchListener(this);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.GastureView, 0, 0);

		// Get values of XML attributes
		Drawable tempArrow = a.getDrawable(R.styleable.GastureView_arrow);
		// The arrow attribute is mandatory; inflating without it throws at construction.
		if (tempArrow == null)
			throw new IllegalArgumentException(
					"Field \"arrow\" mast be filled!");
		mBmpArrow = drawableToBitmap(tempArrow);

		// De-allocate memory
		a.recycle();

		mMtxArrow = new Matrix();

		mFadeAnim = new AlphaAnimation(1.0f, 0.0f);
		mFadeAnim.setDuration(FADE_DURATION);
		mFadeAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Hiding the arrow here keeps it from being drawn again at full opacity once the
			// animation no longer dims the view.
			@Override
			public void onAnimationEnd(Animation animation) {
				mShowArrow = false;
				invalidate();
			}
		});
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as is; any other drawable is rendered into a new
	 * ARGB_8888 bitmap of its intrinsic size, which must be positive or createBitmap throws.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mShowArrow)
			canvas.drawBitmap(mBmpArrow, mMtxArrow, null);
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mGestureListener != null)
			mGestureListener.onTouch(event);

		Log.d(TAG, "event is: " + event.getActionMasked());

		// The release point is compared with the stored down point; a move under 15 pixels on both
		// axes counts as a tap and shows no arrow.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int lastX = (int) event.getX();
			int lastY = (int) event.getY();
			int deltaX = Math.abs(firstX - lastX);
			int deltaY = Math.abs(firsty - lastY);

			if (RemoteControlUtils.sDebug) {
				Log.d(TAG, "deltaX: " + deltaX + ", deltaY: " + deltaY);
			}

			if (deltaX < 15 && deltaY < 15) {
				mShowArrow = false;
			} else if (deltaX > deltaY) {
				setArrowProps(lastX, lastY, (firstX - lastX > 0) ? 90 : -90);
			} else if (deltaY > deltaX) {
				// Leftward moves rotate 90 and rightward -90; upward 180 and downward 0. For
				// example, down at y=400 and up at y=100 gives deltaY 300 and 180.
				setArrowProps(lastX, lastY, (firsty - lastY > 0) ? 180 : 0);
			} else {
				// Equal deltas of at least 15 have no dominant direction, so no arrow.
				mShowArrow = false;
			}
		}

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			firstX = (int) event.getX();
			firsty = (int) event.getY();
		}

		if (RemoteControlUtils.sDebug) {
			Log.d(TAG, "firstX: " + firstX + ", firsty: " + firsty);
		}

		// Returning true keeps the following move and up events coming to this listener.
		this.invalidate();
		return true;
	}

	private void setArrowProps(int xPos, int yPos, int rotation) {
		// Moves the bitmap center to the origin and rotates about it, then translates to the
		// clamped position.
		mMtxArrow.reset();
		mMtxArrow.postTranslate(-(mBmpArrow.getWidth() / 2),
				-(mBmpArrow.getHeight() / 2));
		mMtxArrow.postRotate(rotation);

		mShowArrow = true;

		// Keeps x between one bitmap width from each edge: with a 1000-pixel view and a 100-pixel
		// bitmap, x=980 becomes 900 and x=20 becomes 100. If the view is narrower than two widths,
		// the lower bound, applied last, wins.
		if (xPos > getWidth() - mBmpArrow.getWidth())
			xPos = getWidth() - mBmpArrow.getWidth();

		if (xPos < mBmpArrow.getWidth())
			xPos = mBmpArrow.getWidth();

		int yPadding = (int)getResources().getDimension(R.dimen.gesture_padding);
		// Same clamp vertically, with gesture_padding added to the bitmap height as the margin.
		if (yPos > getHeight() - (mBmpArrow.getHeight() + yPadding))
			yPos = getHeight() - (mBmpArrow.getHeight() + yPadding);

		if (yPos < mBmpArrow.getHeight() + yPadding)
			yPos = mBmpArrow.getHeight() + yPadding;

		mMtxArrow.postTranslate(xPos, yPos);
		this.startAnimation(mFadeAnim);
	}

	public void setGestureListener(GestureListener gestureListener) {
		this.mGestureListener = gestureListener;
	}

}
