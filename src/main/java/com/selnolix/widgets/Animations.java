package com.selnolix.widgets;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Animations {

	/*
	 * ViewChangerAnimation - base class for view-based animations that resize
	 * a view (width and / or height). The fill settings are not supported.
	 */
	public static abstract class ViewChangerAnimation extends Animation {

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * The fill setters always throw, so a run can't be told to hold or reset its end state.
		 * The final size persists anyway, because each frame writes layout params rather than a
		 * transformation matrix.
		 */
		@Override
		public void setFillAfter(boolean fillAfter) {
			throw new IllegalAccessError("setFillAfter() isn't supported in " + this.getClass().getSimpleName());
		}

		@Override
		public void setFillBefore(boolean fillBefore) {
			throw new IllegalAccessError("setFillBefore() isn't supported in " + this.getClass().getSimpleName());
		}

		@Override
		public void setFillEnabled(boolean fillEnabled) {
			throw new IllegalAccessError("setFillEnabled() isn't supported in " + this.getClass().getSimpleName());
		}

		/***
		 * The sub classes change the bounds of the given view.
		 * 
		 * @see android.view.animation.Animation#willChangeBounds()
		 */
		@Override
		public boolean willChangeBounds() {
			// Reports that the view's bounds change while this animation runs.
			return true;
		}
	}

	/**
	 * In this class the expand booleans are responsible for defining what type
	 * of animation this is: if the current size is bigger then the animation
	 * SHRINKS, else the animation EXPANDS ==> the view.
	 */
	public static class HeightAndWidthChangeAnim extends ViewChangerAnimation {

		private Callbacks mListener;
		private int newWidth = 0;
		private int newHeight = 0;
		private View view;
		private boolean widthExpand;
		private boolean heightExpand;
		private int originaltWidth, originaltHeight;
		private int targetWidth, targetHeight;

		/***
		 * @param view
		 * @param targetWidth
		 * @param targetHeight
		 */
		public HeightAndWidthChangeAnim(View view, int targetWidth, int targetHeight) {
			this.view = view;
			// The start size is the measured size at construction, so the view must already be
			// measured. An unmeasured view reports 0 and the run expands from 0.
			originaltWidth = this.view.getMeasuredWidth();
			originaltHeight = this.view.getMeasuredHeight();

			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;

			this.newWidth = originaltWidth;
			this.newHeight = originaltHeight;

			widthExpand = originaltWidth < targetWidth; // If True - this would
														// be an "EXPAND"
														// animation and
														// Shrink otherwise.
			heightExpand = originaltHeight < targetHeight;
		}

		/**
		 * When the start and target sizes are equal, no branch fires and that dimension stays
		 * fixed.
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			// Expand case
			if (widthExpand && newWidth < targetWidth) {
				// newWidth keeps the previous frame's value, so each frame covers the interpolated
				// fraction of the remaining distance. For 0 to 100 that gives 50 at t=0.5, then 80
				// at t=0.6. At t=1 it lands exactly on the target. The int cast truncates.
				newWidth = (int) (newWidth + (targetWidth - newWidth) * interpolatedTime);
			}

			// Shrink case
			else if (!widthExpand && newWidth > targetWidth) {
				newWidth = (int) (newWidth - (newWidth - targetWidth) * interpolatedTime);
			}

			// Expand case
			if (heightExpand && newHeight < targetHeight)
				newHeight = (int) (newHeight + (targetHeight - newHeight) * interpolatedTime);

			// Shrink case
			else if (!heightExpand && newHeight > targetHeight)
				newHeight = (int) (newHeight - (newHeight - targetHeight) * interpolatedTime);

			// Change layout params and apply size change
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			lp.width = newWidth;
			lp.height = newHeight;

			// The layout params are changed in place, and requestLayout is what makes the new size
			// take effect.
			view.requestLayout();

			// Notify listener that a size change has occurred.
			if (mListener != null)
				mListener.onSizeChanged(newWidth, newHeight);
		}

		/***
		 * Set this animation's Callbacks implementation...
		 * 
		 * @param callback
		 */
		public void setCallbacksListener(Callbacks callback) {
			mListener = callback;
		}

		public interface Callbacks {
			public void onSizeChanged(int currentWidth, int currentHeight);
		}
	}

	public static class HeightChangeAnim extends ViewChangerAnimation {

		private Callbacks mListener;
		private View view;
		private boolean expand;
		private boolean fillParent;
		private int newHeight;
		private int targetHeight;

		public HeightChangeAnim(View view, int targetHeight, boolean fillParent) {
			this(view, view.getMeasuredHeight(), targetHeight, fillParent);
		}

		/**
		 * Takes an explicit start height, for views that are not yet measured.
		 */
		public HeightChangeAnim(View view, int originalHeight, int targetHeight, boolean fillParent) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.newHeight = originalHeight;

			if (originalHeight > targetHeight)
				this.expand = false;
			else
				this.expand = true;
			this.fillParent = fillParent;

		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {

			// Expand case
			if (expand && newHeight < targetHeight)
				newHeight = (int) (newHeight + (targetHeight - newHeight) * interpolatedTime);

			// Shrink case
			if (!expand && newHeight > targetHeight)
				newHeight = (int) (newHeight - (newHeight - targetHeight) * interpolatedTime);

			// With fillParent, the last frame swaps the computed height for MATCH_PARENT. The
			// listener then receives that negative constant instead of a pixel height.
			if (fillParent && interpolatedTime == 1)
				view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			else
				view.getLayoutParams().height = newHeight;

			view.requestLayout();

			if (mListener != null)
				mListener.onHeightChanged(view.getLayoutParams().height);
		}

		public void setCallbacksListener(Callbacks callback) {
			mListener = callback;
		}

		public interface Callbacks {
			public void onHeightChanged(int height);
		}

	}

	public static class DropDownAnim extends ViewChangerAnimation {
		View view;
		int targetHeight;
		boolean toHigher;

		public DropDownAnim(View view, int targetHeight) {
			// The direction defaults to expanding when the measured height is below the target.
			this(view, targetHeight, view.getMeasuredHeight() < targetHeight);
		}

		public DropDownAnim(View view, int targetHeight, boolean toHigher) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.toHigher = toHigher;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Height is derived from targetHeight alone, not from the current height. Expanding
			// runs from 0 to targetHeight, and collapsing runs from targetHeight to 0. With a
			// target of 300 and t=0.25, that is 75 or 225.
			int newHeight;
			if (toHigher)
				newHeight = (int) (targetHeight * interpolatedTime);
			else
				newHeight = (int) (targetHeight * (1 - interpolatedTime));

			view.getLayoutParams().height = newHeight;

			view.requestLayout();
		}
	}

	/**
	 * In this class boolean expand is responsible for defining what type of
	 * animation this is: if width is bigger then the animation SHRINKS, else
	 * the animation EXPANDS ==> the view.
	 */
	public static class WidthChangeAnim extends ViewChangerAnimation {

		private Callbacks mListener;
		private boolean expand; // If True - this would be an "EXPAND" animation
								// and Shrink otherwise.
		private int newWidth = 0;
		private int originaltWidth, targetWidth;
		private View view;
		private boolean fillParent;

		public WidthChangeAnim(final View view, int targetWidth, boolean fillParent) {
			this.view = view;
			originaltWidth = this.view.getMeasuredWidth();
			this.targetWidth = targetWidth;
			newWidth = originaltWidth;

			if (originaltWidth > targetWidth)
				this.expand = false;
			else
				expand = true;

			this.fillParent = fillParent;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {

			// Expand case
			if (expand && newWidth < targetWidth) {
				newWidth = (int) (newWidth + (targetWidth - newWidth) * interpolatedTime);
			}

			// Shrink case
			if (!expand && newWidth > targetWidth) {
				newWidth = (int) (newWidth - (newWidth - targetWidth) * interpolatedTime);
			}

			// As in HeightChangeAnim, fillParent makes the final width MATCH_PARENT, and the
			// listener receives that constant too.
			if (fillParent && interpolatedTime == 1)
				view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			else
				view.getLayoutParams().width = newWidth;

			view.requestLayout();

			if (mListener != null)
				mListener.onWidthChanged(view.getLayoutParams().width);
		}

		/***
		 * Set this animation's Callbacks implementation...
		 * 
		 * @param callback
		 */
		public void setCallbacksListener(Callbacks callback) {
			mListener = callback;
		}

		public interface Callbacks {
			public void onWidthChanged(int currentWidth);
		}
	}

	/**
	 * WindowWidthChangeAnim is a class that changes the width of the given
	 * window in an animation-like manner, STEP_PIXELS every STEP_DELAY ms.
	 */
	public static class WindowWidthChangeAnim {

		private static int STEP_PIXELS = 40;
		private static long STEP_DELAY = 40;

		private boolean expand; // If True - this would be an "EXPAND" animation
								// and Shrink otherwise.
		private boolean isStopped;
		private boolean isStart;
		private Window window;
		private int originalWidth, targetWidth;
		private int newWidth = 0;
		/**
		 * Created without a looper argument, so it binds to the constructing thread's looper.
		 * Build and start this on a thread that has one.
		 */
		private final Handler mHandler = new Handler();

		/**
		 * Reposts itself every STEP_DELAY ms for as long as isStopped is false.
		 */
		private final Runnable mAnimRun = new Runnable() {
			@Override
			public void run() {

				if (isStopped)
					return;

				// onStartAnimation fires once, on the first step after start().
				if (isStart) {
					isStart = false;
					if (mListener != null)
						mListener.onStartAnimation();
				}

				// Expand case
				if (expand && newWidth < targetWidth) {
					// Each step is clamped to the target: 100 to 190 goes 140, 180, 190.
					newWidth = (newWidth + STEP_PIXELS > targetWidth) ? targetWidth : (newWidth + STEP_PIXELS);
				}

				// Shrink case
				else if (!expand && newWidth > targetWidth) {
					newWidth = (newWidth - STEP_PIXELS < targetWidth) ? targetWidth : (newWidth - STEP_PIXELS);
				}

				// Apply width layout change
				setWidth(newWidth);

				// Repeat after delay of STEP_DELAY in ms time...
				mHandler.postDelayed(this, STEP_DELAY);
			}

			// Reaching targetWidth sets isStopped, so that the following step returns without
			// reposting.
			private void setWidth(int newWidth) {
				// Set the window width attribute
				WindowManager.LayoutParams attrs = window.getAttributes();
				attrs.width = newWidth;
				window.setAttributes(attrs);

				if (newWidth == targetWidth)
					isStopped = true;

				// Notify the listener.
				if (mListener != null) {

					// Target width reached ==> animation is done.
					if (newWidth == targetWidth) {
						// Notify animation is over.
						isStopped = true;
						mListener.onFinishAnimation(window.getAttributes().width);
					} else
						mListener.onWidthChanged(window.getAttributes().width);
				}
			}
		};

		/***
		 * @param window
		 * @param targetWidth
		 */
		public WindowWidthChangeAnim(Window window, int targetWidth) {
			this.window = window;
			// attrs.width may hold a negative LayoutParams constant such as MATCH_PARENT. Stepping
			// then starts from that value.
			originalWidth = this.window.getAttributes().width;
			this.targetWidth = targetWidth;
			newWidth = originalWidth;

			if (originalWidth > targetWidth)
				this.expand = false;
			else
				this.expand = true;
		}

		public void start() {
			isStopped = false;
			isStart = true;
			// Posted rather than called directly, so the first step and onStartAnimation run on
			// the handler's thread.
			mHandler.post(mAnimRun);
		}

		public void stop() {
			isStopped = true;
			// Removing pending posts, together with the isStopped check, keeps a queued step from
			// running.
			mHandler.removeCallbacks(mAnimRun);
		}

		/***
		 * Assuming animation already started...
		 * 
		 * @return TRUE if animating (has not completed yet), otherwise FALSE.
		 */
		public boolean isAnimating() {
			return !isStopped;
		}

		/***
		 * WindowWidthChangeAnim animation duration.
		 * 
		 * @return int: the approximated duration in ms till the end of this
		 *         animation given the animation's parameters.
		 */
		public int getWishfulDuration() {

			// Calculations of animation speed.
			float speed = (int) (1000 / STEP_DELAY * STEP_PIXELS);
			// This is estimated from the step constants. 1000/STEP_DELAY is long division: 1000/40
			// = 25 steps per second, times 40 px gives 1000 px/s. A 400 px change therefore gives
			// 400 ms. Handler latency and drawing time are not included.
			float way = (Math.max(targetWidth, originalWidth) - Math.min(targetWidth, originalWidth));
			return (int) (way / speed * 1000);
		}

		// Public API Callbacks stuff
		private Callbacks mListener;

		/***
		 * Set this animation's Callbacks implementation...
		 * 
		 * @param callback
		 */
		public void setCallbacksListener(Callbacks callback) {
			mListener = callback;
		}

		public interface Callbacks {

			/***
			 * This is being called upon animation finished
			 * 
			 * @param width
			 */
			public void onFinishAnimation(int width);

			/***
			 * This is called upon the width change.
			 * 
			 * @param width
			 */
			public void onWidthChanged(int width);

			public void onStartAnimation();
		}
	}
}
