/*
 * A horizontally scrolling strip that creates one child view per adapter item inside a single
 * horizontal LinearLayout and keeps one child "locked" as the selection. The locked child is
 * stored as the container's tag and its container index in mAdapterPosition. populateLayout
 * rebinds every child, fades unselected ones to mUnselectedAlpha and attaches focus, click and key
 * listeners. Public positions are logical (adapter order) and container indices are absolute; in
 * right-to-left layouts the two are mirrored. Adapter, size and alpha changes all go through
 * populateLayout, which then posts a runnable that scrolls to and refocuses the locked child.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.evravan.util.ComigoUtils;
import com.evravan.util.ViewUtils;

public class AdapteredHorizontalScrollView extends HorizontalScrollView {
	private static final String TAG = AdapteredHorizontalScrollView.class.getSimpleName();
    
    private LinearLayout mContainerLinearLayout;
    
    private BaseAdapter mAdapter;
    
    private boolean mIsRtl;
    
    private int mItemCount;
    
    private int mAdapterPosition = -1;
    
    private int mUnselectedAlpha;
    
    private AdapterView.OnItemSelectedListener mOnItemSelectedListenr;
    
    private AdapterView.OnItemClickListener mOnItemClickListener;
    
    private OnKeyListener mOnKeyListener;
    
    public AdapteredHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int[] attrsArray = { android.R.attr.unselectedAlpha };
        TypedArray typedArray = context.obtainStyledAttributes(attrs, attrsArray);
        // The float attribute is scaled to 0..255, e.g. 0.5 gives 127; the default 1.0 gives 255,
        // so unselected items stay opaque and setLockedFocusView skips all alpha changes.
        float presetFloat = typedArray.getFloat(0, 1.0f /* default 1.0f */);
        int presetFloatAsInt = (int) (presetFloat * 255);
        if (presetFloatAsInt > 255) {
            presetFloatAsInt = 255;
        }
        mUnselectedAlpha = presetFloatAsInt;
        typedArray.recycle();
        mIsRtl = ComigoUtils.isRightToLeft(context);
        setHorizontalFadingEdgeEnabled(true);
        setHorizontalScrollBarEnabled(false);
        mContainerLinearLayout = new LinearLayout(context);
        mContainerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        mContainerLinearLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        ViewUtils.setViewEnabled(mContainerLinearLayout, false);
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // addViewInLayout makes the container the scroll view's single child without requesting a
        // layout pass.
        addViewInLayout(mContainerLinearLayout, 0, containerLayoutParams);
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    public AdapteredHorizontalScrollView(Context context) {
        this(context, null);
    }

    public AdapteredHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.horizontalScrollViewStyle);
    }
    
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListenr = listener;
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
    
    public void setUnselectedAlpha(int alpha) {
        if (mUnselectedAlpha != alpha) {
            mUnselectedAlpha = alpha;
            populateLayout();
        }
    }
    
    public View getLockedFocusView() {
    	View v = null;
    	Object obj = mContainerLinearLayout.getTag();
    	if (obj instanceof View) {
    		v = (View) obj;
    	}
        return v;
    }
    
    /**
     * An out-of-range index gives a null child from getChildAt, which the private overload
     * ignores.
     */
    public void setLockedFocusView(int logicalIndex) {
    	int absoluteIndex = getAbsoluteIndex(logicalIndex);
        View v = mContainerLinearLayout.getChildAt(absoluteIndex);
        setLockedFocusView(v, absoluteIndex);
    }
    
    /**
     * Acts only for a non-null view that differs from the current one. The old child is faded back
     * to the unselected alpha and the new one made fully opaque, and mAdapterPosition records the
     * absolute index.
     */
    private void setLockedFocusView(View newLockedView, int absoluteIndex) {
        if (newLockedView != null && newLockedView != this.getLockedFocusView()) {
            View currLockedFocusedChild = this.getLockedFocusView();
            if (currLockedFocusedChild != null && mUnselectedAlpha != 255) {
                ViewUtils.setViewAlpha(currLockedFocusedChild, mUnselectedAlpha);
            }
            this.mContainerLinearLayout.setTag(newLockedView);
            if (mUnselectedAlpha != 255) {
                ViewUtils.setViewAlpha(newLockedView, 255);
            }
            this.mAdapterPosition = absoluteIndex;
        }
    }
    
    /**
     * The stored key listener receives the currently selected child, which is null when the
     * position is -1. Its return value is ignored, so super always handles the key as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mOnKeyListener != null) {
            mOnKeyListener.onKey(mContainerLinearLayout.getChildAt(getAbsoluteSelectedPosition()), keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The listener is kept instead of being passed to super, so it is reached only through
     * onKeyDown.
     */
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        mOnKeyListener = l;
    }
    
    /**
     * A solid color of 0 tells the framework there is no opaque background, so the fading edges
     * enabled in the constructor are drawn translucent.
     */
    @Override
    public int getSolidColor() {
        return 0;
    }
    
    private void populateLayout() {
    	// Clearing the tag makes setLockedFocusView treat the rebound selected view as new even
    	// when getView returns the same object; otherwise the identity check would skip it and its
    	// alpha would not be restored.
    	mContainerLinearLayout.setTag(null);
        int currentAbsoluteIndex;
        if (mAdapter != null) {
            currentAbsoluteIndex = mAdapterPosition;
        } else {
            currentAbsoluteIndex = -1;
        }
        // With RTL and 5 items, absolute 1 becomes logical 3. A position of -1 becomes 5, which
        // matches no i.
        int currentLogicalIndex = getLogicalIndex(currentAbsoluteIndex);
        // mItemCount is nonzero only after an adapter has been set, so mAdapter is not null
        // whenever this loop runs.
        for (int i = 0; i < mItemCount; i++) {
            View v = mContainerLinearLayout.getChildAt(i);
            final boolean viewInLayout = (v != null);
            v = mAdapter.getView(i, v, mContainerLinearLayout);
            if (currentLogicalIndex == i) {
                setLockedFocusView(v, currentAbsoluteIndex);
            } else {
                ViewUtils.setViewAlpha(v, mUnselectedAlpha);
            }
            // An existing child is removed and re-added so the container keeps one view per item.
            // Listeners are attached only when there was no child at i to pass as the convert
            // view.
            if (viewInLayout) {
                mContainerLinearLayout.removeViewAt(i);
            } else {
                v.setOnFocusChangeListener(mOnFocusChangeListener);
                v.setOnClickListener(mOnClickListener);
                v.setOnKeyListener(mChildrenOnKeyListener);
            }
            // In RTL each view is inserted at 0, so on an empty container items 0, 1, 2 end up in
            // order 2, 1, 0.
            mContainerLinearLayout.addView(v, mIsRtl ? 0 : i);
        }
        // Posted so the scroll and refocus run after the rebuilt children have been laid out and
        // getLeft has real values.
        post(mPostPopulateRunnable);
    }
    
    /**
     * The mapping is its own inverse: with 5 items 0↔4, 1↔3, 2↔2. getAbsoluteIndex below uses the
     * same formula.
     */
    private int getLogicalIndex(int absoluteIndex) {
        return mIsRtl ? ((getCount() - 1) - absoluteIndex) : absoluteIndex;
    }

    private int getAbsoluteIndex(int logicalIndex) {
        return mIsRtl ? (getCount() - logicalIndex - 1) : logicalIndex;
    }
    
    /**
     * When a child gains focus while a different child is locked, focus is pushed back to the
     * locked one, so only setSelection can move the selection. Otherwise the logical position is
     * reported with a null parent.
     */
    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
            	View tag = getLockedFocusView();
            	if (tag instanceof View && v != tag) {
            		ViewUtils.focusView((View)tag);
            	} else {
	                int position = mContainerLinearLayout.indexOfChild(v);
	                if (mOnItemSelectedListenr != null) {
	                    mOnItemSelectedListenr.onItemSelected(null, v, getLogicalIndex(position), v.getId());
	                }
            	}
            }
        }
    };
    
    /**
     * Reports the logical index and the view's id; the parent argument is always null.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                int position = mContainerLinearLayout.indexOfChild(v);
                mOnItemClickListener.onItemClick(null, v, getLogicalIndex(position), v.getId());
            }
        }
    };
    
    /**
     * Handles only ACTION_DOWN. Up and down always count as leaving the strip, while left and
     * right count only on the first or last container child. Returning false at an edge lets the
     * event move focus elsewhere.
     */
    private final OnKeyListener mChildrenOnKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
        	 if (mAdapter == null) {
                 return false;
             }
             boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
             if (isDown) {
            	 boolean isOutsideUp = (keyCode == KeyEvent.KEYCODE_DPAD_UP);
                 boolean isOutsideDown = (keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                 boolean isOutsideLeft = (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && 0 == mContainerLinearLayout.indexOfChild(v));
                 boolean isOutsideRight = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (mContainerLinearLayout.getChildCount() - 1) == mContainerLinearLayout.indexOfChild(v));
                 if ((isOutsideDown || isOutsideUp || isOutsideLeft || isOutsideRight) && !v.isFocused()) {
                     if (mOnItemSelectedListenr != null) {
                         mOnItemSelectedListenr.onNothingSelected(null);
                     }
                 }
                 if (isOutsideLeft || isOutsideRight) {
                     return false;
                 }
                 // Falls back to the child's own index when nothing has been locked yet.
                 int selectedPosition = (mAdapterPosition >= 0 ? mAdapterPosition : mContainerLinearLayout.indexOfChild(v));
                 // selectedPosition is absolute, so left always goes to the visual left neighbour.
                 // Example: RTL, 5 items, absolute 2 → 1 → logical 3 → setSelection(3) → absolute
                 // 1.
                 if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                     setSelection(getLogicalIndex(selectedPosition - 1));
                     return true;
                 } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                     setSelection(getLogicalIndex(selectedPosition + 1));
                     return true;
                 } else {
                	 // Up and down relock the current child and return false so focus can leave
                	 // vertically; other keys go to the scroll view's own key handling.
                	 if (isOutsideUp || isOutsideDown) {
                		 setLockedFocusView(getLogicalIndex(selectedPosition));
                	 } else {
                		 AdapteredHorizontalScrollView.this.onKeyDown(keyCode, event);
                	 }
                     return false;
                 }
             } else {
                 return false;
             }
        }
    };
    
    private final Runnable mPostPopulateRunnable = new Runnable() {
        @Override
        public void run() {
        	int position = (mAdapter == null ? -1 : mAdapterPosition);
        	// With no selection the index is -1, getChildAt returns null and the scroll goes to 0.
        	View selectedChild = mContainerLinearLayout.getChildAt(position);
        	// Scrolls so the selected child's left edge is at the start of the view.
        	scrollTo(selectedChild != null ? selectedChild.getLeft() : 0, 0);
            invalidate();
            // Focus is restored only if the scroll view itself holds focus.
            if(isFocused()){
            	View lockedView = getLockedFocusView();
            	ViewUtils.focusView(lockedView);
            }
        }
    };
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero-sized view is not rebuilt; the count is refreshed from the adapter before
        // populating.
        if (w > 0 && h > 0) {
            if (mAdapter != null) {
                mItemCount = mAdapter.getCount();
            }
            populateLayout();
        }
    }
    
    public ListAdapter getAdapter() {
        return mAdapter;
    }
    
    public View getSelectedView() {
        // Returns null when no adapter is set or no position is locked.
        return mAdapter != null ? mContainerLinearLayout.getChildAt(mAdapterPosition) : null;
    }
    
    /**
     * The observer is unregistered from the old adapter first so its changes no longer trigger
     * rebuilds. All children are removed so populateLayout creates fresh views and attaches
     * listeners.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mContainerLinearLayout.removeAllViews();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
            mItemCount = mAdapter.getCount();
            populateLayout();
        } else {
            mItemCount = 0;
        }
    }
    
    /**
     * Locks the child, then focuses it; if focusView reports failure, requestFocusFromTouch is
     * tried, which can take focus even in touch mode.
     */
    public void setSelection(int logicalPosition) {
    	setLockedFocusView(logicalPosition);
    	View child = getLockedFocusView();
        if (!ViewUtils.focusView(child)) {
        	if(child!=null){
        		child.requestFocusFromTouch();
        	}
        }
    }
    
    /**
     * Refocuses the locked child without changing the selection.
     */
    public void invalidateSelection() {
    	View child = getLockedFocusView();
        ViewUtils.focusView(child);
    }

    /**
     * A view outside the container gives absolute -1, which locks nothing; the current locked
     * child is then refocused.
     */
    public void setSelection(View selectedView) {
    	if(selectedView!=null){
	        int absoluteIndex = mContainerLinearLayout.indexOfChild(selectedView);
	        setSelection(getLogicalIndex(absoluteIndex));
    	}
    }
    
    public int getCount() {
        // Cached count, updated only by setAdapter, size changes and data-set callbacks.
        return mItemCount;
    }
    
    /**
     * @return absolute position
     */
    public int getAbsoluteSelectedPosition() {
        // Gives 0 when no adapter is set but -1 when an adapter is set and nothing is locked,
        // since mAdapterPosition starts at -1.
        return mAdapter != null ? mAdapterPosition : 0;
    }
    
    /**
     * @return logic position
     */
    public int getLogicalSelectedPosition() {
        return mAdapter != null ? getLogicalIndex(mAdapterPosition) : 0;
    }
    
    @Override
    public int indexOfChild(View child) {
        // Indexes the container's children, not the scroll view's own. A view not found gives -1
        // in LTR but getCount() in RTL.
        return mContainerLinearLayout != null ? getLogicalIndex(mContainerLinearLayout.indexOfChild(child)) : -1;
    }
    
    /**
     * @return logic position
     */
    public int indexOfChild(int id) {
    	// findViewById also matches nested views; a match that is not a direct container child
    	// yields the not-found result above.
    	View v = mContainerLinearLayout.findViewById(id);
        return indexOfChild(v);
    }
    
    /**
     * Takes an absolute container index with no RTL mirroring.
     */
    public View getContainerChildAt(int index){
    	return mContainerLinearLayout!=null ? mContainerLinearLayout.getChildAt(index) : null;
    }
    
    public void focusContainerViewById(int id) {
    	int count = mContainerLinearLayout.getChildCount();
    	for(int i = 0; i < count; i++){
    		View v = mContainerLinearLayout.getChildAt(i);
    		// Every child with a matching id is selected in turn, so the last match wins.
    		if(v!=null && v.getId()==id){
    			setSelection(v);
    		}
    	}
    }
    
    public int getContainerChildCount() {
    	return mContainerLinearLayout!=null ? mContainerLinearLayout.getChildCount() : -1;
    }
    
    /**
     * Keeps the same logical item selected across a count change, or drops the selection if that
     * item no longer exists.
     */
    private void refreshItemCount() {
        // Must run before mItemCount changes because getLogicalIndex uses getCount. Example: RTL,
        // absolute 1 of 5 is logical 3; with 7 items it becomes absolute 3, and with 3 items it
        // becomes -1.
        int logicalIndex = getLogicalIndex(mAdapterPosition);
        boolean hasPosition = mAdapterPosition >= 0 && mAdapterPosition < mItemCount;
        mItemCount = mAdapter.getCount();
        mAdapterPosition = (hasPosition && logicalIndex < mItemCount) ? getAbsoluteIndex(logicalIndex) : -1;
    }
    
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Children are cleared first so populateLayout creates fresh views with listeners
            // attached.
            mContainerLinearLayout.removeAllViews();
            refreshItemCount();
            populateLayout();
        }
        
        @Override
        public void onInvalidated() {
            mContainerLinearLayout.removeAllViews();
            refreshItemCount();
            populateLayout();
        }
        
    };
}
