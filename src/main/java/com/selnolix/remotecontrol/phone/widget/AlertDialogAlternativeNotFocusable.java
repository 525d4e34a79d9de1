package com.selnolix.remotecontrol.phone.widget;

import android.content.Context;
import android.view.WindowManager;

import com.selnolix.widgets.AlertDialogAlternative;

/**
 * An {@link AlertDialogAlternative} whose window does not take focus, so the screen behind it
 * keeps its focus and keyboard.
 */
public class AlertDialogAlternativeNotFocusable extends AlertDialogAlternative {

	public AlertDialogAlternativeNotFocusable(Context context) {
		super(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}
}
