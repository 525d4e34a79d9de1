/*
 * An AlertDialog subclass that builds its own layout through an AlertDialogViewBuilder instead of
 * using the platform alert layout. Every title, message, view, button and list setter forwards to
 * that builder. In onCreate the builder's main view becomes the dialog's content view. Button
 * clicks are wrapped so the dialog is dismissed after the caller's listener runs, and list item
 * clicks become DialogInterface callbacks whose which argument is the item position. The icon and
 * custom-title setters do nothing.
 */
package com.selnolix.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolix.sdk.R;

public class AlertDialogAlternative extends AlertDialog {
	/**
	 * Holds every view of the dialog; it is created in the constructor, so all setters can be
	 * called before the dialog is first shown.
	 */
	private AlertDialogViewBuilder mViewBuilder;

	public AlertDialogAlternative(Context context) {
		// Without an explicit theme the dialog uses R.style.ThemeDialogAlert.
		this(context, R.style.ThemeDialogAlert);

	}

	public AlertDialogAlternative(Context context, int theme) {
		super(context, theme);
		mViewBuilder = new AlertDialogViewBuilder(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The display size is passed to the builder before setMarginsAndSizes, so sizing in
		// onCreate runs with the screen dimensions already known.
		Display d = getWindow().getWindowManager().getDefaultDisplay();
		mViewBuilder.initDisplaySize(d);

		mViewBuilder.setMarginsAndSizes();

		// let the dialog's input fields bring up the soft keyboard
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		// Replaces the whole window content with the builder's main view, so none of the inherited
		// AlertDialog layout is shown.
		setContentView(mViewBuilder.getMainView());
	}

	@Override
	/**
	 * Get a button view by id
	 */
	public Button getButton(int whichButton) {
		return mViewBuilder.getButton(whichButton);
	}

	@Override
	public void setButton(int whichButton, CharSequence text, final OnClickListener listener) {
		// The button id must be final to be captured by the anonymous listener below.
		final int which = whichButton;
		final OnClickListener clickListener = listener;
		View.OnClickListener listenerWithDismiss;

		// With no listener the button only closes the dialog.
		if (listener == null) {
			listenerWithDismiss = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialogAlternative.this.dismiss();
				}
			};
		} else {
			listenerWithDismiss = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The caller's listener runs before dismiss and receives the button constant
					// passed to setButton, for example BUTTON_POSITIVE.
					clickListener.onClick(AlertDialogAlternative.this, which);
					AlertDialogAlternative.this.dismiss();
				}
			};
		}

		mViewBuilder.setButton(whichButton, text, listenerWithDismiss);
	}

	/**
	 * Left empty, so icons set through either overload have no effect.
	 */
	@Override
	public void setIcon(int resId) {
	};

	@Override
	public void setIcon(Drawable icon) {
	};

	@Override
	public void setCustomTitle(View customTitleView) {
	};

	@Override
	public void setView(View view) {
		// The single-argument form adds the view with zero spacing on all four sides.
		mViewBuilder.setView(view, 0, 0, 0, 0);
	}

	@Override
	public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		mViewBuilder.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
	}

	@Override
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

	/**
	 * Adapts a DialogInterface listener to list item clicks: tapping the third row calls
	 * listener.onClick(dialog, 2). A null listener makes taps do nothing, and unlike button
	 * clicks, item clicks never dismiss the dialog.
	 */
	private AdapterView.OnItemClickListener DialogClickListenerToItemClickListener(final OnClickListener listener) {

		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (listener != null) {
					listener.onClick(AlertDialogAlternative.this, position);
				}
			}
		};
	}

	public void setListItems(Cursor cursor, String labelColumn, OnClickListener listener) {
		mViewBuilder.setListItems(cursor, labelColumn, DialogClickListenerToItemClickListener(listener));
	}

	public void setListItems(int itemsId, OnClickListener listener) {
		mViewBuilder.setListItems(itemsId, DialogClickListenerToItemClickListener(listener));
	}

	public void setListItems(CharSequence[] items, OnClickListener listener) {
		mViewBuilder.setListItems(items, DialogClickListenerToItemClickListener(listener));
	}

	public void setListItems(ListAdapter adapter, OnClickListener listener) {
		mViewBuilder.setListItems(adapter, DialogClickListenerToItemClickListener(listener));
	}

	public void setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, OnClickListener listener) {
		mViewBuilder.setSingleChoiceItems(cursor, checkedItem, labelColumn, DialogClickListenerToItemClickListener(listener));
	}

	public void setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
		mViewBuilder.setSingleChoiceItems(itemsId, checkedItem, DialogClickListenerToItemClickListener(listener));
	}

	public void setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
		mViewBuilder.setSingleChoiceItems(items, checkedItem, DialogClickListenerToItemClickListener(listener));
	}

	/**
	 * checkedItem is forwarded unchanged as the initially selected position.
	 */
	public void setSingleChoiceItems(final ListAdapter adapter, int checkedItem, final OnClickListener listener) {
		mViewBuilder.setSingleChoiceItems(adapter, checkedItem, DialogClickListenerToItemClickListener(listener));
	}

	@Override
	/**
	 * get list view- if exists
	 */
	public ListView getListView() {
		return mViewBuilder.getListView();
	}

	/**
	 * get main view. the dialog view is actually the content view of the
	 * dialog
	 */
	public ViewGroup getContentView() {
		return mViewBuilder.getMainView();
	}

	public TextView getMessageView() {
		return mViewBuilder.getMessageView();
	}

	/**
	 * get the framelayout that wraps the title- if exists
	 */
	public FrameLayout getTitleFrameView() {
		return mViewBuilder.getTitleFrameView();
	}

	/**
	 * get the actual title view- if exists
	 */
	public View getTitle() {
		return mViewBuilder.getTitle();
	}

	@Override
	public void show() {
		// On the first show, super.show triggers onCreate, which sizes again after the display
		// size is known. On later shows only this call applies any size set since the last one.
		mViewBuilder.setMarginsAndSizes();
		super.show();
	}

	/**
	 * Set size of dialog. set
	 * <code>{@link #setMaxHeight(int)}</code> and
	 * <code>{@link #setWidth(int)}</code> if you want to customize separately
	 */
	public void setSize(int width, int maxHeight) {
		// Sets width and maximum height in one call.
		mViewBuilder.setSize(width, maxHeight);
	}

	/**
	 * set custom width
	 */
	public void setWidth(int width) {
		mViewBuilder.setWidth(width);
	}

	/**
	 * set custom height
	 */
	public void setMaxHeight(int maxHeight) {
		mViewBuilder.setMaxHeight(maxHeight);
	}

	/**
	 * reset max height to default
	 */
	public void resetMaxHeight() {
		// Restores the builder's default maximum height in place of one set by setSize or
		// setMaxHeight.
		mViewBuilder.resetMaxHeight();
	}

	public void resetWidth() {
		// Restores the builder's default width in place of one set by setSize or setWidth.
		mViewBuilder.resetWidth();
	}
}
