/*
 * Builds a row with a text on each side and, between them, a view flipper that switches between a
 * read-only progress bar (child 0) and a seek bar (child 1). The constructor inflates the layout,
 * applies optional text size, colour, shadow and font padding to both texts, then starts in
 * progress mode. setProgressValues drives the progress bar from start, end and current times,
 * mirroring them for right-to-left, while setSeekValues and clearProgress drive the seek bar; the
 * two texts are shared by both modes.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnolix.sdk.R;
import com.evravan.util.ComigoUtils;
import com.evravan.util.NumericUtils;

public class BetterProgressBar extends LinearLayout {
	/**
	 * Read by position below: index 0 is text size, 1 is text colour and 2 is font padding, so
	 * this order must match those getters.
	 */
	private static final int[] sAvailableAttrs = new int[] {
		android.R.attr.textSize,
		android.R.attr.textColor,
		android.R.attr.includeFontPadding
	};

	private static final String NO_TIME = "--:--";
	private SeekBar mSeekBar;
	private ProgressBar mProgressBar;
	private TextView mLeftText;
	private TextView mRightText;
	private ViewFlipper mViewFlipper;

	public BetterProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, sAvailableAttrs, 0, 0);
		// -1 marks a size that was not set. Size is only applied when this sentinel is absent,
		// and colour only when the attribute has a value.
		int fontSize = a.getDimensionPixelSize(0, -1);
		boolean hasFontColor = a.hasValue(1);
		int fontColor = a.getColor(1, -1);
		boolean includeFontPadding = a.getBoolean(2, true);
		a.recycle();

		a = context.obtainStyledAttributes(attrs, R.styleable.Text, 0, 0);
		boolean disableShadow = a.getBoolean(R.styleable.Text_clearShadow, false);
		a.recycle();

		/* Set up layout */
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(HORIZONTAL);
		// The layout must be inflated before the findViewById calls below, which would otherwise
		// return null.
		inflate(getContext(), R.layout.progress_bar_view, this);
		mLeftText = (TextView) findViewById(R.id.progress_bar_leftText);
		mRightText = (TextView) findViewById(R.id.progress_bar_rightText);
		if (fontSize != -1) {
			mLeftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			mRightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		}

		if (hasFontColor) {
			mLeftText.setTextColor(fontColor);
			mRightText.setTextColor(fontColor);
		}

		if (disableShadow) {
			mLeftText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
			mRightText.setShadowLayer(0.0f, 0.0f, 0.0f, Color.TRANSPARENT);
		}

		mLeftText.setIncludeFontPadding(includeFontPadding);
		mRightText.setIncludeFontPadding(includeFontPadding);

		mSeekBar = (SeekBar) findViewById(R.id.progress_bar_progressSeekBar);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_progressBar);
		mViewFlipper = (ViewFlipper) findViewById(R.id.progress_bar_viewFlipper);
		enableProgressMode();
	}

	public void enableProgressMode() {
		mViewFlipper.setDisplayedChild(0);
	}

	/**
	 * Shows the seek bar and applies the enabled state, thumb and listener; a null thumb means
	 * only the progress drawable is resized.
	 */
	public void enableSeekMode(boolean seekbarEnabled, final Drawable thumb, SeekBar.OnSeekBarChangeListener listener) {
		mViewFlipper.setDisplayedChild(1);
		mSeekBar.setEnabled(seekbarEnabled);
		mSeekBar.setThumb(thumb);
		/*
		 * Force the seekbar progress drawable to cover the height
		 * of the SeekBar and center the thumb vertically around it
		 */
		mSeekBar.post(new Runnable() {

			@Override
			public void run() {
				// Runs from the message queue after enableSeekMode returns, so this height is read
				// at that later time rather than during the call.
				int scrubberHeight = mSeekBar.getHeight();
				Drawable img = mSeekBar.getProgressDrawable();
				Rect bnds = img.getBounds();
				img.setBounds(0, 0, bnds.right, scrubberHeight);
				if (thumb != null) {
					int thumbHeight = thumb.getIntrinsicHeight();
					if (thumbHeight > 0 && scrubberHeight > 0) {
						Rect rect = thumb.getBounds();
						// With a height of 20 the thumb gets top -10 and bottom 30, twice the
						// scrubber height and centred on it, keeping its left and right.
						thumb.setBounds(rect.left, 0 - scrubberHeight / 2, rect.right, scrubberHeight / 2 + scrubberHeight);
					}
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(listener);
	}

	/**
	 * Resets only the two texts and the seek bar; the progress bar keeps its last max and
	 * progress.
	 */
	public void clearProgress() {
		mLeftText.setText(NO_TIME);
		mRightText.setText(NO_TIME);
		mSeekBar.setMax(0);
		mSeekBar.setProgress(0);
	}

	public void setProgressValues(long start, long end, long curr) {
		// Only both being -1 means no times are known; -1 in just one of them is treated as a real
		// time.
		if (start == -1 && end == -1) {
			mLeftText.setText(NO_TIME);
			mRightText.setText(NO_TIME);
			mProgressBar.setMax(0);
			mProgressBar.setProgress(0);
		} else {
			String rightTime;
			String leftTime;

			int max;
			int progress;

			final boolean isRtl = ComigoUtils.isRightToLeft();
			final Context context = getContext();
			// For right-to-left the start time goes to the right text, and the defaults are a full
			// bar (1 of 1) instead of an empty one (0 of 0).
			if (isRtl) {
				max = 1;
				progress = 1;
				rightTime = NumericUtils.getShortDayTime(context, start);
				leftTime = NumericUtils.getShortDayTime(context, end);
			} else {
				max = 0;
				progress = 0;
				leftTime = NumericUtils.getShortDayTime(context, start);
				rightTime = NumericUtils.getShortDayTime(context, end);
			}

			// Only compute real progress while the current time lies strictly
			// between start and end; otherwise keep the defaults above
			if (curr < end && curr > start) {
				// Example: start 100, end 200, curr 150 gives max 100 and progress 50; with curr
				// 175 progress is 75, or 25 when right-to-left, so the bar fills from the other
				// side.
				max = (int) (end - start);
				progress = (int) (curr - start);
				if (isRtl) {
					progress = max - progress;
				}
			}

			mLeftText.setText(leftTime);
			mRightText.setText(rightTime);
			mProgressBar.setMax(max);
			mProgressBar.setProgress(progress);
		}
	}

	public void setSeekValues(final int pos, final int total) {
		// Both -1 only blanks the texts and leaves the seek bar as it was.
		if (pos == -1 && total == -1) {
			mLeftText.setText(NO_TIME);
			mRightText.setText(NO_TIME);
		} else {
			// pos and total are divided by 1000 before formatting, so 65500 becomes 65, while the
			// seek bar keeps the undivided values.
			String time = NumericUtils.getFormattedTime(pos / 1000, false, true);
			mLeftText.setText(time);
			time = NumericUtils.getFormattedTime(total / 1000, false, true);
			mRightText.setText(time);
			mSeekBar.setMax(total);
			mSeekBar.setProgress(pos);
		}
	}

	public boolean isInSeekMode() {
		// Index 1 is the seek bar child, so this holds from enableSeekMode until
		// enableProgressMode runs.
		return mViewFlipper.getDisplayedChild() == 1;
	}
}
