/*
 * An Activity shown as a dialog, whose content view is built in onCreate by an
 * AlertDialogViewBuilder sized from the default display. Its public setters forward to that
 * builder, so they must be called after onCreate, when mViewBuilder is no longer null. Button
 * clicks always finish the activity after the caller's listener runs, and the back key is ignored
 * while the activity is marked not cancelable.
 */
package com.selnolix.widgets;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Use Activity, like a dialog
 */
public class AlertDialogActivity extends Activity {

	private AlertDialogViewBuilder mViewBuilder;
	private boolean mIsCancelable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mViewBuilder = new AlertDialogViewBuilder(this);
		// The builder receives the default display before setMarginsAndSizes runs and before its
		// main view is used.
		mViewBuilder.initDisplaySize(this.getWindow().getWindowManager()
				.getDefaultDisplay());
		mViewBuilder.setMarginsAndSizes();
		// The window feature is requested before setContentView, as Android requires for window
		// features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the decor background transparent so the window does not paint an opaque background
		// behind the builder's view.
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		setContentView(mViewBuilder.getMainView());
	}

	public Button getButton(int whichButton) {
		return mViewBuilder.getButton(whichButton);
	}
	
	/**
	 * Wraps the listener so finish() runs after it. A null listener still yields a button that
	 * dismisses the activity.
	 */
	public void setButton(final int whichButton, CharSequence text, final View.OnClickListener listener) {
		View.OnClickListener listenerWithDismiss;
		if (listener == null) {
	        listenerWithDismiss = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			};
	    } else {
	        listenerWithDismiss = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onClick(v);
					finish();
				}
			};
	    }
		mViewBuilder.setButton(whichButton, text, listenerWithDismiss);
	}

	public void setView(View view) {
		mViewBuilder.setView(view);
	}

	public void setView(View view, int viewSpacingLeft,
			int viewSpacingTop, int viewSpacingRight,
			int viewSpacingBottom) {
		mViewBuilder.setView(view, viewSpacingLeft, viewSpacingTop,
				viewSpacingRight, viewSpacingBottom);
	}

	public void setMessage(CharSequence message) {
		mViewBuilder.setMessage(message);
	}

	public void setMessage(int messageId) {
		mViewBuilder.setMessage(messageId);
	}

	@Override
	public void setTitle(int titleStringId) {
		mViewBuilder.setTitle(titleStringId);
	}

	@Override
	public void setTitle(CharSequence title) {
		mViewBuilder.setTitle(title);
	}

	public void setTitle(View view) {
		mViewBuilder.setTitle(view);
	}

	public void setListItems(Cursor cursor, String labelColumn,
			final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setListItems(cursor, labelColumn, listener);
	}

	public void setListItems(int itemsId, final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setListItems(itemsId, listener);
	}

	public void setListItems(CharSequence[] items,
			final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setListItems(items, listener);
	}

	public void setListItems(ListAdapter adapter,
			final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setListItems(adapter, listener);
	}

	public void setSingleChoiceItems(Cursor cursor, int checkedItem,
			String labelColumn, final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setSingleChoiceItems(cursor, checkedItem, labelColumn,
				listener);
	}

	public void setSingleChoiceItems(int itemsId, int checkedItem,
			final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setSingleChoiceItems(itemsId, checkedItem, listener);
	}

	public void setSingleChoiceItems(CharSequence[] items, int checkedItem,
			final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setSingleChoiceItems(items, checkedItem, listener);
	}

	public void setSingleChoiceItems(ListAdapter adapter,
			int checkedItem, final AdapterView.OnItemClickListener listener) {
		mViewBuilder.setSingleChoiceItems(adapter, checkedItem, listener);
	}

	public void setSize(int width, int maxHeight) {
		mViewBuilder.setSize(width, maxHeight);
	}

	public void setWidth(int width) {
		mViewBuilder.setWidth(width);
	}

	public void setMaxHeight(int maxHeight) {
		mViewBuilder.setMaxHeight(maxHeight);
	}

	public void resetMaxHeight() {
		mViewBuilder.resetMaxHeight();
	}

	public void resetWidth() {
		mViewBuilder.resetWidth();
	}
	
	public ListView getListView(){
		return mViewBuilder.getListView();
	}
	
	/**
	 * Returns the builder's root view, the same one passed to setContentView.
	 */
	public ViewGroup getContentView() {
		return mViewBuilder.getMainView();
	}
	
	/**
	 * Takes effect on the next back press; the default is cancelable.
	 */
	public void setCancelable(boolean flag) {
		this.mIsCancelable = flag;
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, so when not cancelable the back key does
		// nothing.
		if(mIsCancelable) {
			super.onBackPressed();
		}
	}
}
