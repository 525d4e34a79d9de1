/*
 * A dialog showing a progress layout with an optional label; every constructor ends in the
 * three-argument one, which picks the extra-dim style when asked.
 */
package com.selnolix.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnolix.sdk.R;

public class CleanProgressDialog extends Dialog {
	private TextView mProgressDialogLabel;

	public CleanProgressDialog(Context context) {
		this(context, null, false);
	}

	public CleanProgressDialog(Context context, String title) {
		this(context, title, false);
	}

	public CleanProgressDialog(Context context, boolean extraDim) {
		this(context, null, extraDim);
	}

	public CleanProgressDialog(Context context, String title, boolean extraDim) {
		super(context, extraDim ? R.style.CleanProgressDialog_ExtraDim : R.style.CleanProgressDialog);
		setContentView(R.layout.clean_progress_dialog);
		mProgressDialogLabel = (TextView) findViewById(R.id.clean_progress_dialog_label);
		setText(title);
	}

	public void setText(String text) {
		// Null or empty text hides the label with GONE so it takes no space, and a later non-empty
		// call shows it again.
		if (text != null && !text.isEmpty()) {
			mProgressDialogLabel.setText(text);
			mProgressDialogLabel.setVisibility(View.VISIBLE);
		} else {
			mProgressDialogLabel.setVisibility(View.GONE);
		}
	}
}
