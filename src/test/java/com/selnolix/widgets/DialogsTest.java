package com.selnolix.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolix.sdk.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void alertDialogShowsTitleMessageViewListAndButtons() {
        AlertDialogAlternative dialog = new AlertDialogAlternative(activity);
        int[] clicked = {-9, -9};
        dialog.setTitle("Pick");
        dialog.setMessage("Which box?");
        View custom = new View(activity);
        dialog.setView(custom);
        dialog.setListItems(new CharSequence[] {"Living room", "Bedroom"}, (d, which) -> clicked[0] = which);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (d, which) -> clicked[1] = which);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Later", (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "", (DialogInterface.OnClickListener) null);
        dialog.show();

        assertEquals("Pick", ((TextView) dialog.getTitle()).getText().toString());
        assertEquals("Which box?", dialog.getMessageView().getText().toString());
        assertSame(dialog.getContentView().findViewById(R.id.dialogContent), custom.getParent());
        // message and view are followed by content, the list only by buttons
        int small = activity.getResources().getDimensionPixelSize(R.dimen.non_comigo_dialog_gap_small);
        int large = activity.getResources().getDimensionPixelSize(R.dimen.non_comigo_dialog_gap_large);
        assertEquals(small, ((LinearLayout.LayoutParams) dialog.getMessageView().getLayoutParams()).bottomMargin);
        assertEquals(large, ((LinearLayout.LayoutParams) dialog.getListView().getLayoutParams()).bottomMargin);
        // the positive (left) button is followed by the neutral one; the negative is hidden
        int gap = activity.getResources().getDimensionPixelSize(R.dimen.non_comigo_dialog_button_gap);
        assertEquals(gap, ((LinearLayout.LayoutParams) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getLayoutParams()).rightMargin);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(1, clicked[0]);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[1]);
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void singleChoiceRowsAreRadioButtonsWithTheCheckedOneMarked() {
        AlertDialogAlternative dialog = new AlertDialogAlternative(activity);
        dialog.setSingleChoiceItems(new CharSequence[] {"a", "b", "c"}, 2, null);
        dialog.show();
        ListView list = dialog.getListView();
        shadowOf(list).populateItems();
        assertTrue(list.getChildAt(2) instanceof RadioButtonAlternative);
        assertEquals(2, list.getCheckedItemPosition());
        assertTrue(((RadioButtonAlternative) list.getChildAt(2)).isChecked());
        assertEquals(View.GONE, dialog.getContentView().findViewById(R.id.buttonPanel).getVisibility());
    }

    @Test
    public void alertDialogActivityClosesOnItsButtonAndIgnoresBackWhenNotCancelable() {
        AlertDialogActivity dialog = Robolectric.setupActivity(AlertDialogActivity.class);
        String[] clicked = {null};
        dialog.setMessage(R.string.disconnected_blocked_dialog_exit);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", v -> clicked[0] = "close");
        dialog.setCancelable(false);
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());
        assertEquals("Exit", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("close", clicked[0]);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void listPreferenceShowsItsEntriesAndTakesTheTappedValue() {
        ListPreferenceAlternative preference = new ListPreferenceAlternative(activity, Robolectric.buildAttributeSet().build());
        preference.setEntries(new CharSequence[] {"Small", "Large"});
        preference.setEntryValues(new CharSequence[] {"s", "l"});
        preference.setValue("l");
        preference.setDialogTitle("Size");
        preference.showDialog();
        AlertDialogAlternative dialog = (AlertDialogAlternative) preference.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        shadowOf(dialog.getListView()).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("s", preference.getValue());

        // a cancel keeps the value
        preference.showDialog();
        preference.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("s", preference.getValue());
    }

    @Test
    public void disconnectedBlockerShowsWhileOfflineAndOffersSettingsAndExit() {
        DisconnectedBlockerDialog dialog = new DisconnectedBlockerDialog(activity);
        setNetwork(true);
        assertFalse(dialog.isShowing());
        assertTrue(dialog.isConnectedToInternet());
        setNetwork(false);
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        setNetwork(true);
        assertFalse(dialog.isShowing());

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        dialog.destroy();
    }

    private void setNetwork(boolean online) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("inetCondition", 100));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cleanProgressDialogShowsItsLabelOnlyWithTextAndDimsMoreWhenAsked() {
        CleanProgressDialog dialog = new CleanProgressDialog(activity, "Loading");
        dialog.show();
        TextView label = (TextView) dialog.findViewById(R.id.clean_progress_dialog_label);
        assertEquals("Loading", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        dialog.setText("");
        assertEquals(View.GONE, label.getVisibility());
        assertEquals(0.5f, dialog.getWindow().getAttributes().dimAmount, 0.001f);
        assertEquals(0.8f, new CleanProgressDialog(activity, true).getWindow().getAttributes().dimAmount, 0.001f);
    }

    @Test
    public void timeoutProgressDialogDismissesAfterTheLatestTimeoutAndCallsBack() {
        TimeoutProgressDialog dialog = new TimeoutProgressDialog(activity, "Connecting");
        int[] timeouts = {0};
        dialog.setTimeoutCallbacks(() -> timeouts[0]++);
        dialog.show(1000);
        dialog.show(5000, "Still connecting");
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(1, timeouts[0]);

        // a manual dismiss cancels the timeout
        dialog.show(1000);
        dialog.dismiss();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, timeouts[0]);
    }
}
