/*
 * Composes a horizontal row from an inflated layout holding a text view and a checkbox; text
 * methods delegate to the text view and the check state lives only in the checkbox.
 */
package com.selnolix.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolix.sdk.R;
import com.evravan.util.ViewUtils;

/**
 * Checked TextView like CheckedTextView
 */
public class CheckedTextViewAlternative extends LinearLayout {
	private CheckBox mCheckBox;
	private TextView mTextView;

	public CheckedTextViewAlternative(Context context) {
		this(context, null);
	}

	public CheckedTextViewAlternative(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Resources res = getResources();
		// The view sets its own layout params, full width with a fixed height and a bottom gap
		// between rows; a parent that passes params when adding the view replaces them.
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
			res.getDimensionPixelSize(R.dimen.checked_textview_height));
		lp.bottomMargin = res.getDimensionPixelSize(R.dimen.checked_textview_inner_gap);
		setLayoutParams(lp);
		setBackgroundResource(R.drawable.social_selector1);
		ViewUtils.setViewEnabled(this, true);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.checked_textview_alternative, this);
		mTextView = (TextView) findViewById(R.id.checked_text_view_alternative_text);
		ViewUtils.setViewEnabled(mTextView, false);
		mCheckBox = (CheckBox) findViewById(R.id.checked_text_view_alternative_checkbox);
		ViewUtils.setViewEnabled(mCheckBox, false);
	}

	public void setText(int textId) {
		mTextView.setText(textId);
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public CharSequence getText() {
		return mTextView.getText();
	}

	/**
	 * setChecked and toggle go through the checkbox, so a listener set with
	 * setOnCheckedChangeListener is called for these changes as well as for taps, whenever the
	 * state actually changes.
	 */
	public void setChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	public void toggle() {
		mCheckBox.toggle();
	}

	public boolean isChecked() {
		return mCheckBox.isChecked();
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mCheckBox.setOnCheckedChangeListener(listener);
	}
}
