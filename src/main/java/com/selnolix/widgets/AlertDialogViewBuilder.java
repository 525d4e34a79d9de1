/*
 * Inflates one of two alert-dialog layouts, picked by ComigoUtils.isComigoBox(), and fills in its
 * title, message, custom content view, list and up to three buttons. Each setter shows or hides
 * its part and records that in a matching mVis flag. Those flags drive setVerticalMargins, which
 * sets the bottom gaps and the body background, and setButtonMargins, which sets the gaps between
 * buttons and the button panel's visibility. Sizes pass through setDialogSize, which clamps width
 * and maximum height to 92% of the display once initDisplaySize has run, and centres the dialog
 * vertically with padding. Callers take the finished tree from getMainView.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnolix.sdk.R;
import com.evravan.util.ComigoUtils;

public class AlertDialogViewBuilder {
	private Context mContext;
	private LinearLayout mMainView;
	private View mCurrentTitle;
	private FrameLayout mTitleFrame;
	private FrameLayout mContentFrame;
	private TextView mDialogMessage;
	private ListView mListView;
	private LinearLayout mButtonPanel;
	private View mDialogBody;
	/**
	 * Pixel width applied to both the title frame and the dialog body; setButtonMargins may
	 * replace it unless mManualSetWidth is true.
	 */
	private int mCurrentWidth;
	private int mMaxHeight;
	/**
	 * Height used to work out the vertical centring padding; it starts equal to mMaxHeight, so the
	 * padding is zero until initDisplaySize supplies the real display height.
	 */
	private int mScreenHeight;
	private boolean mVisButtonRight = false;
	private boolean mVisButtonCenter = false;
	private boolean mVisButtonLeft = false;
	private boolean mVisFrameView = false;
	private boolean mVisTitle = false;
	private boolean mVisMessage = false;
	private boolean mVisListView = false;
	/**
	 * Becomes true once setSize or setWidth changes the width, which stops setButtonMargins from
	 * replacing it automatically; resetWidth clears it.
	 */
	private boolean mManualSetWidth;
	/**
	 * For example, a 1080-pixel-high display gives a recommended maximum of (int)(1080 * 0.92) =
	 * 993.
	 */
	private static final float MAX_DIMENSION_PERCENTAGE = 0.92f;
	/**
	 * MAX_VALUE makes the Math.min calls in setDialogSize leave sizes unchanged until
	 * initDisplaySize is called.
	 */
	private int mMaxRecommendedScreenHeight = Integer.MAX_VALUE;
	private int mMaxRecommendedScreenWidth = Integer.MAX_VALUE;
	private Resources mResources;
	/**
	 * Read once per instance and shared by the inner adapters, which pick their dimension
	 * resources from it.
	 */
	private boolean mIsComigoBox = ComigoUtils.isComigoBox();

	public AlertDialogViewBuilder(Context context) {
		mContext = context;
		mResources = mContext.getResources();
		if (mIsComigoBox) {
			mMaxHeight = mResources.getDimensionPixelSize(R.dimen.dialog_max_height);
			mCurrentWidth = mResources.getDimensionPixelSize(R.dimen.dialog_width);			
			// Inflated with no parent, so the caller must attach getMainView() to a window or
			// container.
			mMainView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.alert_dialog, null);
		} else {
			mMaxHeight = mResources.getDimensionPixelSize(R.dimen.non_comigo_dialog_max_height);
			mCurrentWidth = mResources.getDimensionPixelSize(R.dimen.non_comigo_dialog_width);			
			mMainView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.non_comigo_alert_dialog, null);
		}
		// Makes (mScreenHeight - mMaxHeight) / 2 in setDialogSize zero before any display is
		// known.
		mScreenHeight = mMaxHeight;
		mContentFrame = (FrameLayout) mMainView.findViewById(R.id.dialogContent);
		mDialogMessage = (TextView) mMainView.findViewById(R.id.dialogMessage);
		mListView = (ListView) mMainView.findViewById(R.id.dialogList);
		mTitleFrame = (FrameLayout) mMainView.findViewById(R.id.dialogTitle);
		mButtonPanel = (LinearLayout) mMainView.findViewById(R.id.buttonPanel);
		mDialogBody = mMainView.findViewById(R.id.dialogBody);
		mManualSetWidth = false;
	}

	/**
	 * Only stores the limits and does not resize anything itself; they take effect at the next
	 * setDialogSize call, such as one made by a size setter, setButton or setMarginsAndSizes.
	 */
	public void initDisplaySize(Display display) {
		mMaxRecommendedScreenHeight = (int) (((float)display.getHeight()) * MAX_DIMENSION_PERCENTAGE);
		mMaxRecommendedScreenWidth = (int) (((float)display.getWidth()) * MAX_DIMENSION_PERCENTAGE);
		mScreenHeight = display.getHeight();
	}
	
	/**
	 * The clamped values are written back to the fields, so a later larger setWidth is clamped
	 * again. Example: screen height 1080 and max height 600 give 240 pixels of padding at both top
	 * and bottom. Widths are applied only where the inflated views already have layout params.
	 */
	private void setDialogSize() {
		mMaxHeight = Math.min(mMaxHeight, mMaxRecommendedScreenHeight);
		mCurrentWidth = Math.min(mCurrentWidth, mMaxRecommendedScreenWidth);
		int tempHeight = (mScreenHeight - mMaxHeight) / 2;
		mMainView.setPadding(0, tempHeight, 0, tempHeight);
		ViewGroup.LayoutParams params = mTitleFrame.getLayoutParams(); 
		if (params != null) {
			params.width = mCurrentWidth;
			mTitleFrame.setLayoutParams(params);
		}
		params = mDialogBody.getLayoutParams(); 
		if (params != null) {
			params.width = mCurrentWidth;
			mDialogBody.setLayoutParams(params);
		}
	}
	
	/**
	 * tempButton1 is whichever button is on the left: the negative button in right-to-left layouts
	 * and the positive one otherwise. This matches the mapping in setButtonVisibility.
	 */
	private void setButtonMargins() {
		int tempMargin;
		Button tempButton1;
		
		if (ComigoUtils.isRightToLeft()) {
			tempButton1 = getButton(DialogInterface.BUTTON_NEGATIVE);
		} else {
			tempButton1 = getButton(DialogInterface.BUTTON_POSITIVE);
		}
		Button tempButton2 = getButton(DialogInterface.BUTTON_NEUTRAL);
		if (mIsComigoBox) {
			tempMargin = mResources.getDimensionPixelSize(R.dimen.dialog_button_gap);
		} else {
			tempMargin = mResources.getDimensionPixelSize(R.dimen.non_comigo_dialog_button_gap);
		}
		LinearLayout.LayoutParams params;
		
		params = (LinearLayout.LayoutParams)tempButton1.getLayoutParams();
		// The left button gets a trailing gap only when another button follows it. Example: left
		// and right visible, centre hidden, gives the left button a gap of tempMargin and leaves
		// the centre button's margins alone. A hidden button's margins are not changed.
		if (mVisButtonLeft && (mVisButtonRight || mVisButtonCenter)) {
			params.setMargins(0, 0, tempMargin, 0);			
		} else if (mVisButtonLeft) {
			params.setMargins(0, 0, 0, 0);		
		}
		tempButton1.setLayoutParams(params);
		params = (LinearLayout.LayoutParams)tempButton2.getLayoutParams();
		if (mVisButtonCenter && mVisButtonRight) {
			params.setMargins(0, 0, tempMargin, 0);			
		} else if (mVisButtonCenter) {
			params.setMargins(0, 0, 0, 0);		
		}
		tempButton2.setLayoutParams(params);		
		mButtonPanel.setVisibility(!(mVisButtonLeft || mVisButtonRight || mVisButtonCenter) ? View.GONE : View.VISIBLE);
		// On the box layout, an automatic width switches to dialog_width_extra when all three
		// buttons show, and back to dialog_width otherwise.
		if (mIsComigoBox && !mManualSetWidth) {
			if (mVisButtonLeft && mVisButtonRight && mVisButtonCenter) {
				mCurrentWidth = mResources.getDimensionPixelSize(R.dimen.dialog_width_extra);
			} else {
				mCurrentWidth = mResources.getDimensionPixelSize(R.dimen.dialog_width);
			}
			setDialogSize();
		}
	}

	/**
	 * Parts stack in the order message, content frame, list, buttons. Each visible part gets
	 * gapSmall below it if another content part follows, gapLarge if only buttons follow, and 0 if
	 * it is last. Example: message, list and buttons give the message gapSmall and the list
	 * gapLarge.
	 */
	private void setVerticalMargins() {
		int gapSmall;
		if (mIsComigoBox) {
			gapSmall = mResources.getDimensionPixelSize(R.dimen.dialog_gap_small);
		} else {
			gapSmall = mResources.getDimensionPixelSize(R.dimen.non_comigo_dialog_gap_small);
		}
		int gapLarge;
		if (mIsComigoBox) {
			gapLarge = mResources.getDimensionPixelSize(R.dimen.dialog_gap_large);
		} else {
			gapLarge = mResources.getDimensionPixelSize(R.dimen.non_comigo_dialog_gap_large);
		}
		boolean tempHasButtons = false;

		if (mVisButtonCenter || mVisButtonLeft || mVisButtonRight) {
			tempHasButtons = true;
		}
		LinearLayout.LayoutParams params;
		// A visible title selects the body background that joins a header; otherwise the
		// header-less one is used.
		if (mVisTitle) {
			mDialogBody.setBackgroundResource(R.drawable.pop_up_main);
		} else {
			mDialogBody.setBackgroundResource(R.drawable.pop_up_no_header);
		}
		if (mVisMessage) {
			params = (LinearLayout.LayoutParams)mDialogMessage.getLayoutParams();
			if (mVisFrameView || mVisListView) {
				params.bottomMargin = gapSmall;
			} else if (tempHasButtons) {
				params.bottomMargin = gapLarge;
			} else {
				params.bottomMargin = 0;
			}
			mDialogMessage.setLayoutParams(params);
		}
		if (mVisFrameView) {
			params = (LinearLayout.LayoutParams)mContentFrame.getLayoutParams();
			if (mVisListView) {
				params.bottomMargin = gapSmall;
			} else if (tempHasButtons) {
				params.bottomMargin = gapLarge;			
			} else {
				params.bottomMargin = 0;
			}
			mContentFrame.setLayoutParams(params);
		}
		if (mVisListView) {
			params = (LinearLayout.LayoutParams)mListView.getLayoutParams();
			if (tempHasButtons) {
				params.bottomMargin = gapLarge;			
			} else {
				params.bottomMargin = 0;
			}
			mListView.setLayoutParams(params);
		}
	}
	/**
	 * Maps the DialogInterface constants to android.R.id.button1, button2 and button3 in the main
	 * view; any other value returns null.
	 */
	public Button getButton (int whichButton) {
		Button button = null;
		switch (whichButton) {
			case DialogInterface.BUTTON_POSITIVE:
				button = (Button) mMainView.findViewById(android.R.id.button1);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				button = (Button) mMainView.findViewById(android.R.id.button2);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				button = (Button) mMainView.findViewById(android.R.id.button3);
				break;	
		}
		return button;
	}
	
	/**
	 * Turns a logical button into a screen position: positive is on the left and negative on the
	 * right, swapped in right-to-left layouts; neutral is always the centre.
	 */
	private void setButtonVisibility (int whichButton, boolean visibility) {
		Button tempButton = getButton (whichButton);
		if (tempButton != null) {
			tempButton.setVisibility (visibility ? View.VISIBLE : View.GONE);
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					if (ComigoUtils.isRightToLeft()) {
						mVisButtonRight = visibility;
					} else {
						mVisButtonLeft = visibility;
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					if (ComigoUtils.isRightToLeft()) {
						mVisButtonLeft = visibility;
					} else {
						mVisButtonRight = visibility;
					}
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					mVisButtonCenter = visibility;
					break;
			}
		}
	}
	
	/**
	 * setDialogSize runs first so the size is clamped; setButtonMargins may then change the width
	 * and resize again; vertical margins come last because they depend on whether any button is
	 * visible.
	 */
	public void setMarginsAndSizes() {
		setDialogSize();
		setButtonMargins();
		setVerticalMargins();
	}
	/**
	 * Null or empty text hides the button and leaves its old text and listener in place. Layout is
	 * recomputed only when whichButton names one of the three buttons.
	 */
	public void setButton(int whichButton, CharSequence text, final OnClickListener listener) {
		final Button tempButton = getButton(whichButton);
		if (tempButton != null) {
			if ((text == null) || (text.length() == 0)) {
				setButtonVisibility (whichButton, false);
	        } else {
	        	setButtonVisibility (whichButton, true);
	        	// Set the button's text
	            tempButton.setText(text);

	            // Set the button's OnClickListener
	        	tempButton.setOnClickListener(listener);
	        }
	        setMarginsAndSizes();
	    }
	}

	public void setView(View view) {
		setView(view, 0, 0, 0, 0);
	}
	
	/**
	 * Clears the frame first so at most one content view is held. A view without layout params is
	 * added filling the frame in both directions.
	 */
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
            int viewSpacingRight, int viewSpacingBottom) {
		mContentFrame.removeAllViews();
		if (view == null) {
			mContentFrame.setVisibility(View.GONE);
			mVisFrameView = false;
			setVerticalMargins();
		} else {
			mContentFrame.setVisibility(View.VISIBLE);
			mVisFrameView = true;
			mContentFrame.setPadding(viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
			LayoutParams params = view.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			mContentFrame.addView(view, params);
			setVerticalMargins();
		}
	}
	
	public void setMessage (CharSequence message) {
		if ((message == null) || (message.length() == 0)) {
			mDialogMessage.setVisibility(View.GONE);
			mVisMessage = false;
		} else {
			mDialogMessage.setText(message);
			mDialogMessage.setVisibility(View.VISIBLE);
			mVisMessage = true;
		}
		setVerticalMargins();
	}
	
	/**
	 * getString only checks that the id exists; an unknown id throws NotFoundException, which
	 * hides the message instead of passing the exception on.
	 */
	public void setMessage (int messageId) {
		try {
			mResources.getString(messageId);
			mDialogMessage.setText(messageId);
			mDialogMessage.setVisibility(View.VISIBLE);
			mVisMessage = true;
		} catch (NotFoundException nfe) {
			mDialogMessage.setVisibility(View.GONE);
			mVisMessage = false;
		}
		setVerticalMargins();
	}
	
	public void setTitle(int titleStringId) {
		// Unlike setMessage(int), an unknown id here is not caught and its NotFoundException
		// reaches the caller.
		setTitle(mResources.getString(titleStringId));
	}
	
	public void setTitle(CharSequence title) {
		TextView tempView = null;
		// Null or empty text leaves tempView null, so setTitle(View) hides the title frame.
		if (title != null && title.length() > 0) {
			if (mIsComigoBox) {
				tempView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_title_text, null);
			} else {
				tempView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.non_comigo_alert_dialog_title_text, null);
			}
			tempView.setText(title);
		}
		setTitle(tempView);
	}
	
	public void setTitle(View view) {
		mTitleFrame.removeAllViews();
		// Kept for getTitle, which returns null while no title is shown.
		mCurrentTitle = view;
		if (view == null) {
			mTitleFrame.setVisibility(View.GONE);
			mVisTitle = false;
		} else {
			mTitleFrame.addView(view);
			mTitleFrame.setVisibility(View.VISIBLE);
			mVisTitle = true;
		}
		setVerticalMargins();
	}
	
	/**
	 * Plain lists pass checkedItem 0, so the first row is marked checked and scrolled into place.
	 */
	public void setListItems(Cursor cursor, String labelColumn, OnItemClickListener listener) {
		ListAdapter listAdapter = new ChoiceCursorAdapter(mContext, 
				(mIsComigoBox ? R.layout.alert_dialog_list_item : R.layout.non_comigo_alert_dialog_list_item), 
				cursor, new String[] { labelColumn }, new int[] { android.R.id.text1 }, false);
		innerSetList(listAdapter, 0, listener);
	}
	
	public void setListItems(int itemsId, OnItemClickListener listener) {
		CharSequence[] tempItems = mResources.getTextArray(itemsId);
		setListItems(tempItems, listener);
	}
	
	public void setListItems(CharSequence[] items, OnItemClickListener listener) {
        ListAdapter listAdapter = new ChoiceArrayAdapter(mContext, 
        		(mIsComigoBox ? R.layout.alert_dialog_list_item : R.layout.non_comigo_alert_dialog_list_item),
        		android.R.id.text1, items, false);
        innerSetList(listAdapter, 0, listener);
	}
	
	public void setListItems(ListAdapter adapter, OnItemClickListener listener) {
        innerSetList(adapter, 0, listener);
	}
	
	public void setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, OnItemClickListener listener) {
		ListAdapter listAdapter = new ChoiceCursorAdapter(mContext, 
				(mIsComigoBox ? R.layout.spinner_dialog_list_item : R.layout.non_comigo_spinner_dialog_list_item),
				cursor, new String[] { labelColumn }, new int[] { android.R.id.text1 }, true);
		innerSetList(listAdapter, checkedItem, listener);
	}
	
	public void setSingleChoiceItems(int itemsId, int checkedItem, OnItemClickListener listener) {
		CharSequence[] tempItems = mResources.getTextArray(itemsId);
		setSingleChoiceItems(tempItems, checkedItem, listener);
	}
	
	public void setSingleChoiceItems(CharSequence[] items, int checkedItem, OnItemClickListener listener) {
        ListAdapter listAdapter = new ChoiceArrayAdapter(mContext, 
        		(mIsComigoBox ? R.layout.spinner_dialog_list_item : R.layout.non_comigo_spinner_dialog_list_item),
        		android.R.id.text1, items, true);
        innerSetList(listAdapter, checkedItem, listener);
	}
	
	public void setSingleChoiceItems(ListAdapter adapter, int checkedItem, OnItemClickListener listener) {
        innerSetList(adapter, checkedItem, listener);
	}
	
	/**
	 * Marks checkedItem as checked and scrolls it to sit dialog_list_selection_top pixels below
	 * the list's top edge before the click listener is attached.
	 */
	private void innerSetList(ListAdapter adapter, int checkedItem, OnItemClickListener listener) {
        mListView.setAdapter(adapter);
        mListView.setItemChecked(checkedItem, true);
        mListView.setSelectionFromTop(checkedItem, mResources.getDimensionPixelSize(R.dimen.dialog_list_selection_top));
        mListView.setOnItemClickListener(listener);
        mListView.setVisibility(View.VISIBLE);
        mVisListView = true;
        setVerticalMargins();
	}
	
	public TextView getMessageView() {
		return mDialogMessage;
	}
	
	public FrameLayout getTitleFrameView() {
		return mTitleFrame;
	}
	
	public View getTitle() {
		return mCurrentTitle;
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public ViewGroup getMainView() {
		return mMainView;
	}
	
	/**
	 * mManualSetWidth is set only when the width actually changes, so passing the current width
	 * keeps automatic button-based sizing.
	 */
	public void setSize(int width, int maxHeight) {
		if (mCurrentWidth != width) {
			mManualSetWidth = true;
		}
		mCurrentWidth = width;
		mMaxHeight = maxHeight;
		setDialogSize();
	}

	public void setWidth(int width) {
		if (mCurrentWidth != width) {
			mManualSetWidth = true;
		}
		mCurrentWidth = width;
		setDialogSize();
	}
	
	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
		setDialogSize();
	}
	
	public void resetMaxHeight() {
		setMaxHeight(mResources.getDimensionPixelSize(R.dimen.dialog_max_height));
	}
	
	/**
	 * The flag is cleared after setWidth, because setWidth sets it whenever the width differs.
	 */
	public void resetWidth() {
		setWidth(mResources.getDimensionPixelSize(R.dimen.dialog_width));
		mManualSetWidth = false;
	}

	/**
	 * For single-choice lists, each row is cast to RadioButtonAlternative and its button is sized,
	 * so the spinner row layouts must inflate to that type. The sizing happens only in newView, so
	 * recycled rows keep the size set when they were created.
	 */
	private class ChoiceCursorAdapter extends SimpleCursorAdapter {
		Resources mAdapterResources;
		boolean mIsRadioButton;
		
		public ChoiceCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean isRadioButton) {
			super(context, layout, c, from, to);
			mAdapterResources = context.getResources();
			mIsRadioButton = isRadioButton;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			if (mIsRadioButton) {
				((RadioButtonAlternative) view).setButtonDimensions(mAdapterResources.getDimensionPixelSize(mIsComigoBox ? R.dimen.radio_button_width : R.dimen.non_comigo_radio_button_width),
						mAdapterResources.getDimensionPixelSize(mIsComigoBox ? R.dimen.radio_button_height : R.dimen.non_comigo_radio_button_height));
			}
			return view;
		}
	}
	
	/**
	 * getView runs for every row shown, including recycled ones, so radio rows are resized each
	 * time. Their layouts must also inflate to RadioButtonAlternative.
	 */
	private class ChoiceArrayAdapter extends ArrayAdapter<CharSequence> {
		Resources mAdapterResources;
		boolean mIsRadioButton;
		
		public ChoiceArrayAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects, boolean isRadioButton) {
			super(context, resource, textViewResourceId, objects);
			mAdapterResources = context.getResources();
			mIsRadioButton = isRadioButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (mIsRadioButton) {
				((RadioButtonAlternative) view).setButtonDimensions(mAdapterResources.getDimensionPixelSize(mIsComigoBox ? R.dimen.radio_button_width : R.dimen.non_comigo_radio_button_width),
						mAdapterResources.getDimensionPixelSize(mIsComigoBox ? R.dimen.radio_button_height : R.dimen.non_comigo_radio_button_height));
			}
			return view;
		}

	}
}
