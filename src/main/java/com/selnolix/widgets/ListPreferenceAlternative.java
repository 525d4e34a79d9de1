package com.selnolix.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.selnolix.sdk.R;

/**
 * Rebuilt DialogPreference which can be used as an alternative for the Android ListPreference
 * 
 */
public class ListPreferenceAlternative extends ListPreference {
	
	
	/**
     * <p>Creates a new instance of {@link ListPreferenceAlternative} based on the passed-in parameters.</p>
     *
     * @param context The passed-in context.
     * @param attrs The passed-in AttributeSet.
     */
	public ListPreferenceAlternative (Context context, AttributeSet attrs) {
		super (context, attrs);
		
		this.setWidgetLayoutResource (R.layout.list_preference_widget);
	}
	
	
	/** The current index of the value clicked. */
    private int mClickedDialogEntryIndex;
    /** The {@link AlertDialogAlternative} representing the dialog. */
    private AlertDialogAlternative mDialog;
    /** The button that was last clicked in the dialog. */
    private int mWhichButtonClicked;

    
    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed (final boolean theIsPositiveResult) {
        final CharSequence[] theEntryValues = this.getEntryValues ();
        // findIndexOfValue gives -1 when the current value matches no entry. With no selection, a
        // cancel, or a veto from the change listener, the value is left unchanged.
        if (theIsPositiveResult && (this.mClickedDialogEntryIndex >= 0) && (null != theEntryValues)) {
            final String theEntryValue = theEntryValues [this.mClickedDialogEntryIndex].toString ();
            if (this.callChangeListener (theEntryValue)) {
                this.setValue (theEntryValue);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onPrepareDialog(android.app.AlertDialog.Builder)
     */
    protected void onPrepareDialog (final AlertDialogAlternative theAlertDialog) {
        if (null == this.getEntries () || null == this.getEntryValues()) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        this.mClickedDialogEntryIndex = this.findIndexOfValue (this.getValue ());
        theAlertDialog.setSingleChoiceItems (this.getEntries(), this.mClickedDialogEntryIndex, 
        		new DialogInterface.OnClickListener () {
	            // Tapping an item commits at once. It records the index, marks the result positive
	            // through onClick, and dismisses, which runs onDismiss and then
	            // onDialogClosed(true).
	            public void onClick (final DialogInterface theDialog, final int theWhichItem) {
	                ListPreferenceAlternative.this.mClickedDialogEntryIndex = theWhichItem;
	                ListPreferenceAlternative.this.onClick (theDialog, DialogInterface.BUTTON_POSITIVE);
	                theDialog.dismiss ();
   	        	}
	        } );
        // This replaces the positive button set in showDialog, so it must run after those
        // setButton calls.
        theAlertDialog.setButton (AlertDialogAlternative.BUTTON_POSITIVE, null, (DialogInterface.OnClickListener) null);
    }
    
    /**
     * Displays the dialog of this Preference on the screen.
     * @param theBundle The {@link Bundle} with which to restore the dialog's state.
     */
    protected void showDialog(final Bundle theBundle) {
        // Starts as negative, so a dismissal without any button click counts as a cancel.
        this.mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        this.mDialog = new AlertDialogAlternative (this.getContext());
        this.mDialog.setTitle (this.getDialogTitle());
        // These casts rely on DialogPreference implementing the click and dismiss listener
        // interfaces.
        this.mDialog.setButton (AlertDialogAlternative.BUTTON_POSITIVE, this.getPositiveButtonText(), (DialogInterface.OnClickListener)this);
        this.mDialog.setButton (AlertDialogAlternative.BUTTON_NEGATIVE, this.getNegativeButtonText(), (DialogInterface.OnClickListener)this);
        final View theContentView = this.onCreateDialogView();
        if (theContentView != null) {
            this.onBindDialogView(theContentView);
            this.mDialog.setView(theContentView);
        } else {
            this.mDialog.setMessage(this.getDialogMessage());
        }
        this.onPrepareDialog(this.mDialog);
        this.mDialog.setOnDismissListener((DialogInterface.OnDismissListener)this);
        this.mDialog.show();
    }
    
    /**
     * Refer to {@link ListPreferenceAlternative#showDialog(Bundle)}.
     * Displays the dialog of this Preference on the screen.
     */
    public void showDialog() {
        this.showDialog(null);
    }
    
     /* (non-Javadoc)
      * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
      */
     public void onDismiss(final DialogInterface theDialog) {
         // Cleared before onDialogClosed, so getDialog returns null from then on.
         this.mDialog = null;
         this.onDialogClosed (this.mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
     }

     /* (non-Javadoc)
      * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
      */
     public void onClick (final DialogInterface theDialog, final int theWhichButton) {
         this.mWhichButtonClicked = theWhichButton;
     }
     
     /**
      * Returns this {@link ListPreferenceAlternative}'s dialog.
      * @return This {@link ListPreferenceAlternative}'s {@link AlertDialogAlternative}.
      */
     public Dialog getDialog() {
         return this.mDialog;
     }
}
