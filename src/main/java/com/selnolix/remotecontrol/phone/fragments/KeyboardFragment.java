/*
 * Sends typing in a local field to the remote connection and shows the word currently being typed.
 * CustomRemoteTextWatcher, created in onCreate with this fragment as its IRcConnection, forwards
 * text changes through RemoteTextWatcher and updates mText. The key and editor-action listeners
 * send DEL and ENTER directly, and the close button hides the keyboard and tells the host
 * activity. onAttach must run before onCreateView: it casts the host to OnComigoEditTextEvent, and
 * onCreateView passes that callback to txtInput. onResume clears all text state and then reopens
 * the keyboard.
 */
package com.selnolix.remotecontrol.phone.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.selnolix.aremote.phone.R;
import com.selnolix.remotecontrol.connection.IRcConnection;
import com.selnolix.remotecontrol.fragments.BaseControlFragment;
import com.selnolix.remotecontrol.listeners.RemoteTextWatcher;
import com.selnolix.remotecontrol.phone.widget.ComigoEditText;

public class KeyboardFragment extends BaseControlFragment {
	private static final String TAG = "KeyboardFragment";

	private ComigoEditText txtInput;

	private TextView mText;

	private CustomRemoteTextWatcher mInputTextWatcher;

	private ComigoEditText.OnComigoEditTextEvent mOnComigoEditTextEvent;

	private class CustomRemoteTextWatcher extends RemoteTextWatcher {
		int lastCurIndex = -1;

		public CustomRemoteTextWatcher(IRcConnection rcConnection) {
			super(rcConnection);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);
			String str = s.toString();
			// Shows text from the last space on. For example, "hello world" has its last space at
			// index 5, so mText shows " world", leading space included. With no space, -1 is
			// clamped to 0 and the whole string is shown.
			int newCurIndex = str.lastIndexOf(' ');

			if (newCurIndex < 0)
				newCurIndex = 0;

			mText.setText(str.substring(newCurIndex));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, so a recreated view attaches the same watcher in
		// onCreateView.
		mInputTextWatcher = new CustomRemoteTextWatcher(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = inflater.inflate(R.layout.keyboard_layout, container, false);

		mText = (TextView) retView.findViewById(R.id.keyboard_text);
		txtInput = (ComigoEditText) retView.findViewById(R.id.keyboardEditText);

		txtInput.addTextChangedListener(mInputTextWatcher);
		txtInput.setSelected(true);

		txtInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only an empty field triggers this. Deleting existing text changes the field and
				// goes through the watcher, but a delete on an empty field changes nothing, so DEL
				// is sent explicitly. Returning false lets the field still handle the key itself.
				if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)
						&& txtInput.getText().toString().length() == 0) {
					sendKeyCode(KeyEvent.KEYCODE_DEL);
					Log.d(TAG, "you pressed delete");
				}
				return false;
			}
		});

		txtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

				// GO with no event sends ENTER once. With a key event, only ACTION_DOWN sends, so
				// the matching up event doesn't send a second ENTER. Every action is consumed by
				// returning true.
				if (event == null && actionId == EditorInfo.IME_ACTION_GO) {
					mText.setText("");
					sendKeyCode(KeyEvent.KEYCODE_ENTER);
				} else if (event != null && actionId == EditorInfo.IME_ACTION_GO && event.getAction() == KeyEvent.ACTION_DOWN) {
					mText.setText("");
					sendKeyCode(KeyEvent.KEYCODE_ENTER);
				}
				return true;
			}
		});

		TextView btncloseKeyboard = (TextView) retView.findViewById(R.id.keyboard_btn_close);
		btncloseKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtInput.getWindowToken(), 0);
				// The host callback receives null as its argument.
				mOnComigoEditTextEvent.onKeyboardClose(null);
			}
		});

		// mOnComigoEditTextEvent is already set here because the fragment lifecycle calls onAttach
		// before onCreateView.
		txtInput.setOnComigoEditTextEvent(mOnComigoEditTextEvent);
		return retView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the watcher's buffer before txtInput.setText(""), which fires the same watcher.
		mInputTextWatcher.clearString();
		mText.setText("");
		txtInput.setText("");

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				txtInput.requestFocus();
				InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(txtInput, InputMethodManager.SHOW_IMPLICIT);
			}
		};

		// Posting to the main-thread handler delays focus and showSoftInput until after the
		// current onResume pass.
		Handler handler = new Handler();
		handler.post(runnable);
	}

	@Override
	public void onAttach(Activity activity) {
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that doesn't implement the interface fails here with a message naming the
			// activity.
			mOnComigoEditTextEvent = (ComigoEditText.OnComigoEditTextEvent) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement a OnComigoEditTextEvent");
		}
		super.onAttach(activity);
	}
}
