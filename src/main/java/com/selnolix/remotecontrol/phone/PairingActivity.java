/*
 * Collects a pairing code and hands it back to the activity that started this one as a result.
 * onCreate wires both buttons to onClick and adds a text watcher that enables Pair only while the
 * text has exactly the length in the pairing_code_length resource. onClick first hides the soft
 * keyboard. Cancel then finishes with RESULT_CANCELED and no data. Pair finishes with RESULT_OK
 * and the typed code under PAIR_CODE_EXTRA, which the caller reads back.
 */
package com.selnolix.remotecontrol.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.selnolix.aremote.phone.R;
import com.selnolix.enhancedactionbar.ActionBarActivity;

public class PairingActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Result-intent key for the code; package-private so the launching code in this package can
     * read the extra with the same constant.
     */
    static final String PAIR_CODE_EXTRA = "PAIR_CODE_EXTRA";

    private EditText mEtPairing;

    private Button mBtnCancel;

    private Button mBtnPair;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pairing_layout);

        mEtPairing = (EditText) findViewById(R.id.pairing_et_code);
        mBtnCancel = (Button) findViewById(R.id.pairing_btn_cancel);
        mBtnPair = (Button) findViewById(R.id.pairing_btn_pair);

        mBtnCancel.setOnClickListener(this);
        mBtnPair.setOnClickListener(this);

        mEtPairing.requestFocus();
        
        final int pairingCodeLength = getResources().getInteger(R.integer.pairing_code_length);

        mEtPairing.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Exact match, not a minimum: with a length of 6, "12345" keeps Pair disabled,
                // "123456" enables it and a seventh character disables it again. The watcher runs
                // only on changes, so the button's state before any typing comes from the layout.
                mBtnPair.setEnabled(s.length() == pairingCodeLength);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Runs before the button check, so the keyboard is hidden on every click, including a Pair
        // click that returns nothing.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mEtPairing.getWindowToken(), 0);

        int viewId = v.getId();

        if (viewId == R.id.pairing_btn_cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            // Those line is to disable finish animation
            overridePendingTransition(0, 0);

        } else if (viewId == R.id.pairing_btn_pair) {

            // Empty text sends no result and the activity stays open.
            if (!TextUtils.isEmpty(mEtPairing.getText())) {

                Intent result = new Intent();
                result.putExtra(PAIR_CODE_EXTRA, mEtPairing.getText().toString());

                // The result must be set before finish() for the caller to receive it.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }
    }

}
