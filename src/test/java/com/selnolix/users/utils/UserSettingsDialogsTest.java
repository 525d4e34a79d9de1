package com.selnolix.users.utils;

import static com.evravan.provider.wrapper.StandInCloud.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.evravan.cloud.standin.UsersServiceStandIn;
import com.evravan.provider.wrapper.StandInCloud;
import com.evravan.provider.wrapper.UsersWrapper;
import com.selnolix.widgets.AlertDialogAlternative;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The user settings dialogs on a user added through the users service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsDialogsTest {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UserSettingsDialogs dialogs;
    private int uid;

    @Before
    public void setUp() {
        StandInCloud.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsersServiceStandIn service = new UsersServiceStandIn(activity);
        uid = service.addRegularUser("dana01", "Dana", "");
        dialogs = new UserSettingsDialogs(activity, service, (UserSettingsDialogs.UserDialogCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {UserSettingsDialogs.UserDialogCallbacks.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + " " + args[0]);
                    return null;
                }));
    }

    /** Opens the dialog as an activity does and returns its OK button. */
    private Button open(int id, String pinCode) {
        Bundle args = new Bundle();
        args.putInt(UserSettingsDialogs.ARG_UID, uid);
        args.putString(UserSettingsDialogs.ARG_PIN_CODE, pinCode);
        args.putString(UserSettingsDialogs.ARG_FIRST_NAME, "Dana");
        AlertDialogAlternative dialog = dialogs.createDialog(id);
        dialog.create();
        dialogs.prepareDialog(id, dialog, args);
        dialog.show();
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void type(int field, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(field)).setText(text);
    }

    private void clickAndWait(Button ok, String event) {
        assertTrue(ok.isEnabled());
        ok.performClick();
        settle(() -> events.contains(event));
    }

    @Test
    public void namesAreEditedWhenTheFirstNameIsValid() {
        Button ok = open(UserSettingsDialogs.DIALOG_EDIT_NAME, null);
        type(R.id.first_name, "D!");
        assertFalse(ok.isEnabled());
        type(R.id.first_name, "Dina");
        type(R.id.last_name, "Levi");
        clickAndWait(ok, "onPositive " + UserSettingsDialogs.DIALOG_EDIT_NAME);
        assertEquals("Dina", UsersWrapper.getUserInfo(activity, uid).getFirstName());
        assertEquals("Levi", UsersWrapper.getUserInfo(activity, uid).getLastName());
    }

    @Test
    public void aPinIsAddedCheckedChangedAndRemovedAndAWrongPinIsAnError() {
        Button ok = open(UserSettingsDialogs.DIALOG_ADD_PINCODE, null);
        type(R.id.pin_code, "12");
        assertFalse(ok.isEnabled());
        type(R.id.pin_code, "1234");
        clickAndWait(ok, "onPositive " + UserSettingsDialogs.DIALOG_ADD_PINCODE);
        String pin = UsersWrapper.getUserInfo(activity, uid).getPinCode();
        assertEquals("1234", pin);

        ok = open(UserSettingsDialogs.DIALOG_LOGIN_PINCODE, pin);
        type(R.id.pin_code, "4321");
        ok.performClick();
        AlertDialogAlternative error = (AlertDialogAlternative) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.users_error_wrong_pincode), error.getMessageView().getText().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(() -> events.contains("onNegative " + UserSettingsDialogs.DIALOG_ERROR));
        ok = open(UserSettingsDialogs.DIALOG_LOGIN_PINCODE, pin);
        type(R.id.pin_code, "1234");
        clickAndWait(ok, "onPositive " + UserSettingsDialogs.DIALOG_LOGIN_PINCODE);

        ok = open(UserSettingsDialogs.DIALOG_CHANGE_PINCODE, pin);
        type(R.id.old_pin_code, "1234");
        type(R.id.new_pin_code, "5678");
        clickAndWait(ok, "onPositive " + UserSettingsDialogs.DIALOG_CHANGE_PINCODE);
        assertEquals("5678", UsersWrapper.getUserInfo(activity, uid).getPinCode());

        ok = open(UserSettingsDialogs.DIALOG_REMOVE_PINCODE, "5678");
        type(R.id.pin_code, "5678");
        clickAndWait(ok, "onPositive " + UserSettingsDialogs.DIALOG_REMOVE_PINCODE);
        assertNull(UsersWrapper.getUserInfo(activity, uid).getPinCode());
    }

    @Test
    public void theNoNetworkDialogOpensTheNetworkSettings() {
        open(UserSettingsDialogs.DIALOG_NO_NETWORK, null).performClick();
        assertEquals(activity.getString(R.string.no_network),
                ((AlertDialogAlternative) ShadowDialog.getLatestDialog()).getMessageView().getText().toString());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
