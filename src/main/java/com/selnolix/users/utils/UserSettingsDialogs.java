/*
 * Builds and prepares the alert dialogs of the user settings screen: editing a user's name,
 * adding, changing, removing or checking a PIN code, showing an error, and a no-network notice. A
 * caller first gets a dialog by id from createDialog, then passes it with a Bundle to
 * prepareDialog, which records it as the current dialog and wires its OK button, input watchers
 * and dismiss cleanup. Name and PIN changes run on an AsyncTask against the users service while
 * one shared progress dialog is shown. Failures open the single shared error dialog, and success
 * or an error dismissal is reported through UserDialogCallbacks. Two text watchers enable the OK
 * button only while the input is valid, and they read the current-dialog field to find the input
 * views.
 */
package com.selnolix.users.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.selnolix.widgets.AlertDialogAlternative;
import com.selnolix.widgets.TimeoutProgressDialog;
import com.evravan.util.ComigoUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A class that encapsulates UI dialog functionality for the user settings.
 * Like creating and preparing various dialogs.
 */
public class UserSettingsDialogs implements TimeoutProgressDialog.TimeoutCallbacks {

    private static final String TAG = "comigo.users.UserSettingsDialogs";

    /**
     * Result codes returned by the background tasks and read in their onPostExecute. Zero means
     * the service call reported success; the negative values lead to the error dialog.
     */
    private static final int TASK_SUCCESS = 0;
    private static final int TASK_ERROR_GENERAL = -1;
    private static final int TASK_ERROR_USER_EXISTS = -2;

    //Bundle argument keys
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";
    /**
     * Holds the user's current PIN. The change, remove and login dialogs compare the typed text to
     * it with equals before doing anything else, so the Bundle must carry it for those ids.
     */
    public static final String ARG_PIN_CODE = "pin_code";
    /**
     * Read with getInt and passed as the user id to every service call the background tasks make.
     */
    public static final String ARG_UID = "uid";
    public static final String ARG_ERROR_MESSAGE = "error_message";

    /**
     * Passed to every mProgressDialog.show call when a background task starts.
     */
    private static final long CLOUD_ACTION_TIMEOUT = -1L;

    /**
     * Dialog ids accepted by createDialog and prepareDialog. DIALOG_LAST is set to the highest of
     * them, DIALOG_NO_NETWORK.
     */
    public static final int DIALOG_EDIT_NAME = 0;
    public static final int DIALOG_ADD_PINCODE = 1;
    public static final int DIALOG_CHANGE_PINCODE = 2;
    public static final int DIALOG_REMOVE_PINCODE = 3;
    public static final int DIALOG_LOGIN_PINCODE = 4;
    public static final int DIALOG_ERROR = 5;
    public static final int DIALOG_NO_NETWORK = 6;
    public static final int DIALOG_LAST = DIALOG_NO_NETWORK;

    private Context mContext;

    /**
     * Compiled once from a string resource. NameTextWatcher requires each checked name, after
     * trimming, to match this pattern in full.
     */
    private Pattern mValidNamePattern;

    private LayoutInflater mLayoutInflater;

    private UserDialogCallbacks mCallbacks;

    /**
     * One progress dialog shared by every background task: shown in onPreExecute and dismissed in
     * onPostExecute.
     */
    private TimeoutProgressDialog mProgressDialog;

    /**
     * Built once and reused. createDialog returns this same instance for DIALOG_ERROR, and
     * showErrorDialog prepares it again and shows it.
     */
    private AlertDialogAlternative mErrorDialog;

    /**
     * The dialog most recently passed to prepareDialog. Both text watchers and the
     * setButtonEnabled calls act on it, so it has to be the dialog whose fields are being edited.
     */
    private AlertDialogAlternative mCurrentDialog;

    /**
     * The most recently started background task; onTimeout cancels it. Each OK click that starts a
     * task overwrites it.
     */
    private AsyncTask<String, Void, Integer> mCurrentCloudTask;

    /**
     * May be null. In that case each task returns TASK_ERROR_GENERAL without making a call.
     */
    private IUsersActionsService mService;

    /**
     * Receives outcomes keyed by dialog id, together with the Bundle given to prepareDialog:
     * onPositive after a successful action, and onNegative when the error dialog is dismissed.
     */
    public interface UserDialogCallbacks {
        void onPositive(int id, Bundle arg);
        void onNegative(int id, Bundle arg);
        void onNeutral(int id, Bundle arg);
    }

    /**
     * The callbacks may be null, because every call to them is guarded. This object is registered
     * as the progress dialog's timeout callback, and the error dialog is built here so that
     * DIALOG_ERROR and showErrorDialog can reuse it.
     */
    public UserSettingsDialogs(Context context, IUsersActionsService service, UserDialogCallbacks callbacks) {
        mContext = context;
        mService = service;
        mCallbacks = callbacks;
        mValidNamePattern = Pattern.compile(mContext.getString(R.string.username_allowed_regex));
        mLayoutInflater = LayoutInflater.from(mContext);
        mProgressDialog = new TimeoutProgressDialog(mContext, mContext.getString(R.string.wait_progress));
        mProgressDialog.setTimeoutCallbacks(this);
        initErrorDialog();
    }

    /**
     * The error dialog gets only a negative OK button with no listener. Its message and dismiss
     * listener are set later, in prepareDialog.
     */
    private void initErrorDialog() {
        mErrorDialog = new AlertDialogAlternative(mContext);
        mErrorDialog.setTitle(R.string.users_error_dialog);
        mErrorDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }

    /**
     * Create a dialog.
     * @param id id of the dialog.
     * @return the dialog, or null for an unknown id.
     */
    public AlertDialogAlternative createDialog(int id) {
        // Stays null for unknown ids and is returned as null by the default branch.
        AlertDialogAlternative alternative = null;
        AlertDialogAlternative dialog = new AlertDialogAlternative(mContext);
        // Looked up before the switch so that its view id can become the down-focus target of each
        // layout's last input field. Pressing down from that field then moves focus to OK.
        View buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        View content;
        switch (id) {
            case DIALOG_EDIT_NAME:
                dialog.setTitle(R.string.users_edit);
                // Inflated without a parent and set as the dialog's custom view. Its field ids are
                // what the prepare methods and the watchers later find.
                content = mLayoutInflater.inflate(mContext.getResources().getLayout(R.layout.user_edit_name), null);
                dialog.setView(content);
                content.findViewById(R.id.last_name).setNextFocusDownId(buttonOk.getId());
                break;
            case DIALOG_ADD_PINCODE:
                dialog.setTitle(R.string.users_add_pin_code);
                content = mLayoutInflater.inflate(mContext.getResources().getLayout(R.layout.pin_code_add), null);
                dialog.setView(content);
                content.findViewById(R.id.pin_code).setNextFocusDownId(buttonOk.getId());
                break;
            case DIALOG_CHANGE_PINCODE:
                dialog.setTitle(R.string.users_change_pin_code);
                content = mLayoutInflater.inflate(mContext.getResources().getLayout(R.layout.pin_code_change), null);
                dialog.setView(content);
                content.findViewById(R.id.new_pin_code).setNextFocusDownId(buttonOk.getId());
                break;
            case DIALOG_REMOVE_PINCODE:
                dialog.setTitle(R.string.users_remove_pin_code);
                content = mLayoutInflater.inflate(mContext.getResources().getLayout(R.layout.pin_code_remove), null);
                dialog.setView(content);
                content.findViewById(R.id.pin_code).setNextFocusDownId(buttonOk.getId());
                break;
            case DIALOG_LOGIN_PINCODE:
                dialog.setTitle(R.string.users_login_pin_code);
                content = mLayoutInflater.inflate(mContext.getResources().getLayout(R.layout.pin_code), null);
                dialog.setView(content);
                content.findViewById(R.id.pin_code).setNextFocusDownId(buttonOk.getId());
                break;
            case DIALOG_ERROR:
                // Returns the shared error dialog rather than the fresh instance created above,
                // which is dropped. No Cancel button is added to it.
                return  mErrorDialog;
            case DIALOG_NO_NETWORK:
                dialog.setTitle(R.string.users_error_dialog);
                dialog.setMessage(R.string.no_network);
                // The positive button opens one of two system settings screens, chosen by a device
                // check in a utility class. Cancel only closes the dialog.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        mContext.getString(R.string.network_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(ComigoUtils.isComigoBox())
                                    mContext.startActivity(new Intent("android.settings.NETWORK_SETTINGS"));
                                else
                                    mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));

                            }
                        });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        mContext.getString(android.R.string.cancel),
                        (DialogInterface.OnClickListener) null);
                break;
            default:
                return alternative;
        }
        // Every branch that breaks ends here and gets a Cancel button with no listener, which only
        // closes the dialog.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                mContext.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
        alternative = dialog;
        return alternative;
    }

    /**
     * Pass arguments to a dialog.
     * @param id id of the dialog.
     * @param dialog instance to be prepared.
     * @param args arguments for the dialog
     */
    public void prepareDialog(int id, Dialog dialog, final Bundle args) {
        // The cast needs every dialog passed in to be an AlertDialogAlternative, which is what
        // createDialog returns. Storing the dialog here lets the watchers and button toggling find
        // the right fields.
        mCurrentDialog = (AlertDialogAlternative) dialog;
        // Ids without a case, such as DIALOG_NO_NETWORK, only update mCurrentDialog. For every
        // handled id, args must be non-null, because each branch reads from it.
        switch (id) {
            case DIALOG_EDIT_NAME:
                prepareEditNameDialog(mCurrentDialog, args);
                break;
            case DIALOG_ADD_PINCODE:
                prepareAddPinCodeDialog(mCurrentDialog, args);
                break;
            case DIALOG_CHANGE_PINCODE:
                prepareChangePinCode(mCurrentDialog, args);
                break;
            case DIALOG_REMOVE_PINCODE:
                prepareRemovePinCodeDialog(mCurrentDialog, args);
                break;
            case DIALOG_LOGIN_PINCODE:
                prepareLoginPinCodeDialog(mCurrentDialog, args);
                break;
            case DIALOG_ERROR:
                // The dismiss listener is replaced on each call, so onNegative(DIALOG_ERROR)
                // receives the Bundle from the latest preparation.
                mCurrentDialog.setMessage(args.getString(ARG_ERROR_MESSAGE));
                mCurrentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mCallbacks != null) {
                            mCallbacks.onNegative(DIALOG_ERROR, args);
                        }
                    }
                });
                break;
        }
    }

    private void prepareEditNameDialog(AlertDialogAlternative dialog, final Bundle args) {
        // A new watcher is made on each preparation. The first name may not be empty; the last
        // name may be.
        final NameTextWatcher nameCheck = new NameTextWatcher();
        final EditText firstName = (EditText) dialog.findViewById(R.id.first_name);
        // The text is filled in before the watcher is attached, so prefilling does not trigger
        // afterTextChanged. The button state is set explicitly at the end of this method instead.
        firstName.setText(args.getString(ARG_FIRST_NAME));
        nameCheck.addEditText(firstName, false);
        final EditText lastName = (EditText) dialog.findViewById(R.id.last_name);
        lastName.setText(args.getString(ARG_LAST_NAME));
        nameCheck.addEditText(lastName, true);
        // The OK listener is replaced on every preparation, so it captures this call's args and
        // field views.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both names are trimmed on the UI thread and passed in order: first name
                        // as params[0], last name as params[1].
                        mCurrentCloudTask = new AsyncTask<String, Void, Integer>() {
                            @Override
                            protected void onPreExecute() {
                                mProgressDialog.show(CLOUD_ACTION_TIMEOUT);
                            }

                            @Override
                            protected Integer doInBackground(String... params) {
                                Integer resultValue;
                                if (mService == null) {
                                    resultValue = TASK_ERROR_GENERAL;
                                } else {
                                    boolean success = false;

                                    try {
                                        // A RemoteException leaves success false, so it is
                                        // reported as TASK_ERROR_GENERAL, the same as a false
                                        // return.
                                        success = mService.changeUsername(args.getInt(ARG_UID), params[0], params[1]);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    if (!success) {
                                        resultValue = TASK_ERROR_GENERAL;
                                    } else {
                                        resultValue = TASK_SUCCESS;
                                    }
                                }
                                return resultValue;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                mProgressDialog.dismiss();
                                // Both error codes show the same generic message; only
                                // TASK_SUCCESS reaches the callback. The progress dialog is
                                // dismissed before either follow-up.
                                switch (result) {
                                    case TASK_ERROR_USER_EXISTS:
                                        showCloudTaskErrorDialog();
                                        break;
                                    case TASK_ERROR_GENERAL:
                                        showCloudTaskErrorDialog();
                                        break;
                                    case TASK_SUCCESS:
                                        if (mCallbacks != null) {
                                            mCallbacks.onPositive(DIALOG_EDIT_NAME, args);
                                        }
                                        break;
                                }
                            }
                        }.execute(firstName.getText().toString().trim(), lastName.getText().toString().trim());
                    }
                });
        // Detaching on dismiss stops this preparation's watcher from reacting to later text
        // changes. The next preparation attaches a new watcher.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                nameCheck.removeWatcher();
            }
        });
        firstName.selectAll();
        firstName.requestFocus();
        // The initial state only checks that the first name is non-empty; it does not apply the
        // pattern. A prefilled first name such as "Ann" enables OK at once, while an empty one
        // keeps OK disabled until typing triggers the watcher.
        boolean hasFirstName = !TextUtils.isEmpty(firstName.getText());
        setButtonEnabled(mCurrentDialog, hasFirstName);
    }

    private void prepareAddPinCodeDialog(AlertDialogAlternative dialog, final Bundle args) {
        final EditText pinCode = (EditText) dialog.findViewById(R.id.pin_code);
        // The field is cleared before the shared PIN watcher is attached. OK starts disabled and
        // turns on once the length equals pin_code_length.
        pinCode.setText(null);
        pinCode.addTextChangedListener(mPinCodeCheck);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCurrentCloudTask = new AsyncTask<String, Void, Integer>() {
                            @Override
                            protected void onPreExecute() {
                                mProgressDialog.show(CLOUD_ACTION_TIMEOUT);
                            }

                            @Override
                            protected Integer doInBackground(String... params) {
                                Integer resultValue;
                                if (mService == null) {
                                    resultValue = TASK_ERROR_GENERAL;
                                } else {
                                    boolean success = false;
                                    try {
                                        // params[0] is the typed PIN. The same service method sets
                                        // a new PIN, replaces an old one, and is called with null
                                        // when a PIN is removed.
                                        success = mService.changePinCode(args.getInt(ARG_UID), params[0]);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    if (!success) {
                                        resultValue = TASK_ERROR_GENERAL;
                                    } else {
                                        resultValue = TASK_SUCCESS;
                                    }
                                }
                                return resultValue;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                mProgressDialog.dismiss();
                                // Any result other than TASK_SUCCESS shows the generic error;
                                // success reports onPositive(DIALOG_ADD_PINCODE).
                                if (result != TASK_SUCCESS) {
                                    showCloudTaskErrorDialog();
                                } else if (mCallbacks != null) {
                                    mCallbacks.onPositive(DIALOG_ADD_PINCODE, args);
                                }
                            }
                        }.execute(pinCode.getText().toString());
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pinCode.removeTextChangedListener(mPinCodeCheck);
            }
        });
        pinCode.requestFocus();
        setButtonEnabled(mCurrentDialog, false);
    }

    private void prepareChangePinCode(AlertDialogAlternative dialog, final Bundle args) {
        final EditText oldPinCode = (EditText) dialog.findViewById(R.id.old_pin_code);
        oldPinCode.setText(null);
        // Both fields share one watcher, which enables OK only when both have the full PIN length.
        oldPinCode.addTextChangedListener(mPinCodeCheck);
        final EditText newPinCode = (EditText) dialog.findViewById(R.id.new_pin_code);
        newPinCode.setText(null);
        newPinCode.addTextChangedListener(mPinCodeCheck);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The old PIN is checked locally against ARG_PIN_CODE before any service
                        // call. A mismatch shows the wrong-PIN message in the shared error dialog
                        // and starts no task.
                        if (!args.getString(ARG_PIN_CODE).equals(oldPinCode.getText().toString())) {
                            showErrorDialog(mContext.getString(R.string.users_error_wrong_pincode));
                        } else {
                            mCurrentCloudTask = new AsyncTask<String, Void, Integer>() {
                                @Override
                                protected void onPreExecute() {
                                    mProgressDialog.show(CLOUD_ACTION_TIMEOUT);
                                }

                                @Override
                                protected Integer doInBackground(String... params) {
                                    Integer resultValue;
                                    if (mService == null) {
                                        resultValue = TASK_ERROR_GENERAL;
                                    } else {
                                        boolean success = false;
                                        try {
                                            // Only the new PIN is sent; the old one was already
                                            // checked locally.
                                            success = mService.changePinCode(args.getInt(ARG_UID), params[0]);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        if (!success) {
                                            resultValue = TASK_ERROR_GENERAL;
                                        } else {
                                            resultValue = TASK_SUCCESS;
                                        }
                                    }
                                    return resultValue;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    mProgressDialog.dismiss();
                                    if (result != TASK_SUCCESS) {
                                        showCloudTaskErrorDialog();
                                    } else if (mCallbacks != null) {
                                        mCallbacks.onPositive(DIALOG_CHANGE_PINCODE, args);
                                    }
                                }
                            }.execute(newPinCode.getText().toString());
                        }
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                oldPinCode.removeTextChangedListener(mPinCodeCheck);
                newPinCode.removeTextChangedListener(mPinCodeCheck);
            }
        });
        oldPinCode.requestFocus();
        setButtonEnabled(mCurrentDialog, false);
    }

    private void prepareRemovePinCodeDialog(AlertDialogAlternative dialog, final Bundle args) {
        final EditText pinCode = (EditText) dialog.findViewById(R.id.pin_code);
        pinCode.setText(null);
        pinCode.addTextChangedListener(mPinCodeCheck);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed PIN must equal ARG_PIN_CODE before removal is attempted;
                        // otherwise the wrong-PIN error is shown.
                        if (!args.getString(ARG_PIN_CODE).equals(pinCode.getText().toString())) {
                            showErrorDialog(mContext.getString(R.string.users_error_wrong_pincode));
                        } else {
                            mCurrentCloudTask = new AsyncTask<String, Void, Integer>() {
                                @Override
                                protected void onPreExecute() {
                                    mProgressDialog.show(CLOUD_ACTION_TIMEOUT);
                                }

                                @Override
                                protected Integer doInBackground(String... params) {
                                    Integer resultValue;
                                    if (mService == null) {
                                        resultValue = TASK_ERROR_GENERAL;
                                    } else {
                                        boolean success = false;
                                        try {
                                            // Removal passes null as the new PIN, so execute()
                                            // below is given no parameters.
                                            success = mService.changePinCode(args.getInt(ARG_UID), null);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                        if (!success) {
                                            resultValue = TASK_ERROR_GENERAL;
                                        } else {
                                            resultValue = TASK_SUCCESS;
                                        }
                                    }
                                    return resultValue;
                                }

                                @Override
                                protected void onPostExecute(Integer result) {
                                    mProgressDialog.dismiss();
                                    if (result != TASK_SUCCESS) {
                                        showCloudTaskErrorDialog();
                                    } else if (mCallbacks != null) {
                                        mCallbacks.onPositive(DIALOG_REMOVE_PINCODE, args);
                                    }
                                }
                            }.execute();
                        }
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pinCode.removeTextChangedListener(mPinCodeCheck);
            }
        });
        pinCode.requestFocus();
        setButtonEnabled(mCurrentDialog, false);
    }

    private void prepareLoginPinCodeDialog(AlertDialogAlternative dialog, final Bundle args) {
        final EditText pinCode = (EditText) dialog.findViewById(R.id.pin_code);
        pinCode.setText(null);
        pinCode.addTextChangedListener(mPinCodeCheck);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Login makes no service call. A matching PIN reports onPositive directly;
                        // a mismatch shows the wrong-PIN error.
                        if (!args.getString(ARG_PIN_CODE).equals(pinCode.getText().toString())) {
                            showErrorDialog(mContext.getString(R.string.users_error_wrong_pincode));
                        } else if (mCallbacks != null) {
                            mCallbacks.onPositive(DIALOG_LOGIN_PINCODE, args);
                        }
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pinCode.removeTextChangedListener(mPinCodeCheck);
            }
        });
        pinCode.requestFocus();
        setButtonEnabled(mCurrentDialog, false);
    }

    /**
     * Focusability follows the enabled state, so a disabled OK button cannot take focus, including
     * through the down-focus link from the last field.
     */
    private void setButtonEnabled(AlertDialogAlternative dialog, boolean b) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(b);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setFocusable(b);
    }

    /**
     * Goes through prepareDialog, which also makes mErrorDialog the current dialog. Dismissing the
     * error then calls onNegative(DIALOG_ERROR) with this new Bundle.
     */
    private void showErrorDialog(String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ERROR_MESSAGE, message);
        prepareDialog(DIALOG_ERROR, mErrorDialog, bundle);
        mErrorDialog.show();
    }

    private void showCloudTaskErrorDialog() {
        showErrorDialog(mContext.getString(R.string.users_error_completing_cloud_task));
    }

    /**
     * Cancelling with true may interrupt the running task. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so no success callback fires; the generic error is shown here.
     */
    @Override
    public void onTimeout() {
        mCurrentCloudTask.cancel(true);
        showCloudTaskErrorDialog();
    }

    /**
     * Shared by all PIN dialogs. It looks up the three PIN field ids in the current dialog and
     * requires each field that is present to have exactly pin_code_length characters. For example,
     * with a length of 4, a change dialog with old "1234" and new "12" keeps OK disabled, and
     * typing "1256" as the new PIN enables it.
     */
    private TextWatcher mPinCodeCheck = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mCurrentDialog != null) {
                boolean enabled = true;
                // Read from an integer resource on every change rather than cached.
                final int pinCodeLength = mContext.getResources().getInteger(R.integer.pin_code_length);
                EditText pinCode = (EditText) mCurrentDialog.findViewById(R.id.pin_code);
                // A field missing from the current layout comes back null and is skipped, so one
                // watcher serves layouts with one or two PIN fields.
                if (pinCode != null) {
                    enabled &= pinCode.length() == pinCodeLength;
                }
                EditText oldPinCode = (EditText) mCurrentDialog.findViewById(R.id.old_pin_code);
                if (oldPinCode != null) {
                    enabled &= oldPinCode.length() == pinCodeLength;
                }
                EditText newPinCode = (EditText) mCurrentDialog.findViewById(R.id.new_pin_code);
                if (newPinCode != null) {
                    enabled &= newPinCode.length() == pinCodeLength;
                }
                setButtonEnabled(mCurrentDialog, enabled);
            }
        }
    };

    /**
     * Tracks a list of name fields and enables OK only when each one is valid. An empty field
     * passes only if it was added with allowEmpty; any other field's trimmed text must fully match
     * the name pattern.
     */
    private class NameTextWatcher implements TextWatcher {
        private ArrayList<WatchableEditText> mEditTextList = new ArrayList<WatchableEditText>();

        /**
         * Records the field with its flag and attaches this watcher, so editing any registered
         * field rechecks all of them.
         */
        public void addEditText(EditText view, boolean allowEmpty) {
            mEditTextList.add(new WatchableEditText(view, allowEmpty));
            view.addTextChangedListener(this);
        }

        /**
         * Detaches from every registered field. The list is not cleared.
         */
        public void removeWatcher() {
            for (WatchableEditText watchable : mEditTextList) {
                watchable.editText.removeTextChangedListener(this);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: an empty last name is skipped, but an empty first name is still tested
            // against the pattern. A name made only of spaces is not empty, so it is trimmed to ""
            // and then tested.
            if (mCurrentDialog != null) {
                boolean enabled = true;
                for (WatchableEditText watchable : mEditTextList) {
                    String name = watchable.editText.getText().toString();
                    if (TextUtils.isEmpty(name) && watchable.allowEmpty) {
                        continue;
                    } else {
                        enabled &= mValidNamePattern.matcher(name.trim()).matches();
                    }
                }
                setButtonEnabled(mCurrentDialog, enabled);
            }
        }

        /**
         * Pairs a watched field with whether it may be left empty.
         */
        private class WatchableEditText {
            final EditText editText;
            final boolean allowEmpty;

            public WatchableEditText(EditText editText, boolean allowEmpty) {
                this.editText = editText;
                this.allowEmpty = allowEmpty;
            }
        }
    }
}
